// Stand-in for the Flutter engine's messaging (io.flutter), which no registry serves: carries
// messages in-process between the platform's end and an end that a host program works as Dart.
package io.flutter.embedding.engine;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One of the two ends of a message pipe. A message sent on one end goes to the handler set for its
 * channel on the other end, and the reply comes back to the sender's callback; a channel without a
 * handler replies null. Handler calls and replies run on the main looper, as in the engine, with
 * a copy of the bytes that the sender placed before its buffer's position.
 */
public final class LocalMessenger implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final LocalMessenger peer;

    /** Makes the platform's end, for plugins; {@link #getPeer()} is the end that acts as Dart. */
    public LocalMessenger() {
        peer = new LocalMessenger(this);
    }

    private LocalMessenger(LocalMessenger peer) {
        this.peer = peer;
    }

    /** The other end of the pipe. */
    public LocalMessenger getPeer() {
        return peer;
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        ByteBuffer carried = carry(message);
        mainThread.post(() -> peer.deliver(channel, carried, callback));
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    private void deliver(String channel, ByteBuffer message, BinaryReply callback) {
        BinaryReply reply = bytes -> {
            if (callback != null) {
                ByteBuffer carried = carry(bytes);
                mainThread.post(() -> callback.reply(carried));
            }
        };
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
            return;
        }
        try {
            handler.onMessage(message, reply);
        } catch (RuntimeException e) {
            // The engine logs a failing handler and answers with an empty reply.
            Log.e("LocalMessenger", "Uncaught exception in the handler of " + channel, e);
            reply.reply(null);
        }
    }

    /** Copies the bytes before the sent buffer's position into a buffer read from position zero. */
    private static ByteBuffer carry(ByteBuffer sent) {
        if (sent == null) {
            return null;
        }
        ByteBuffer bytes = sent.duplicate();
        bytes.flip();
        ByteBuffer copy = ByteBuffer.allocateDirect(bytes.remaining());
        copy.put(bytes);
        copy.flip();
        return copy;
    }
}
