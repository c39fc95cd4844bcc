/*
 * Describes a stored history provider row for the local persistence layer. META binds the class to
 * the "TagHistoryProviderEP" record type, and each static field declares one column on that META
 * with its flags and default value. The instance getters read the current row through the typed
 * accessors inherited from PersistentRecord, using those same static field objects as keys.
 */
package com.garvozo.historian.gateway.legacy.config;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import simpleorm.dataset.SFieldFlags;

@Deprecated(since = "8.3")
public class HistorianProviderRecord extends PersistentRecord {
    public static final RecordMeta<HistorianProviderRecord> META =
            new RecordMeta<>(HistorianProviderRecord.class, "TagHistoryProviderEP");

    public static final IdentityField Id =
            new IdentityField(META);

    /**
     * Name is mandatory and marked unique, and a new record starts with the default shown, so a
     * second new record keeps this default only if it is renamed before saving.
     */
    public static final StringField Name =
            new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE)
                    .setDefault("New History Provider")
                    .setUnique(true);

    /**
     * New records are enabled unless Enabled is set otherwise.
     */
    public static final BooleanField Enabled =
            new BooleanField(META, "Enabled", SFieldFlags.SDESCRIPTIVE)
                    .setDefault(true);

    /**
     * Type is mandatory and has no default, so it must be set before the record can satisfy its
     * mandatory columns.
     */
    public static final StringField Type =
            new StringField(META, "Type", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);

    public static final StringField Description =
            new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE)
                    .setDefault("");

    /**
     * Migrated is declared without the SDESCRIPTIVE flag and starts as false.
     */
    public static final BooleanField Migrated =
            new BooleanField(META, "Migrated")
                    .setDefault(false);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public Long getId() {
        return getLong(Id);
    }

    public String getName() {
        return getString(Name);
    }

    public String getType() {
        return getString(Type);
    }

    public boolean isEnabled() {
        return getBoolean(Enabled);
    }
}
