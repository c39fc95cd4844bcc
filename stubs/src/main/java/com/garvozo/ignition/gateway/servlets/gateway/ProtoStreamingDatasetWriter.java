// Stand-in for the host platform: streams a dataset to an RPC client as frames, each an int length
// and a value encoded by the RPC serializer: a header (column names, column type names, whether
// rows carry qualities), one frame per row, and an end or error frame. Dates travel as epoch
// milliseconds.
package com.garvozo.ignition.gateway.servlets.gateway;

import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ProtoStreamingDatasetWriter implements StreamingDatasetWriter {

    private final DataOutputStream out;
    private final ProtoRpcSerializer serializer;

    public ProtoStreamingDatasetWriter(OutputStream out, ProtoRpcSerializer serializer) {
        this.out = new DataOutputStream(out);
        this.serializer = serializer;
    }

    @Override
    public void initialize(String[] columnNames, Class<?>[] columnTypes, boolean hasQualities, int expectedRows) {
        List<Object> types = Arrays.stream(columnTypes).map(type -> (Object) type.getName()).toList();
        frame(List.of("header", Arrays.asList((Object[]) columnNames), types, hasQualities));
    }

    @Override
    public void write(Object[] data, QualityCode[] qualities) {
        List<Object> values = new ArrayList<>();
        for (Object value : data) {
            values.add(value instanceof Date date ? (Object) date.getTime()
                : value instanceof Float f ? (Object) f.doubleValue() : value);
        }
        List<Object> row = new ArrayList<>(List.of("row", values));
        row.add(qualities == null ? null : Arrays.asList((Object[]) qualities));
        frame(row);
    }

    @Override
    public void finish() {
        frame(List.of("end"));
        flush();
    }

    @Override
    public void finishWithError(Exception error) {
        frame(List.of("error", String.valueOf(error.getMessage())));
        flush();
    }

    private void frame(List<?> frame) {
        try {
            byte[] bytes = serializer.encode(frame);
            out.writeInt(bytes.length);
            out.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException("The client connection failed", e);
        }
    }

    private void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException("The client connection failed", e);
        }
    }
}
