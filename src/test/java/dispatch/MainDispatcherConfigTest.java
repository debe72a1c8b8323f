/*
 * Checks which coroutine dispatcher classes get initialized when MainDispatcherConfig is loaded,
 * for each value of the kotlinx.coroutines.main.delay setting. initializedBy loads the class in a
 * fresh class loader, so earlier loads in the test JVM leave no trace, and then asks Unsafe about
 * each named class without initializing it.
 */
package dispatch;

import static org.junit.Assert.assertEquals;

import kotlinx.coroutines.DefaultExecutor;

import org.junit.Test;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;

/** Loading MainDispatcherConfig starts the dispatchers that its delay setting names. */
public class MainDispatcherConfigTest {
    /** Loads MainDispatcherConfig afresh and tells which of the named classes it initialized. */
    private static String initializedBy(String delay, String... classes) throws Exception {
        URL[] path = {
                MainDispatcherConfig.class.getProtectionDomain().getCodeSource().getLocation(),
                DefaultExecutor.class.getProtectionDomain().getCodeSource().getLocation(),
                kotlin.Unit.class.getProtectionDomain().getCodeSource().getLocation()};
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
        if (delay == null) {
            System.clearProperty("kotlinx.coroutines.main.delay");
        } else {
            System.setProperty("kotlinx.coroutines.main.delay", delay);
        }
        // With the platform loader as parent, these classes are not found through the test's own
        // loader, so each call initializes them anew.
        try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
            Class.forName("dispatch.MainDispatcherConfig", true, loader);
            StringBuilder initialized = new StringBuilder();
            for (String name : classes) {
                // Loading with initialize set to false and asking shouldBeInitialized reads the
                // state without changing it: "+" means already initialized and "-" means not yet.
                initialized.append(unsafe.shouldBeInitialized(Class.forName(name, false, loader)) ? "-" : "+");
            }
            return initialized.toString();
        } finally {
            // The property is cleared even when loading fails, so the setting never carries over
            // into other tests.
            System.clearProperty("kotlinx.coroutines.main.delay");
        }
    }

    @Test
    public void initializesTheDispatchersThatTheDelaySettingNames() throws Exception {
        String[] classes = {"kotlinx.coroutines.DefaultExecutor", "kotlinx.coroutines.scheduling.DefaultScheduler",
                "kotlinx.coroutines.internal.MainDispatcherLoader"};
        assertEquals("+--", initializedBy(null, classes));
        assertEquals("-++", initializedBy("true", classes));
    }
}
