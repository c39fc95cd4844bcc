/*
 * Message codec that turns a SampleSetPB into a byte stream and back. Encode serializes the
 * protobuf, gzips it and puts one header byte in front, with the gzip bit set. Decode reads that
 * byte, buffers the rest, and unzips only when the bit is set before parsing the protobuf. The
 * module hook registers it with the codec factory.
 */
package com.garvozo.historian.gateway.distributed;

import com.garvozo.gateway.tags.history.util.SampleSetProto;
import com.garvozo.metro.api.MessageCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

public class SampleSetCodec implements MessageCodec {

    /**
     * Flag bit in the header byte. Decode tests it with a mask, so it ignores the other bits.
     */
    private static final int HEADER_GZIP = 0b0001;

    protected static final Logger logger = Logger.getLogger("metro.Codecs.TagHistorySampleSet");

    @Override
    public String getId() {
        return "th_ss";
    }

    @Override
    public InputStream encode(Object data) throws Exception {
        SampleSetProto.SampleSetPB ss = (SampleSetProto.SampleSetPB)data;
        byte[] dataBytes = ss.toByteArray();
        var bos = new ByteArrayOutputStream();
        var gzos = new GZIPOutputStream(bos);
        gzos.write(dataBytes);
        gzos.flush();
        gzos.close(); // need to finish before grabbing the bytes
        dataBytes = bos.toByteArray();

        // The message is one byte longer than the compressed data. For example, 200 compressed
        // bytes give a 201-byte message with the header at index 0.
        var toWrite = new byte[dataBytes.length + 1];
        toWrite[0] = HEADER_GZIP;
        System.arraycopy(dataBytes, 0, toWrite, 1, dataBytes.length);

        if (logger.isDebugEnabled()) {
            // The per-tag value counts are summed only when debug logging is on.
            int vCnt = ss.getValues().values().stream().mapToInt(tvp -> tvp.getValuesCount()).sum();
            logger.debug(String.format("Serialized %d values across %d tags, %d bytes",vCnt,ss.getValues().size(),toWrite.length));
        }

        if (logger.isTraceEnabled())
            logger.trace(ss.toString());

        return new ByteArrayInputStream(toWrite);
    }

    @Override
    public Object decode(InputStream inputStream) throws Exception {
        // On an empty stream read() returns -1, which becomes 0xFF as a byte and so has the gzip
        // bit set.
        byte header = (byte)inputStream.read();

        var bytes = inputStream.readAllBytes();
        InputStream readStream = new ByteArrayInputStream(bytes);

        // When the flag is clear, the remaining bytes are parsed directly as an uncompressed
        // protobuf.
        if ((header & HEADER_GZIP) > 0)
            readStream = new GZIPInputStream(readStream);

        return SampleSetProto.SampleSetPB.parseFrom(readStream);
    }
}
