/*
 * Builds script completion descriptors from properties-file docs, hiding some parameters of
 * methods named queryAggregatedPoints, queryRawPoints and browse. Each descriptor comes from the
 * parent provider and is rebuilt without the listed parameter names.
 */
package com.garvozo.historian.common.scripting;

import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.script.typing.CompletionDescriptor;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HistorianDocProvider extends PropertiesFileDocProvider {
    /**
     * Keyed by bare method name, so every overload with that name is filtered, whatever its path.
     */
    private static final Map<String, Set<String>> HIDDEN_PARAMS = Map.of(
        "queryAggregatedPoints", Set.of("fillModes", "excludeObservations", "includeBounds"),
        "queryRawPoints", Set.of("excludeObservations", "includeBounds"),
        "browse", Set.of("snapshotTime")
    );

    @Override
    public CompletionDescriptor.Method getMethodDescriptor(String path, Method method) {
        CompletionDescriptor.Method descriptor = super.getMethodDescriptor(path, method);
        if (descriptor == null) {
            return null;
        }

        Set<String> hiddenForMethod = HIDDEN_PARAMS.get(method.getName());
        if (hiddenForMethod == null) {
            return descriptor;
        }

        // Keeps order; for example, parameters [paths, startDate, includeBounds] of queryRawPoints
        // become [paths, startDate].
        List<CompletionDescriptor.Parameter> filteredParams = descriptor.getParameters()
            .stream()
            .filter(param -> !hiddenForMethod.contains(param.getName()))
            .toList();

        // Only the parameter list changes; every other field is copied from the parent's
        // descriptor.
        return descriptor.copy(
            descriptor.getName(),
            descriptor.getLocation(),
            descriptor.getDescription(),
            descriptor.getKind(),
            filteredParams,
            descriptor.getAnnotations(),
            descriptor.getThrows(),
            descriptor.getDeprecation()
        );
    }
}
