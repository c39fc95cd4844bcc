/*
 * Serializes a `TimeRange` to protobuf bytes and back, with the field mapping done by
 * `HistorianRpcAdapterHelper`. One shared instance is reached through `getInstance`, since the
 * class holds no instance fields.
 */
package com.garvozo.historian.common.rpc.adapters.query;

import com.garvozo.historian.common.model.TimeRange;
import com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB;
import com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;

public class TimeRangeAdapter implements BinaryAdapter<TimeRange> {

    private static final TimeRangeAdapter INSTANCE = new TimeRangeAdapter();

    private TimeRangeAdapter() {}

    public static TimeRangeAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public TimeRange decode(byte[] serialized, DeserializationContext context) throws ProtoSerializationException {
        try {
            // A parse failure, or any exception thrown during the helper conversion, is wrapped as
            // a `ProtoSerializationException` with the cause attached.
            return HistorianRpcAdapterHelper.fromTimeRangePB(TimeRangePB.parseFrom(serialized));
        } catch (Exception e) {
            throw new ProtoSerializationException("Error decoding TimeRange", e);
        }
    }

    @Override
    public byte[] encode(TimeRange any, SerializationContext context) throws ProtoSerializationException {
        // Encoding has no try block, so an exception from the helper conversion reaches the caller
        // as it is.
        return HistorianRpcAdapterHelper.toTimeRangePB(any).toByteArray();
    }
}
