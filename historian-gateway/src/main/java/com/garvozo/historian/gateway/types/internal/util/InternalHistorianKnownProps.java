/*
 * Holds the property keys used to configure an internal historian and describe its tags. Each key
 * is a static constant built once from BasicProperty with a key string and a value class. Most
 * also pass a third value, drawn from the DEFAULT_* constants or given inline.
 */
package com.garvozo.historian.gateway.types.internal.util;

import com.garvozo.historian.gateway.types.internal.config.InternalHistorianSettings;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.nio.file.Path;

public final class InternalHistorianKnownProps {

    /**
     * Package-private, unlike the other defaults. MAX_BATCH_SIZE is its only user here.
     */
    static final Integer DEFAULT_MAX_BATCH_SIZE = 10_000;
    public static final Long DEFAULT_MAX_MAINTENANCE_MS = 60_000L;
    /**
     * Passed as the third argument to both MAX_POINTS and TOTAL_POINTS, so both keys are built
     * with -1.
     */
    public static final Long DEFAULT_MAX_POINTS = -1L;
    public static final Long DEFAULT_TTL_MS = 0L;


    public static final Property<String> NAME = new BasicProperty<>("name", String.class);
    public static final Property<DataType> DATA_TYPE = new BasicProperty<>(
            "dataType",
            DataType.class,
            DataType.Float8
    );

    public static final Property<Long> TIME_TO_LIVE_MILLIS = new BasicProperty<>(
            "timeToLiveMS",
            Long.class,
            DEFAULT_TTL_MS
    );
    public static final Property<Long> MAX_POINTS = new BasicProperty<>(
            "maxPoints",
            Long.class,
            DEFAULT_MAX_POINTS
    );

    public static final Property<Long> TOTAL_POINTS = new BasicProperty<>(
            "totalPoints",
            Long.class,
            DEFAULT_MAX_POINTS
    );

    public static final Property<InterpolationMode> INTERPOLATION_MODE = new BasicProperty<>(
            "interpMode",
            InterpolationMode.class,
            InterpolationMode.Analog_Compressed
    );

    /**
     * Built with no third argument, like NAME, RETIRED_TIME and FILE_PATH.
     */
    public static final Property<Long> CREATED_TIME = new BasicProperty<>(
            "createdTime",
            Long.class
    );

    public static final Property<Long> RETIRED_TIME = new BasicProperty<>(
            "retiredTime",
            Long.class
    );

    public static final Property<Long> MAX_MAINTENANCE_MS = new BasicProperty<>(
            "maxMaintenanceMillis",
            Long.class,
            DEFAULT_MAX_MAINTENANCE_MS
    );

    public static final Property<Integer> MAX_BATCH_SIZE = new BasicProperty<>(
            "maxBatchSize",
            Integer.class,
            DEFAULT_MAX_BATCH_SIZE
    );

    public static final Property<Path> FILE_PATH = new BasicProperty<>(
            "filePath",
            Path.class
    );

    public static final Property<Boolean> IN_MEMORY_DB = new BasicProperty<>(
            "inMemory",
            Boolean.class,
            false
    );

    /**
     * This RemoteSync object is constructed once, when the class initializes, and the constant
     * holds that one instance.
     */
    public static final Property<InternalHistorianSettings.RemoteSync> REMOTE_SYNC_SETTINGS = new BasicProperty<>(
            "remoteSyncSettings",
            InternalHistorianSettings.RemoteSync.class,
            new InternalHistorianSettings.RemoteSync()
    );
}
