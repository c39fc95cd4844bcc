// Stand-in for the host platform: the RPC request being served on this thread.
package com.garvozo.ignition.gateway.rpc;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;
import java.io.OutputStream;

public final class RpcDelegate {

    public record Session(String publicId) {

        public String getPublicId() {
            return publicId;
        }
    }

    /**
     * The response of the request, written to by calls that stream their result.
     */
    public static final class Response {

        private final ServletOutputStream stream;

        Response(OutputStream out) {
            this.stream = new ServletOutputStream() {
                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setWriteListener(WriteListener listener) {
                    // The Jakarta Servlet contract has setWriteListener throw
                    // IllegalStateException only when the request is neither async nor upgraded,
                    // or on a second call, and otherwise accept the listener; this stub throws
                    // UnsupportedOperationException on every call.
                    throw new UnsupportedOperationException("Writes block here");
                }

                @Override
                public void write(int b) throws IOException {
                    out.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void flush() throws IOException {
                    out.flush();
                }
            };
        }

        public ServletOutputStream getOutputStream() throws IOException {
            return stream;
        }
    }

    private record Request(Session session, Response response) {
    }

    private static final ThreadLocal<Request> CURRENT = new ThreadLocal<>();

    private RpcDelegate() {
    }

    static void begin(String sessionId, OutputStream response) {
        CURRENT.set(new Request(new Session(sessionId), new Response(response)));
    }

    static void end() {
        CURRENT.remove();
    }

    public static Response getResponse() {
        return current().response();
    }

    public static Session session() {
        return current().session();
    }

    private static Request current() {
        Request request = CURRENT.get();
        if (request == null) {
            throw new IllegalStateException("No RPC request is being served on this thread");
        }
        return request;
    }
}
