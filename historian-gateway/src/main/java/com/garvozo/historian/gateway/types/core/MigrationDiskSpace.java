package com.garvozo.historian.gateway.types.core;

import com.garvozo.historian.gateway.types.core.partition.PartitionMigrationPlan;
import com.garvozo.historian.gateway.types.core.util.QueryUtils;
import com.garvozo.ignition.common.util.LoggerEx;

import io.questdb.cairo.CairoEngine;
import io.questdb.cairo.sql.RecordCursor;
import io.questdb.cairo.sql.RecordCursorFactory;
import io.questdb.griffin.SqlCompiler;
import io.questdb.griffin.SqlExecutionContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Disk-space preflight for the partition-migration pass.
 *
 * <p>We estimate how much disk space the migration pass will need by summing the on-disk size of
 * every source table that will be read and written, and apply a safety factor.
 *
 * <p>Any size we cannot determine is logged as a warning and excluded from the sum. If the combined
 * estimate exceeds the <em>usable</em> disk space on the volume hosting the QuestDB database
 * directory, the check fails and the migration is skipped.
 */
final class MigrationDiskSpace {

    /**
     * Safety factor applied to the estimated on-disk size of the source tables that will be read
     * and written during the migration. 1.2 == require 20% headroom above the source size.
     */
    static final double SAFETY_FACTOR = 1.2;

    private static final LoggerEx logger = LoggerEx.newBuilder().build(MigrationDiskSpace.class);

    private MigrationDiskSpace() {
    }

    /**
     * Check whether the QuestDB partition-migration has enough disk space for the planned tables.
     *
     * <p>If the migration pass has disk space needs that exceed the available disk space, this method logs an error and returns {@code false}.
     *
     * @param engine the QuestDB engine used to query table sizes
     * @param questDbRoot the QuestDB root directory
     * @param historianName historian name, used only in diagnostic logs
     * @param plans partition-migration plans; each plan's source table is sized
     *
     * @return {@code true} if there is at least (safety factor)*(one copy of planned migration disk space) bytes free, or
     *         if we were not able to validate; {@code false} only once required space provably exceeds the available disk space
     */
    static boolean hasRoomFor(CairoEngine engine, Path questDbRoot, String historianName,
                              List<PartitionMigrationPlan> plans) {
        long knownSize = 0L;
        boolean anyUnsized = false;
        for (PartitionMigrationPlan plan : plans) {
            long size = estimateTableDiskSize(engine, plan.getSourceTableName());
            // A zero size covers both a failed query and a table with no flagged partitions.
            // Either way the table counts as unsized rather than as 0 bytes.
            if (size <= 0L) {
                logger.warnf("Could not determine on-disk size for table '%s'; excluding it from the "
                    + "partition-migration disk-space estimate.", plan.getSourceTableName());
                anyUnsized = true;
            } else {
                knownSize += size;
            }
        }

        // Example: 1,000 known bytes × 1.2 = 1,200 required. 1,001 bytes gives 1,201.2, which
        // rounds up to 1,202. If every table is unsized, required is 0 and the check always
        // passes.
        long required = requiredDiskSpace(knownSize, SAFETY_FACTOR);
        // Long.MAX_VALUE is returned when the volume cannot be queried, so the comparison below
        // then passes.
        long available = usableDiskSpace(questDbRoot);

        if (available < required) {
            logger.errorf("Insufficient disk space for partition migration of historian '%s': "
                    + "requires at least %d bytes, only %d available. Migration skipped; it will retry "
                    + "on next startup",
                historianName, required, available);
            return false;
        }

        // Reached only when the space check passed. Unsized tables downgrade the outcome to a
        // warning, not a failure.
        if (anyUnsized) {
            logger.warnf("Proceeding with partition migration of historian '%s' without a full "
                    + "disk-space guarantee: one or more table sizes could not be determined "
                    + "(%d bytes accounted for, %d available).",
                historianName, required, available);
        } else {
            logger.debugf("Sufficient disk space for partition migration of historian '%s': "
                    + "requires ~%d bytes, %d available.",
                historianName, required, available);
        }
        return true;
    }

    /**
     * Apply the safety factor to an estimated on-disk size, producing the estimated required disk space.
     */
    static long requiredDiskSpace(long totalSize, double safetyFactor) {
        // The multiplication is in double. A cast of a result beyond the long range saturates at
        // Long.MAX_VALUE.
        return (long) Math.ceil(totalSize * safetyFactor);
    }

    /**
     * Estimate the on-disk footprint of {@code tableName} by summing the partition sizes reported by
     * {@code table_partitions(...)}, counting only partitions whose flag in column 10 is set.
     *
     * <p>Returns {@code 0} on any error (e.g. the table does not exist); callers treat {@code 0}
     * as "size unknown".
     */
    static long estimateTableDiskSize(CairoEngine engine, String tableName) {
        long total = 0L;
        try (SqlCompiler compiler = engine.getSqlCompiler();
                SqlExecutionContext executionContext = QueryUtils.createExecutionContext(engine, true);
                RecordCursorFactory cursorFactory = compiler.compile(
                    "table_partitions('" + tableName + "')", executionContext).getRecordCursorFactory();
                RecordCursor cursor = cursorFactory.getCursor(executionContext)) {
            io.questdb.cairo.sql.Record rec = cursor.getRecord();
            while (cursor.hasNext()) {
                // Positional column indices into the table_partitions result; reordering those
                // columns changes what is summed.
                if (rec.getBool(10)) {
                    total += rec.getLong(6);
                }
            }
            return total;
        } catch (Exception e) {
            // Any failure, including a missing table, maps to 0, which callers read as "size
            // unknown".
            return 0L;
        }
    }

    /**
     * Usable space on the volume holding the QuestDB data directory. If the query fails we return
     * {@link Long#MAX_VALUE} so the guard does not itself block a migration.
     */
    static long usableDiskSpace(Path questDbRoot) {
        // Space is measured on the file store holding the "db" subdirectory, not the root itself.
        Path databaseDir = questDbRoot.resolve("db");
        try {
            return Files.getFileStore(databaseDir).getUsableSpace();
        } catch (IOException e) {
            logger.warnf("Could not determine usable disk space at %s; proceeding with partition migration.", databaseDir, e);
            return Long.MAX_VALUE;
        }
    }
}
