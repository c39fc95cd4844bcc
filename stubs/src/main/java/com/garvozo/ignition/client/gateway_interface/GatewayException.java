// Stand-in for the host platform: a call to the gateway that failed, with an HTTP-like status.
package com.garvozo.ignition.client.gateway_interface;

public class GatewayException extends RuntimeException {

    public GatewayException(int statusCode, Throwable cause) {
        super(cause == null ? "Gateway error " + statusCode : cause.getMessage(), cause);
    }
}
