/*
 * Serializes a `TimeWindow` to protobuf bytes and back, with the field mapping done by
 * `HistorianRpcAdapterHelper`. Because the class holds no instance fields, one shared instance is
 * reached through `getInstance`.
 */
package com.garvozo.historian.common.rpc.adapters.query;

import com.garvozo.historian.common.model.TimeWindow;
import com.garvozo.historian.common.protobuf.TimeWindowProto.TimeWindowPB;
import com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;

public class TimeWindowAdapter implements BinaryAdapter<TimeWindow> {

    private static final TimeWindowAdapter INSTANCE = new TimeWindowAdapter();

    private TimeWindowAdapter() {}

    public static TimeWindowAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public TimeWindow decode(byte[] serialized, DeserializationContext context) throws ProtoSerializationException {
        try {
            // Both a bad byte array and an exception thrown during the helper conversion end up as
            // a `ProtoSerializationException` with the original cause.
            return HistorianRpcAdapterHelper.toTimeWindow(TimeWindowPB.parseFrom(serialized));
        } catch (Exception e) {
            throw new ProtoSerializationException("Error decoding TimeWindow", e);
        }
    }

    @Override
    public byte[] encode(TimeWindow any, SerializationContext context) throws ProtoSerializationException {
        // Encoding has no try block, so an exception from `toTimeWindowPB` propagates unchanged to
        // the caller.
        return HistorianRpcAdapterHelper.toTimeWindowPB(any).toByteArray();
    }
}
