// Stand-in for the host platform: receives the messages sent to a gateway under one name.
package com.garvozo.metro.api;

public interface Intent<I, R> {

    String getName();

    R receive(ServerId source, I data) throws Exception;
}
