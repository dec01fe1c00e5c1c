// Stand-in for the Flutter embedding (io.flutter), which no registry serves: a stream of events
// from the platform to a Dart listener, in the standard method codec.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * Dart starts the stream with a "listen" method call on the channel and stops it with "cancel";
 * each event goes to Dart on the same channel name as a success envelope.
 */
public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;
    private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** A null handler stops taking listen and cancel calls. */
    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new StreamRequests(handler));
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Unlike the real sink, it has no error or endOfStream, so Dart's stream can't be failed or
     * ended from here.
     */
    public interface EventSink {
        void success(Object event);
    }

    private final class StreamRequests implements BinaryMessenger.BinaryMessageHandler {
        private final StreamHandler handler;
        /** The sink of the current listener; the sinks of earlier ones drop their events. */
        private volatile EventSink activeSink;

        StreamRequests(StreamHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onMessage(ByteBuffer message, BinaryMessenger.BinaryReply reply) {
            MethodCall call = codec.decodeMethodCall(message);
            try {
                if (call.method.equals("listen")) {
                    // A new listen replaces the stream that is open.
                    if (activeSink != null) {
                        activeSink = null;
                        handler.onCancel(null);
                    }
                    EventSink sink = new EventSink() {
                        @Override public void success(Object event) {
                            if (activeSink == this) {
                                messenger.send(name, codec.encodeSuccessEnvelope(event), null);
                            }
                        }
                    };
                    activeSink = sink;
                    handler.onListen(call.arguments, sink);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } else if (call.method.equals("cancel")) {
                    if (activeSink == null) {
                        reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
                        return;
                    }
                    activeSink = null;
                    handler.onCancel(call.arguments);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } else {
                    reply.reply(null);
                }
            } catch (RuntimeException e) {
                activeSink = null;
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        }
    }
}
