// Stand-in for the host platform: a set of bit flags.
package com.garvozo.ignition.common.util;

public class Flags {

    private int value;

    public Flags() {
    }

    public Flags(int value) {
        this.value = value;
    }

    public int rawValue() {
        return value;
    }

    public boolean hasFlag(int flag) {
        return (value & flag) == flag;
    }

    public void setFlag(int flag, boolean on) {
        value = on ? value | flag : value & ~flag;
    }

    /**
     * Flags of the stored value; null gives none set.
     */
    public static Flags createFromValue(Integer value) {
        return new Flags(value == null ? 0 : value);
    }
}
