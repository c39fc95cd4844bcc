// Stand-in for the host platform: the registry of localization bundles. A class's bundle is the
// properties resource named after it; bundles that ship no such resource are kept as registered.
package com.garvozo.ignition.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BundleUtil {

    private static final BundleUtil INSTANCE = new BundleUtil();

    private final Map<String, Class<?>> bundles = new ConcurrentHashMap<>();

    private BundleUtil() {
    }

    public static BundleUtil get() {
        return INSTANCE;
    }

    public void addBundle(Class<?> owner) {
        bundles.put(owner.getSimpleName(), owner);
    }

    /**
     * A bundle under a name of its own, read from the path beside the owner class.
     */
    public void addBundle(String name, Class<?> owner, String path) {
        bundles.put(name, owner);
    }

    public void removeBundle(String name) {
        bundles.remove(name);
    }
}
