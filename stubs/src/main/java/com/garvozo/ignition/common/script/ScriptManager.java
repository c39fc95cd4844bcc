// Stand-in for the host platform: the Jython environment of a scope, holding the script modules
// that modules register.
package com.garvozo.ignition.common.script;

import org.python.core.Py;
import org.python.core.PyFunction;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.python.util.PythonInterpreter;

public class ScriptManager {

    private final PyStringMap globals = new PyStringMap();

    /**
     * Runs the script in a namespace of its own over this manager's globals and gives back the
     * function it defines.
     */
    public ScriptFunction compileFunction(String script) {
        PyStringMap namespace = globals.copy();
        try (PythonInterpreter interpreter = new PythonInterpreter(namespace)) {
            interpreter.exec(script);
        }
        for (PyObject key : namespace.keys().asIterable()) {
            PyObject value = namespace.__finditem__(key);
            if (value instanceof PyFunction && globals.__finditem__(key) != value) {
                return new ScriptFunction(value);
            }
        }
        throw Py.ValueError("The script defines no function");
    }
}
