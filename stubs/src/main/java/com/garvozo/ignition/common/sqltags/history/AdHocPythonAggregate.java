// Stand-in for the host platform: an aggregate given as a Python function, either inline code or
// the name of a function of the script library.
package com.garvozo.ignition.common.sqltags.history;

public class AdHocPythonAggregate implements Aggregate {

    private final String function;

    /**
     * The aggregate the registry keys Python aggregates by.
     */
    public AdHocPythonAggregate() {
        this("");
    }

    public AdHocPythonAggregate(String function) {
        this.function = function;
    }

    public String getFunction() {
        return function;
    }

    /**
     * True when the function names a library function rather than defining one.
     */
    public boolean isLibraryReference() {
        return !function.contains("def ");
    }

    @Override
    public int getId() {
        return -1;
    }

    @Override
    public String getName() {
        return function;
    }

    @Override
    public String getDesc() {
        return "Python aggregate";
    }
}
