// Stand-in for the Flutter embedding (io.flutter), which no registry serves: turns messages into
// bytes and back.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface MessageCodec<T> {
    /** Returns the bytes before the buffer's position, or null for a null message. */
    ByteBuffer encodeMessage(T message);

    /** Reads from the buffer's position; null decodes to null. */
    T decodeMessage(ByteBuffer message);
}
