// Stand-in for Flutter's BinaryMessenger: not served by any registry here. Messages stay Java
// objects instead of encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * This stub takes a method handler, while the real one takes a BinaryMessageHandler.
     */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
