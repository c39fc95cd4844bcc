// Stand-in for the host platform: a map key made of several objects.
package com.garvozo.ignition.common.util;

import java.util.Arrays;

public final class Multikey {

    private final Object[] keys;

    public Multikey(Object... keys) {
        this.keys = keys;
    }

    public Object[] getKeys() {
        return keys;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Multikey other && Arrays.equals(keys, other.keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    @Override
    public String toString() {
        return Arrays.toString(keys);
    }
}
