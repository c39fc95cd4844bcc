// Stand-in for the host platform: sends messages to a gateway and hands the answer, or the
// failure, to a callback.
package com.garvozo.metro.api;

import java.util.function.BiConsumer;

public interface MessageQueue {

    <R> void call(Message message, BiConsumer<R, Throwable> onResult);
}
