// Stand-in for the host platform: the registry of localization bundles. A class's bundle is the
// properties resource named after it; bundles that ship no such resource are kept as registered.
package com.garvozo.ignition.common;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BundleUtil {

    private static final BundleUtil INSTANCE = new BundleUtil();

    private final Set<String> bundles = ConcurrentHashMap.newKeySet();

    private BundleUtil() {
    }

    public static BundleUtil get() {
        return INSTANCE;
    }

    public void addBundle(Class<?> owner) {
        bundles.add(owner.getSimpleName());
    }
}
