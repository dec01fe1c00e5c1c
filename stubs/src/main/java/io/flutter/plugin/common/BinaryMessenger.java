// Stand-in for the Flutter embedding (io.flutter), which no registry serves: the byte channel
// between the platform and Dart that all channels are built on.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * A sent message or reply holds its bytes from index zero up to the buffer's position; a received
 * one is read from position zero to its limit. A null buffer is an empty message.
 */
public interface BinaryMessenger {
    /** Sends to the handler set for the channel on the other side; callback may be null. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** A null handler removes the channel's handler. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        /** A null reply means that no handler took the message. */
        void reply(ByteBuffer reply);
    }
}
