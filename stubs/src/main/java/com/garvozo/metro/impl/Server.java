// Stand-in for the host platform: another gateway on the gateway network, reached in-process.
package com.garvozo.metro.impl;

import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;

import java.util.Optional;
import java.util.function.BiConsumer;

public class Server implements MessageQueue {

    /**
     * Hands a message to the gateway and gives back its answer.
     */
    @FunctionalInterface
    public interface Delivery {

        Object deliver(Message message) throws Exception;
    }

    private final ServerId id;
    private final Delivery delivery;

    public Server(ServerId id, Delivery delivery) {
        this.id = id;
        this.delivery = delivery;
    }

    public ServerId getId() {
        return id;
    }

    /**
     * The named queue of this server; all messages share one here.
     */
    public Optional<MessageQueue> getQueue(String name) {
        return Optional.empty();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <R> void call(Message message, BiConsumer<R, Throwable> onResult) {
        R result;
        try {
            result = (R) delivery.deliver(message);
        } catch (Throwable t) {
            onResult.accept(null, t);
            return;
        }
        onResult.accept(result, null);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
