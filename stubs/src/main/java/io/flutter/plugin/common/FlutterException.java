// Stand-in for the Flutter embedding (io.flutter), which no registry serves: an error reply that
// came back in a method-call envelope.
package io.flutter.plugin.common;

public class FlutterException extends RuntimeException {
    public final String code;
    public final Object details;

    FlutterException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
