// Stand-in for the host platform: the codecs that encode message payloads of given classes.
package com.garvozo.metro.api.codecs;

import com.garvozo.metro.api.MessageCodec;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class MessageCodecFactory {

    private static final MessageCodecFactory INSTANCE = new MessageCodecFactory();

    private final Map<Class<?>, MessageCodec> codecs = new ConcurrentHashMap<>();

    private MessageCodecFactory() {
    }

    public static MessageCodecFactory get() {
        return INSTANCE;
    }

    public void registerCodecForClasses(MessageCodec codec, Class<?>... classes) {
        for (Class<?> type : classes) {
            codecs.put(type, codec);
        }
    }

    public Optional<MessageCodec> getCodec(Class<?> type) {
        return Optional.ofNullable(codecs.get(type));
    }
}
