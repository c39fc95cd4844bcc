// Stand-in for the host platform: data that could not be decoded.
package com.garvozo.ignition.gateway.storeforward.serialization.exceptions;

public class DeserializeException extends Exception {

    public DeserializeException(String message, Throwable cause) {
        super(message, cause);
    }
}
