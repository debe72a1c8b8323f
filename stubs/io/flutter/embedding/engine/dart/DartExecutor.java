// Stand-in for Flutter's DartExecutor, the engine's messenger: not served by any registry here.
// Channels register their handlers by name; send() plays the Dart side's method call.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The Dart side's call: a channel without a handler is not implemented, and a handler's
     * runtime exception becomes an error reply, as Flutter's channels do. */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            // The handler runs at once on the caller's thread, so a synchronous reply arrives
            // before send returns. Flutter instead delivers incoming calls on the platform thread.
            handler.onMethodCall(call, reply);
        } catch (RuntimeException e) {
            reply.error("error", e.getMessage(), null);
        }
    }
}
