/*
 * Checks that the UncaughtPreHandler that kotlinx-coroutines loads as a platform exception handler
 * passes an uncaught coroutine exception to the thread pre-handler on only one SDK level. The test
 * puts a method of this class into the handler's _preHandler field; that method records the
 * throwable in received. It then crashes a coroutine under overwritten SDK_INT values.
 */
package crash.handler;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;

import android.os.Build;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.internal.CoroutineExceptionHandlerImplKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

/** kotlinx-coroutines hands an uncaught coroutine exception to the platform pre-handler. */
@RunWith(RobolectricTestRunner.class)
public class UncaughtPreHandlerTest {
    /**
     * Set by the pre-handler below and reset before each run, so null afterwards means the
     * pre-handler was not called.
     */
    static Throwable received;

    /** Plays the platform's Thread.getUncaughtExceptionPreHandler of API 26-27. */
    public static Thread.UncaughtExceptionHandler getUncaughtExceptionPreHandler() {
        // Its Method object is what the test stores in _preHandler.
        return (thread, throwable) -> received = throwable;
    }

    private static Throwable crashCoroutineOn(int sdk) {
        received = null;
        int realSdk = Build.VERSION.SDK_INT;
        Thread.UncaughtExceptionHandler realHandler = Thread.currentThread().getUncaughtExceptionHandler();
        // SDK_INT is overwritten for the run and restored in the finally block.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // A no-op thread handler keeps the coroutine crash from reaching the default handler and
        // failing the test.
        Thread.currentThread().setUncaughtExceptionHandler((thread, throwable) -> { });
        try {
            // The unconfined dispatcher starts the body at once on this thread, so the exception
            // is handled before launch returns and received is ready to read.
            BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getUnconfined(), CoroutineStart.DEFAULT,
                    (scope, continuation) -> {
                        throw new IllegalStateException("crash");
                    });
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", realSdk);
            Thread.currentThread().setUncaughtExceptionHandler(realHandler);
        }
        return received;
    }

    @Test
    public void uncaughtCoroutineExceptionReachesThePreHandlerOnApi27Only() throws Exception {
        UncaughtPreHandler handler = null;
        // Picks the UncaughtPreHandler among the handlers kotlinx-coroutines found on the class
        // path.
        for (CoroutineExceptionHandler h : CoroutineExceptionHandlerImplKt.getPlatformExceptionHandlers()) {
            if (h instanceof UncaughtPreHandler) {
                handler = (UncaughtPreHandler) h;
            }
        }
        Field preHandler = UncaughtPreHandler.class.getDeclaredField("_preHandler");
        preHandler.setAccessible(true);
        preHandler.set(handler, UncaughtPreHandlerTest.class.getMethod("getUncaughtExceptionPreHandler"));

        // SDK 27 reaches the pre-handler; 25 and 35 do not.
        assertEquals("crash", crashCoroutineOn(27).getMessage());
        assertNull(crashCoroutineOn(35));
        assertNull(crashCoroutineOn(25));
    }
}
