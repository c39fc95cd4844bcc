// Stand-in for the host platform: what script completion shows for a function and its parameters.
package com.garvozo.ignition.common.script.typing;

import java.util.List;

public final class CompletionDescriptor {

    private CompletionDescriptor() {
    }

    public static final class Parameter {

        private final String name;

        public Parameter(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static final class Method {

        private final String name;
        private final String location;
        private final String description;
        private final String kind;
        private final List<Parameter> parameters;
        private final List<String> annotations;
        private final List<String> throwsList;
        private final String deprecation;

        public Method(String name, String location, String description, String kind, List<Parameter> parameters,
                      List<String> annotations, List<String> throwsList, String deprecation) {
            this.name = name;
            this.location = location;
            this.description = description;
            this.kind = kind;
            this.parameters = parameters;
            this.annotations = annotations;
            this.throwsList = throwsList;
            this.deprecation = deprecation;
        }

        public Method copy(String name, String location, String description, String kind, List<Parameter> parameters,
                           List<String> annotations, List<String> throwsList, String deprecation) {
            return new Method(name, location, description, kind, parameters, annotations, throwsList, deprecation);
        }

        public String getName() {
            return name;
        }

        public String getLocation() {
            return location;
        }

        public String getDescription() {
            return description;
        }

        public String getKind() {
            return kind;
        }

        public List<Parameter> getParameters() {
            return parameters;
        }

        public List<String> getAnnotations() {
            return annotations;
        }

        public List<String> getThrows() {
            return throwsList;
        }

        public String getDeprecation() {
            return deprecation;
        }
    }
}
