// Stand-in for the host platform: its JSON package, handing on to Google Gson.
package com.garvozo.ignition.common.gson;

public class JsonSyntaxException extends RuntimeException {

    public JsonSyntaxException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
