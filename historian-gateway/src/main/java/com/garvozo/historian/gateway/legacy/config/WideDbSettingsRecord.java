/*
 * Records which datasource a wide-table database historian profile writes to, one row per provider
 * profile. The mandatory DatasourceId backs a reference to a DatasourceRecord, and getDatsourceId
 * returns it as a nullable Long.
 */
package com.garvozo.historian.gateway.legacy.config;

import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;

import simpleorm.dataset.SFieldFlags;

@Deprecated(since = "8.3")
public class WideDbSettingsRecord extends PersistentRecord {
    public static final RecordMeta<WideDbSettingsRecord> META = new RecordMeta<>(WideDbSettingsRecord.class, "WideDbHistorianProviderSettings");

    /**
     * Primary key and key column for Profile, so each provider profile has at most one row.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<HistorianProviderRecord> Profile = new ReferenceField<>(META, HistorianProviderRecord.META, "Profile", ProfileId);

    public static final LongField DatasourceId = new LongField(META, "DatasourceId", SFieldFlags.SMANDATORY);
    /**
     * Resolves DatasourceId against DatasourceRecord.META.
     */
    public static final ReferenceField<DatasourceRecord> Datasource = new ReferenceField<>(META, DatasourceRecord.META, "Datasource", DatasourceId);


    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public Long getDatsourceId() {
        // Checks isNull first, so an unset column comes back as null instead of being read through
        // getLong.
        return isNull(DatasourceId) ? null : getLong(DatasourceId);
    }

}
