// Stand-in for the host platform: the errors found in a resource's config.
package com.garvozo.ignition.gateway.config;

import java.util.ArrayList;
import java.util.List;

public final class ValidationErrors {

    private final List<String> errors;

    private ValidationErrors(List<String> errors) {
        this.errors = List.copyOf(errors);
    }

    public List<String> getErrors() {
        return errors;
    }

    public static final class Builder {

        private final List<String> errors = new ArrayList<>();

        /**
         * Adds the message when the condition does not hold.
         */
        public Builder check(boolean condition, String message) {
            if (!condition) {
                errors.add(message);
            }
            return this;
        }

        public ValidationErrors build() {
            return new ValidationErrors(errors);
        }
    }
}
