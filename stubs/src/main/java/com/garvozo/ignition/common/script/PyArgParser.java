// Stand-in for the host platform: reads a script function's positional and keyword arguments by
// the names its @KeywordArgs gives, converting them to Java values.
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PySequence;
import org.python.core.PyString;

public final class PyArgParser {

    private final PyObject[] positional;
    private final Map<String, PyObject> byName;

    private PyArgParser(PyObject[] positional, Map<String, PyObject> byName) {
        this.positional = positional;
        this.byName = byName;
    }

    /**
     * The last {@code keywords.length} arguments are keyword arguments; the ones before are
     * positional and take the names of {@code @KeywordArgs} in order.
     */
    public static PyArgParser parseArgs(PyObject[] args, String[] keywords, Class<?> owner, String function) {
        String[] names = Arrays.stream(owner.getMethods())
            .filter(m -> m.getName().equals(function) && m.isAnnotationPresent(KeywordArgs.class))
            .map(m -> m.getAnnotation(KeywordArgs.class).names())
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No keyword arguments declared for " + function));
        int positionalCount = args.length - keywords.length;
        if (positionalCount > names.length) {
            throw new IllegalArgumentException(function + "() takes at most " + names.length + " arguments");
        }
        Map<String, PyObject> byName = new HashMap<>();
        for (int i = 0; i < positionalCount; i++) {
            byName.put(names[i], args[i]);
        }
        List<String> known = Arrays.asList(names);
        for (int i = 0; i < keywords.length; i++) {
            if (!known.contains(keywords[i])) {
                throw new IllegalArgumentException(function + "() got an unexpected keyword argument '" + keywords[i] + "'");
            }
            byName.put(keywords[i], args[positionalCount + i]);
        }
        return new PyArgParser(Arrays.copyOf(args, positionalCount), byName);
    }

    public <T> Optional<T> getIndexed(int index, Class<T> type) {
        return index < positional.length ? Optional.ofNullable(toJava(positional[index], type)) : Optional.empty();
    }

    public <T> Optional<List<T>> getIndexedAsList(int index, Class<T> type) {
        return index < positional.length ? Optional.ofNullable(toJavaList(positional[index], type)) : Optional.empty();
    }

    private Optional<PyObject> getPyObject(String name) {
        PyObject value = byName.get(name);
        return value == null || value == Py.None ? Optional.empty() : Optional.of(value);
    }

    public PyObject requirePyObject(String name) {
        return getPyObject(name).orElseThrow(() -> new IllegalArgumentException("Argument '" + name + "' is required"));
    }

    public <T> Optional<List<T>> getAsList(String name, Class<T> type) {
        return getPyObject(name).map(value -> toJavaList(value, type));
    }

    public <T> List<T> requireList(String name, Class<T> type) {
        return toJavaList(requirePyObject(name), type);
    }

    public Optional<String> getString(String name) {
        return getPyObject(name).map(value -> toJava(value, String.class));
    }

    public String requireString(String name) {
        return toJava(requirePyObject(name), String.class);
    }

    public Optional<Date> getDate(String name) {
        return getPyObject(name).map(value -> toJava(value, Date.class));
    }

    public Date requireDate(String name) {
        return toJava(requirePyObject(name), Date.class);
    }

    public Optional<Integer> getInteger(String name) {
        return getPyObject(name).map(value -> toJava(value, Integer.class));
    }

    public Optional<Boolean> getBoolean(String name) {
        return getPyObject(name).map(value -> toJava(value, Boolean.class));
    }

    /**
     * A string or any other single value counts as a list of one.
     */
    private static <T> List<T> toJavaList(PyObject value, Class<T> type) {
        List<T> list = new ArrayList<>();
        if (value instanceof PySequence && !(value instanceof PyString)) {
            for (PyObject element : value.asIterable()) {
                list.add(toJava(element, type));
            }
        } else {
            list.add(toJava(value, type));
        }
        return list;
    }

    private static <T> T toJava(PyObject value, Class<T> type) {
        if (value == null || value == Py.None) {
            return null;
        }
        Object converted = value.__tojava__(type);
        if (converted != Py.NoConversion) {
            return type.cast(converted);
        }
        return TypeUtilities.coerce(value.__tojava__(Object.class), type);
    }
}
