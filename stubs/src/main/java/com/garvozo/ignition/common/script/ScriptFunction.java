// Stand-in for the host platform: a compiled Python function.
package com.garvozo.ignition.common.script;

import org.python.core.PyObject;

public class ScriptFunction {

    private final PyObject function;

    ScriptFunction(PyObject function) {
        this.function = function;
    }

    public PyObject invoke(PyObject[] args) {
        return function.__call__(args);
    }
}
