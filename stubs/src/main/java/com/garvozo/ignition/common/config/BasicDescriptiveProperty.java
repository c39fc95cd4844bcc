// Stand-in for the host platform: a property with translation keys for its name, category and description.
package com.garvozo.ignition.common.config;

public class BasicDescriptiveProperty<T> extends BasicProperty<T> implements DescriptiveProperty<T> {

    public BasicDescriptiveProperty(String name, String displayKey, String categoryKey, String descriptionKey,
                                    Class<T> type, T defaultValue) {
        super(name, type, defaultValue);
    }
}
