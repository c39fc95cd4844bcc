// Stand-in for the host platform: decides which values pass.
package com.garvozo.ignition.common.search;

public abstract class AbstractFilter<T> {

    public abstract boolean passes(T value);
}
