/*
 * Holds the settings of a local, store-and-forward style historian profile: retention limits by
 * age and by point count, plus remote sync parameters. The TagHistorySyncSettings overrides read
 * these fields directly, and the limit getters fold each enable flag into the value, so a disabled
 * limit reads as 0. Rows are keyed by the owning HistorianProviderRecord's id, and
 * getTagHistoryProviderId follows that reference to fetch it.
 */
package com.garvozo.historian.gateway.legacy.config;

import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.tags.distributed.common.TagHistorySyncSettings;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SQueryMode;

@Deprecated(since = "8.3")
public class InternalHistorianSettingsRecord extends PersistentRecord implements TagHistorySyncSettings {

    /**
     * Every field below is registered against this META, so it must stay above them in declaration
     * order.
     */
    public static final RecordMeta<InternalHistorianSettingsRecord> META = new RecordMeta<>(InternalHistorianSettingsRecord.class, "edgeHistorianSettings");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Doubles as the reference key for Profile, limiting each provider profile to one settings
     * row.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<HistorianProviderRecord> Profile = new ReferenceField<>(META, HistorianProviderRecord.META, "Profile", ProfileId);

    /**
     * The time limit is on by default with a size of 1 and a unit of WEEK; getTimeLimitMS combines
     * all three.
     */
    public static final BooleanField TimeLimitEnabled = new BooleanField(META, "TimeLimitEnabled").setDefault(true);
    public static final IntField TimeLimitSize = (IntField) new IntField(META, "TimeLimitSize").setDefault(1);
    public static final EnumField<TimeUnits> TimeLimitUnits = new EnumField<>(META, "TimeLimitUnits", TimeUnits.class).setDefault(TimeUnits.WEEK);

    /**
     * On by default with a cap of 10000000 points; getPointLimit returns 0 when disabled.
     */
    public static final BooleanField PointLimitEnabled = new BooleanField(META, "PointLimitEnabled").setDefault(true);
    public static final IntField PointLimitSize = (IntField) new IntField(META, "PointLimitSize").setDefault(10000000);

    public static final BooleanField RemoteSyncEnabled = new BooleanField(META, "RemoteSyncEnabled").setDefault(false);
    public static final StringField RemoteServerName = new StringField(META, "RemoteServerName", SFieldFlags.SDESCRIPTIVE);
    public static final StringField RemoteProviderName = new StringField(META, "RemoteProviderName", SFieldFlags.SDESCRIPTIVE);

    /**
     * SendFrequency and SendFrequencyUnits together give the sync period, which defaults to 10
     * SEC.
     */
    public static final IntField SendFrequency = (IntField) new IntField(META, "SendFrequency", SFieldFlags.SMANDATORY).setDefault(10);
    public static final EnumField<TimeUnits> SendFrequencyUnits = new EnumField<>(META, "SendFrequencyUnits", TimeUnits.class).setDefault(TimeUnits.SEC);
    public static final IntField MaxBatchSize = (IntField) new IntField(META, "MaxBatchSize", SFieldFlags.SMANDATORY).setDefault(10000);

    /**
     * Neither schedule field has a default, unlike the other toggles.
     */
    public static final BooleanField EnableSchedule = new BooleanField(META, "EnableSchedule");
    public static final StringField ForwardSchedule = new StringField(META, "ForwardSchedule");


    /**
     * Multiplies the unit's millisecond multiplier by the size, e.g. size 2 with unit multiplier m
     * gives 2*m; when the limit is disabled, size and units are ignored and 0 is returned.
     */
    public long getTimeLimitMS() {
        long ret = 0L;
        if (getBoolean(TimeLimitEnabled)) {
            ret = getEnum(TimeLimitUnits).getMilliMultiplier() * getInt(TimeLimitSize);
        }
        return ret;
    }

    /**
     * Widens the stored int to long; a disabled limit yields 0 whatever PointLimitSize holds.
     */
    public long getPointLimit() {
        long ret = 0L;
        if (getBoolean(PointLimitEnabled)) {
            ret = getInt(PointLimitSize);
        }
        return ret;
    }

    @Override
    public boolean isRemoteSyncEnabled() {
        return getBoolean(RemoteSyncEnabled);
    }

    @Override
    public String getRemoteProvider() {
        return getString(RemoteProviderName);
    }

    @Override
    public String getRemoteServer() {
        return getString(RemoteServerName);
    }

    @Override
    public long getSyncFrequencyMS() {
        // Casts the int count to double for TimeUnits.toMillis, so with defaults this converts
        // 10.0 in SEC units.
        return TimeUnits.toMillis((double) getInt(SendFrequency), getEnum(SendFrequencyUnits));
    }

    @Override
    public boolean isScheduleEnabled() {
        return getBoolean(EnableSchedule);
    }

    @Override
    public String getSchedule() {
        return getString(ForwardSchedule);
    }

    @Override
    public int getMaxBatchSize() {
        return getInt(MaxBatchSize);
    }

    /**
     * Loads the referenced provider record read-only and returns its id, or null when
     * findReference finds none.
     */
    public Long getTagHistoryProviderId() {
        HistorianProviderRecord rec = findReference(InternalHistorianSettingsRecord.Profile, SQueryMode.SREAD_ONLY);
        return rec == null ? null : rec.getId();
    }


}
