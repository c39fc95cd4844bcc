// Stand-in for the host platform: the edition the gateway runs as, from the system property
// "platform.edition" ("standard" when unset; "edge", "maker", "cloud").
package com.garvozo.ignition.common.model;

public final class PlatformEdition {

    private PlatformEdition() {
    }

    private static boolean is(String edition) {
        return edition.equalsIgnoreCase(System.getProperty("platform.edition", "standard"));
    }

    public static boolean isEdge() {
        return is("edge");
    }

    public static boolean isMaker() {
        return is("maker");
    }

    public static boolean isCloud() {
        return is("cloud");
    }
}
