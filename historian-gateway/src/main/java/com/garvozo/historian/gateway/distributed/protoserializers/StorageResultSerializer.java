/*
 * Converts StorageResult values to and from their protobuf form for remote calls. The result kind
 * travels as its enum ordinal, and tag ids travel only for a created session. Decoding rebuilds
 * the result through the StorageResult factory methods.
 */
package com.garvozo.historian.gateway.distributed.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.historian.gateway.distributed.StorageResult;
import com.garvozo.historian.gateway.protocolbuffers.StorageResultProto.StorageResultPB;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.Arrays;

public class StorageResultSerializer implements ProtobufSerializable<StorageResult, StorageResultPB> {
    @Override
    public StorageResultPB getProtoMsgInstance() {
        return StorageResultPB.getDefaultInstance();
    }

    @Override
    public StorageResultPB toProtobufMessage(StorageResult result) {
        StorageResultPB.Builder builder = StorageResultPB.newBuilder();

        // The ordinal is the wire value, so both ends must declare the Result constants in the
        // same order; reordering them would change what a received number means.
        builder.setResultValue(result.getResult().ordinal());

        if (StorageResult.Result.SESSION_CREATED == result.getResult()) {
            builder.addAllTagIds(Arrays.asList(result.getTagIds()));
        }

        return builder.build();
    }

    @Override
    public StorageResult fromProtobufMessage(Message theMessage) {
        StorageResultPB pb = (StorageResultPB) theMessage;
        StorageResult.Result result = StorageResult.Result.values()[pb.getResultValue()];

        if (StorageResult.Result.OK == result)
            return StorageResult.ok();

        if (StorageResult.Result.SESSION_CREATED == result)
            return StorageResult.sessionCreated(pb.getTagIdsList().toArray(new Long[0]));

        // Every kind other than OK and SESSION_CREATED decodes to unknownIds, and any tag ids in
        // the message are ignored.
        return StorageResult.unknownIds();
    }
}
