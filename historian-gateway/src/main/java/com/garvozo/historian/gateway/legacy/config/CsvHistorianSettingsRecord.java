/*
 * Stores the settings for a CSV-backed historian profile as a persistent record. It keeps a
 * mandatory file path and a relative-timestamp flag, keyed by the profile's id, and exposes both
 * through typed getters.
 */
package com.garvozo.historian.gateway.legacy.config;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import simpleorm.dataset.SFieldFlags;

@Deprecated(since = "8.3")
public class CsvHistorianSettingsRecord extends PersistentRecord {
    /**
     * META must be declared before the fields below, since each field passes it to its constructor
     * and static initializers run in textual order.
     */
    public static final RecordMeta<CsvHistorianSettingsRecord> META =
        new RecordMeta<>(CsvHistorianSettingsRecord.class, "csvHistorianSettings");

    /**
     * Serves as both the primary key and the key column Profile uses to reference a
     * HistorianProviderRecord, so each provider profile has at most one row here.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<HistorianProviderRecord> Profile = new ReferenceField<>(META, HistorianProviderRecord.META, "Profile", ProfileId);
    public static final StringField FilePath = new StringField(META, "filePath", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);
    /**
     * Stored under the column name "relativeTs" and false unless set.
     */
    public static final  BooleanField RelativeTimestamp = new BooleanField(META, "relativeTs").setDefault(false);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getFilePath() {
        return getString(FilePath);
    }

    public boolean isRelativeTimestamp() {
        return getBoolean(RelativeTimestamp);
    }
}
