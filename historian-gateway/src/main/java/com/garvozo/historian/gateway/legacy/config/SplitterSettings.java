/*
 * Describes a tag history splitter profile that names two connections and an optional query time
 * limit, stored one row per provider profile. There are no typed accessors, so callers read the
 * values through the static field objects.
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

import simpleorm.dataset.SFieldFlags;

@Deprecated(since = "8.3")
public class SplitterSettings extends PersistentRecord {
    public static final RecordMeta<SplitterSettings> META = new RecordMeta<>(SplitterSettings.class, "TagHistorySplitterSettings");

    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<HistorianProviderRecord> Profile = new ReferenceField<>(META, HistorianProviderRecord.META, "Profile", ProfileId);

    /**
     * Neither connection name is flagged mandatory or given a default.
     */
    public static StringField ConnectionA = new StringField(META, "ConnectionA");
    public static StringField ConnectionB = new StringField(META, "ConnectionB");

    /**
     * The query limit is off by default; when enabled, its default span is a size of 1 in MONTH
     * units.
     */
    public static final BooleanField QueryLimitEnabled = new BooleanField(META, "QueryLimitEnabled").setDefault(false);
    public static final IntField QueryLimitSize = (IntField) new IntField(META, "QueryLimitSize").setDefault(1);
    public static final EnumField<TimeUnits> QueryLimitUnits = new EnumField<>(META, "QueryLimitUnits", TimeUnits.class).setDefault(TimeUnits.MONTH);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
