package com.garvozo.historian.common.util;

/**
 * Contains constants that are relevant across all Historian modules.
 */
public class ModuleInfo {
    /**
     * Shared by all Historian modules, so changing it affects each one.
     */
    public static final String MODULE_ID = "com.garvozo.historian";
    public static final String MODULE_NAME = "Historian";
}
