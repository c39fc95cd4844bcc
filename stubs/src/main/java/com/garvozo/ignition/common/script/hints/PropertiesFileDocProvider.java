// Stand-in for the host platform: builds completion descriptors of script functions from their
// keyword-argument or script-argument annotations.
package com.garvozo.ignition.common.script.hints;

import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.typing.CompletionDescriptor;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class PropertiesFileDocProvider {

    public CompletionDescriptor.Method getMethodDescriptor(String path, Method method) {
        if (method.isAnnotationPresent(NoHint.class)) {
            return null;
        }
        KeywordArgs keywordArgs = method.getAnnotation(KeywordArgs.class);
        List<CompletionDescriptor.Parameter> parameters = keywordArgs != null
            ? Arrays.stream(keywordArgs.names()).map(CompletionDescriptor.Parameter::new).toList()
            : Arrays.stream(method.getParameters())
                .map(p -> p.isAnnotationPresent(ScriptArg.class) ? p.getAnnotation(ScriptArg.class).value() : p.getName())
                .map(CompletionDescriptor.Parameter::new).toList();
        return new CompletionDescriptor.Method(method.getName(), path + "." + method.getName(), "", "function",
            parameters, List.of(), List.of(), null);
    }
}
