// Stand-in for the host platform: reads a dataset that the gateway streamed as frames (see the
// gateway's ProtoStreamingDatasetWriter) back into a dataset.
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.gateway.datasource.BasicStreamingDataset;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

public class ProtoStreamingDatasetReader {

    private final DataInputStream in;
    private final ProtoRpcSerializer serializer;

    public ProtoStreamingDatasetReader(InputStream in, ProtoRpcSerializer serializer) {
        this.in = new DataInputStream(in);
        this.serializer = serializer;
    }

    /**
     * The dataset; an error frame is thrown as a GatewayException.
     */
    public Dataset read() throws IOException, ClassNotFoundException {
        BasicStreamingDataset dataset = new BasicStreamingDataset();
        Class<?>[] types = new Class<?>[0];
        while (true) {
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            List<?> frame = (List<?>) serializer.decode(bytes);
            switch ((String) frame.get(0)) {
                case "header" -> {
                    List<?> names = (List<?>) frame.get(1);
                    List<?> typeNames = (List<?>) frame.get(2);
                    types = new Class<?>[typeNames.size()];
                    for (int i = 0; i < types.length; i++) {
                        types[i] = Class.forName((String) typeNames.get(i));
                    }
                    dataset.initialize(names.toArray(new String[0]), types, (Boolean) frame.get(3), -1);
                }
                case "row" -> {
                    Object[] values = ((List<?>) frame.get(1)).toArray();
                    for (int i = 0; i < values.length; i++) {
                        if (types[i] == Date.class && values[i] instanceof Long time) {
                            values[i] = new Date(time);
                        }
                    }
                    List<?> qualities = (List<?>) frame.get(2);
                    dataset.write(values, qualities == null ? null : qualities.toArray(new QualityCode[0]));
                }
                case "error" -> throw new GatewayException(500, new IllegalStateException((String) frame.get(1)));
                default -> {
                    return dataset;
                }
            }
        }
    }
}
