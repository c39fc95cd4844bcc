package com.garvozo.historian.gateway.types.internal.util;

/**
 * Collection of flags used in the sqlite database tables.
 * One is not meant to create instances of this class.
 */
public final class SchemaFlags {

    /**
     * This bit flag is default and indicates if the internal historian supports sys-omitted tag paths.
     * If this flag is not present, then those paths will need to be migrated.
     */
    public static final int SYS_OMITTED_TAG_PATH_FLAG = 1 << 0;


    /**
     * Only constants live here. Every flag needs its own bit, because all flags are stored
     * together as one integer.
     */
    private SchemaFlags() {
    }

}
