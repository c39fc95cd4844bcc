// Stand-in for the host platform: a sink could not store data.
package com.garvozo.ignition.gateway.storeforward.exceptions;

public class DataStorageException extends Exception {

    public DataStorageException(String message) {
        super(message);
    }

    public DataStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
