package com.garvozo.historian.gateway.types.core.partition

import com.garvozo.historian.gateway.types.core.tables.QuestDbTableUtils
import com.garvozo.historian.gateway.types.core.tables.types.QuestDbTimeUnit
import com.garvozo.ignition.common.gson.Gson
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.common.util.LoggerEx
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.Instant

/**
 * Persists [PartitionMigrationRecord]s in a single JSON file so a migration in flight
 * can resume after a restart.
 *
 * Writes use the `write tmp -> force -> rename` recipe. [ensureInitialized] parses the
 * file and is tolerant of a missing or unreadable file; an interrupted migration then
 * simply restarts from scratch.
 */
class PartitionMigrationStateDao(private val journalFile: Path) {
    private val lock = Any()
    private val latest = mutableMapOf<String, PartitionMigrationRecord>()

    /**
     * Seeds the in-memory cache from the journal file, if one exists. A missing or
     * unreadable journal is treated as "no migrations in flight".
     */
    fun ensureInitialized() =
        synchronized(lock) {
            // Clears first so a repeat call reloads the file rather than merging stale entries.
            latest.clear()
            if (Files.exists(journalFile)) {
                try {
                    Journal.fromJson(Files.readString(journalFile))
                        .forEach { latest[it.dataTable] = it }
                } catch (e: Exception) {
                    // Losing this just means an interrupted migration restarts from scratch
                    logger.warnf(
                        "Could not read partition-migration journal at %s; ignoring it and starting with " +
                            "no resume state. Any interrupted migration will restart from scratch.",
                        journalFile,
                        e,
                    )
                    latest.clear()
                }
            }
        }

    /** Stores [record] and rewrites the journal file. */
    fun upsert(record: PartitionMigrationRecord) =
        synchronized(lock) {
            // If flush throws, the cache keeps the new record while the file keeps its previous
            // contents.
            latest[record.dataTable] = record
            flush()
        }

    fun getLatest(dataTable: String): PartitionMigrationRecord? =
        synchronized(lock) { latest[dataTable] }

    /**
     * Returns a copy, so callers can iterate it without holding lock.
     */
    fun getAllLatest(): List<PartitionMigrationRecord> =
        synchronized(lock) { latest.values.toList() }

    /** Records that have not reached a terminal phase. */
    fun getInFlight(): List<PartitionMigrationRecord> =
        synchronized(lock) { latest.values.filterNot { it.phase.isTerminal } }

    /** Removes the journal entirely. */
    @Throws(IOException::class)
    fun delete() {
        synchronized(lock) {
            latest.clear()
            // The cache is cleared before deletion. If deletion throws, the file stays, and the
            // next ensureInitialized reloads it.
            Files.deleteIfExists(journalFile)
        }
    }

    /**
     * The caller must hold lock. Every call rewrites all cached records, not only the changed one.
     */
    private fun flush() {
        val parent = journalFile.parent
        Files.createDirectories(parent)

        // The temp file sits beside the journal so the move stays within one file system.
        val tmp = parent.resolve("${journalFile.fileName}.tmp")
        Files.write(
            tmp,
            Journal.toJson(latest.values).toByteArray(),
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
        )
        // Forces the temp file's bytes to disk before the rename, so a crash right after the move
        // cannot leave a journal that is empty or cut short.
        FileChannel.open(tmp, StandardOpenOption.WRITE).use { it.force(true) }

        try {
            // The rename is atomic, so a reader sees the whole old file or the whole new one.
            // ATOMIC_MOVE throws AtomicMoveNotSupportedException, an IOException, where the file
            // system cannot do it.
            Files.move(tmp, journalFile, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: IOException) {
            // Fall back to a non-atomic replace when the atomic move fails
            Files.move(tmp, journalFile, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * JSON shape of the journal. Timestamps are stored as epoch microseconds.
     */
    private object Journal {
        private val gson: Gson = GsonBuilder().create()

        private data class Entry(
            val dataTable: String,
            val oldInterval: String,
            val newInterval: String,
            val phase: String,
            val startedAtMicros: Long,
            val updatedAtMicros: Long,
            val errorMessage: String?,
            val completedPartitions: List<String>,
        )

        fun toJson(records: Collection<PartitionMigrationRecord>): String =
            gson.toJson(
                records.map { r ->
                    Entry(
                        dataTable = r.dataTable,
                        oldInterval = r.oldInterval.name,
                        newInterval = r.newInterval.name,
                        phase = r.phase.name,
                        startedAtMicros = r.startedAt.toMicros(),
                        updatedAtMicros = r.updatedAt.toMicros(),
                        errorMessage = r.errorMessage,
                        completedPartitions = r.completedPartitions.toList(),
                    )
                },
            )

        /**
         * Gson yields null for empty input, read here as no records. An unknown enum name throws,
         * and ensureInitialized then drops the whole journal. An empty errorMessage is read back
         * as null.
         */
        fun fromJson(json: String): List<PartitionMigrationRecord> =
            gson.fromJson(json, Array<Entry>::class.java).orEmpty().map { e ->
                PartitionMigrationRecord(
                    dataTable = e.dataTable,
                    oldInterval = QuestDbTimeUnit.valueOf(e.oldInterval),
                    newInterval = QuestDbTimeUnit.valueOf(e.newInterval),
                    phase = PartitionMigrationPhase.valueOf(e.phase),
                    startedAt = e.startedAtMicros.toInstant(),
                    updatedAt = e.updatedAtMicros.toInstant(),
                    errorMessage = e.errorMessage?.ifEmpty { null },
                    completedPartitions = e.completedPartitions.toSet(),
                )
            }

        /**
         * Drops anything below a microsecond. For example, 1 s plus 500_000_123 ns gives
         * 1_500_000.
         */
        private fun Instant.toMicros(): Long = epochSecond * 1_000_000 + nano / 1_000

        /**
         * 1_500_000 gives ofEpochSecond(1, 500_000_000). A negative remainder is normalised by
         * ofEpochSecond, so -1 gives 1 µs before the epoch.
         */
        private fun Long.toInstant(): Instant =
            Instant.ofEpochSecond(this / 1_000_000, (this % 1_000_000) * 1_000)
    }

    companion object {
        private val logger = LoggerEx.newBuilder().build(PartitionMigrationStateDao::class.java)

        private const val JOURNAL_NAME = "partition_migration_state"

        /** Journal file for [historianName], placed directly under [questDbRoot]. */
        @JvmStatic
        fun journalPath(
            questDbRoot: Path,
            historianName: String,
        ): Path = questDbRoot.resolve(QuestDbTableUtils.getSanitizedTableName(historianName, JOURNAL_NAME) + ".json")

        @JvmStatic
        fun forHistorian(
            questDbRoot: Path,
            historianName: String,
        ): PartitionMigrationStateDao = PartitionMigrationStateDao(journalPath(questDbRoot, historianName))
    }
}
