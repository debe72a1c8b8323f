package dispatch;

import runtime.Bootstrap;
import runtime.MainDispatcherLoader;
import scheduling.SchedulerDispatcher;
import ui.UiDispatcher;

public abstract class MainDispatcherConfig {
    public static final int DELAY_DEFAULT = 0;

    static {
        // Reading these statics forces the owning classes to initialize.
        int bootstrapState = Bootstrap.state;
        boolean mainDelayEnabled;
        try {
            mainDelayEnabled = Boolean.parseBoolean(System.getProperty("kotlinx.coroutines.main.delay"));
        } catch (SecurityException unused) {
            mainDelayEnabled = false;
        }
        if (!mainDelayEnabled) {
            FallbackExecutor fallback = FallbackExecutor.INSTANCE;
        } else {
            SchedulerDispatcher defaultDispatcher = DispatcherRegistry.primary;
            UiDispatcher mainDispatcher = MainDispatcherLoader.dispatcher;
            UiDispatcher innerDispatcher = mainDispatcher.inner;
            if (mainDispatcher == null) {
                FallbackExecutor fallback = FallbackExecutor.INSTANCE;
            }
        }
    }
}
