// Stand-in for the host platform: encodes messages of some classes for the gateway network.
package com.garvozo.metro.api;

import java.io.InputStream;

public interface MessageCodec {

    String getId();

    InputStream encode(Object data) throws Exception;

    Object decode(InputStream inputStream) throws Exception;
}
