// Stand-in for the host platform: the Jython environment of a scope, holding the script modules
// that modules register. A module registered as "system.historian" is reached in scripts under
// that name, its public methods as the functions of that namespace.
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import org.python.core.Py;
import org.python.core.PyFunction;
import org.python.core.PyModule;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.python.util.PythonInterpreter;

public class ScriptManager {

    private final PyStringMap globals = new PyStringMap();

    /**
     * The documentation is for script editors, which this host does not have.
     */
    public void addScriptModule(String path, Object module, PropertiesFileDocProvider docs) {
        String[] parts = path.split("\\.");
        PyObject namespace = globals.__finditem__(parts[0]);
        if (namespace == null) {
            namespace = new PyModule(parts[0]);
            globals.__setitem__(parts[0], namespace);
        }
        for (int i = 1; i < parts.length; i++) {
            PyObject child = namespace.__findattr__(parts[i]);
            if (child == null) {
                child = new PyModule(String.join(".", java.util.Arrays.copyOf(parts, i + 1)));
                namespace.__setattr__(parts[i], child);
            }
            namespace = child;
        }
        PyObject functions = Py.java2py(module);
        for (PyObject name : functions.__dir__().asIterable()) {
            String attribute = name.toString();
            if (!attribute.startsWith("_") && namespace.__findattr__(attribute) == null) {
                namespace.__setattr__(attribute, functions.__getattr__(attribute));
            }
        }
    }

    /**
     * Runs a script over this manager's globals and gives what it printed.
     */
    public String runScript(String script) {
        java.io.StringWriter out = new java.io.StringWriter();
        try (PythonInterpreter interpreter = new PythonInterpreter(globals)) {
            interpreter.setOut(out);
            interpreter.setErr(out);
            interpreter.exec(script);
        }
        return out.toString();
    }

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
