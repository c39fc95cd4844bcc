/*
 * Round-trips the distributed storage messages through their encoders. A protobuf sample set for
 * one Float8 tag with two values goes through SampleSetCodec, and each kind of StorageResult goes
 * through StorageResultSerializer and back. Equality of the decoded objects is the check, so any
 * field the encoding drops or alters fails.
 */
package com.garvozo.historian.gateway.distributed;

import com.garvozo.gateway.tags.history.util.SampleSetProto.SampleSetPB;
import com.garvozo.gateway.tags.history.util.SampleSetProto.TagPB;
import com.garvozo.gateway.tags.history.util.SampleSetProto.TagValuesPB;
import com.garvozo.gateway.tags.history.util.SampleSetProto.ValuePB;
import com.garvozo.historian.gateway.distributed.protoserializers.StorageResultSerializer;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class RemoteStorageEncodingTest {

    @Test
    void sampleSetCodecRoundTripsGzipped() throws Exception {
        SampleSetPB sampleSet = SampleSetPB.newBuilder()
            .setTargetHistorian("Core").setSystemId("edge1").setProviderId("default")
            .setScanclassName("Default").setSamplerate(1_000).setTstamp(1_700_000_000_000L)
            .addTags(TagPB.newBuilder().setTagPath("Line/Flow").setType(TagPB.DataType.Float8)
                .setMode(TagPB.InterpolationMode.Analog).setTimesrc(TagPB.TimestampSource.Value))
            .putValues(0, TagValuesPB.newBuilder()
                .addValues(ValuePB.newBuilder().setQuality(192).setTstamp(1_700_000_000_000L).setDval(4.5))
                .addValues(ValuePB.newBuilder().setQuality(192).setTstamp(1_700_000_001_000L).setDval(5.5))
                .build())
            .build();

        SampleSetCodec codec = new SampleSetCodec();
        // encode returns a stream, which is read whole here so the same bytes can be inspected and
        // then decoded.
        byte[] encoded = codec.encode(sampleSet).readAllBytes();
        assertEquals(0b0001, encoded[0], "the gzip header");
        // Protobuf messages compare by field values, so the decoded set must match every field set
        // above.
        assertEquals(sampleSet, codec.decode(new ByteArrayInputStream(encoded)));
    }

    @Test
    void storageResultSerializerRoundTripsEachResult() {
        StorageResultSerializer serializer = new StorageResultSerializer();

        assertEquals(StorageResult.Result.OK,
            serializer.fromProtobufMessage(serializer.toProtobufMessage(StorageResult.ok())).getResult());

        // A created session carries its tag ids, here 7 and 9, which must come back in the same
        // order.
        StorageResult created = serializer.fromProtobufMessage(serializer.toProtobufMessage(StorageResult.sessionCreated(new Long[] {7L, 9L})));
        assertEquals(StorageResult.Result.SESSION_CREATED, created.getResult());
        assertArrayEquals(new Long[] {7L, 9L}, created.getTagIds());

        StorageResult unknown = serializer.fromProtobufMessage(serializer.toProtobufMessage(StorageResult.unknownIds()));
        assertEquals(StorageResult.Result.SESSION_UNKNOWN, unknown.getResult());
        // unknownIds has no ids, and they stay null after the round trip rather than becoming an
        // empty array.
        assertNull(unknown.getTagIds());
        // downgrade converts to the StorageResult of the
        // com.garvozo.gateway.tags.history.distributed package and keeps SESSION_UNKNOWN.
        assertEquals(com.garvozo.gateway.tags.history.distributed.StorageResult.Result.SESSION_UNKNOWN,
            unknown.downgrade().getResult());
    }
}
