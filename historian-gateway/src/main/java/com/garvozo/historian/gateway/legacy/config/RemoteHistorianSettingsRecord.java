/*
 * Persists the settings for a historian profile that forwards to another server: mandatory server
 * and provider names, a storage flag and a grouping size, keyed by the profile's id. Getters and
 * setters cover only the two names and the id, so the other fields are reached through their
 * static field objects.
 */
package com.garvozo.historian.gateway.legacy.config;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import simpleorm.dataset.SFieldFlags;

@Deprecated(since = "8.3")
public class RemoteHistorianSettingsRecord extends PersistentRecord {
    /**
     * The fields below pass this META to their constructors, so it must be initialized before
     * them.
     */
    public static RecordMeta<RemoteHistorianSettingsRecord> META = new RecordMeta<>(RemoteHistorianSettingsRecord.class, "remotehistoriansettings");

    /**
     * Also the key column for Profile, giving each provider profile at most one row.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<HistorianProviderRecord> Profile = new ReferenceField<>(META, HistorianProviderRecord.META, "Profile", ProfileId);

    public static final StringField ServerName = new StringField(META, "ServerName", SFieldFlags.SDESCRIPTIVE, SFieldFlags.SMANDATORY);
    public static final StringField ProviderName = new StringField(META, "ProviderName", SFieldFlags.SDESCRIPTIVE, SFieldFlags.SMANDATORY);

    /**
     * Storage is allowed by default.
     */
    public static final BooleanField AllowStorage = new BooleanField(META,"AllowStorage").setDefault(true);
    /**
     * The Java name differs from the stored column name "MaxGrouping"; the default is 0.
     */
    public static final IntField MaxGroupSize = (IntField) new IntField(META,"MaxGrouping").setDefault(0);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Returns the primary key, which is the referenced provider profile's id.
     */
    public Long getId() {
        return getLong(ProfileId);
    }

    public String getServer() {
        return getString(ServerName);
    }

    public String getProvider() {
        return getString(ProviderName);
    }


    public void setServer(String value) {
        setString(ServerName, value);
    }

    public void setProvider(String value) {
        setString(ProviderName, value);
    }

}
