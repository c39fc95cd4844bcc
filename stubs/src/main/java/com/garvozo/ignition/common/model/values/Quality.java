// Stand-in for the host platform: the older form of a value's quality, a name and whether it is good.
package com.garvozo.ignition.common.model.values;

public record Quality(String name, boolean good) {

    public static Quality fromCode(QualityCode code) {
        return new Quality(code.getLevel().name(), code.isGood());
    }

    public String getName() {
        return name;
    }

    public boolean isGood() {
        return good;
    }
}
