/*
 * A static initializer that runs when the class first loads and reads kotlinx.coroutines
 * singletons so their classes initialize at that point. It reads the available-processor count,
 * then touches either DefaultExecutor alone or DefaultScheduler plus the loaded main dispatcher
 * and its immediate variant, chosen by the kotlinx.coroutines.main.delay system property.
 */
package dispatch;

import kotlinx.coroutines.DefaultExecutor;
import kotlinx.coroutines.MainCoroutineDispatcher;
import kotlinx.coroutines.internal.MainDispatcherLoader;
import kotlinx.coroutines.internal.SystemPropsKt;
import kotlinx.coroutines.scheduling.DefaultScheduler;
import kotlinx.coroutines.scheduling.SchedulerCoroutineDispatcher;

public abstract class MainDispatcherConfig {
    public static final int DELAY_DEFAULT = 0;

    static {
        // Reading these statics forces the owning classes to initialize.
        int availableProcessors = SystemPropsKt.getAVAILABLE_PROCESSORS();
        boolean mainDelayEnabled;
        try {
            // An absent property parses as false, and a SecurityException from a restricted
            // property read also yields false.
            mainDelayEnabled = Boolean.parseBoolean(System.getProperty("kotlinx.coroutines.main.delay"));
        } catch (SecurityException unused) {
            mainDelayEnabled = false;
        }
        if (!mainDelayEnabled) {
            DefaultExecutor fallback = DefaultExecutor.INSTANCE;
        } else {
            SchedulerCoroutineDispatcher defaultDispatcher = DefaultScheduler.INSTANCE;
            MainCoroutineDispatcher mainDispatcher = MainDispatcherLoader.dispatcher;
            MainCoroutineDispatcher innerDispatcher = mainDispatcher != null ? mainDispatcher.getImmediate() : null;
            // When no main dispatcher was loaded, DefaultExecutor is touched instead.
            if (mainDispatcher == null) {
                DefaultExecutor fallback = DefaultExecutor.INSTANCE;
            }
        }
    }
}
