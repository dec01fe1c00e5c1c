// Stand-in for the Flutter embedding (io.flutter), which no registry serves: named method calls
// between the platform and Dart, with their replies, in the standard method codec.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;
    private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Calls the method on the other side without waiting for its reply. */
    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** The reply reaches callback (if any): no handler on the other side is notImplemented. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, codec.encodeMethodCall(new MethodCall(method, arguments)),
                callback == null ? null : reply -> deliver(reply, callback));
    }

    private void deliver(ByteBuffer reply, Result callback) {
        if (reply == null) {
            callback.notImplemented();
            return;
        }
        Object result;
        try {
            result = codec.decodeEnvelope(reply);
        } catch (FlutterException e) {
            callback.error(e.code, e.getMessage(), e.details);
            return;
        }
        callback.success(result);
    }

    /**
     * A null handler stops taking calls. A handler that throws answers the call with the error code
     * "error" and the exception's message.
     */
    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            try {
                handler.onMethodCall(codec.decodeMethodCall(message), new Result() {
                    @Override public void success(Object result) {
                        reply.reply(codec.encodeSuccessEnvelope(result));
                    }

                    @Override public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                    }

                    @Override public void notImplemented() {
                        reply.reply(null);
                    }
                });
            } catch (RuntimeException e) {
                // Logs nothing and sends null details, unlike the real channel, which logs the
                // exception and sends its stack trace.
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** Answers one call, once. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
