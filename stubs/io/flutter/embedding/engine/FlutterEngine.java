// Stand-in for Flutter's engine: not served by any registry here. It holds only the messenger
// that the Dart side and the app's channels talk through.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    /**
     * No Dart VM runs in this stub, unlike Flutter's engine.
     */
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
