/*
 * Checks that WindowInsetsProvider.instance gives a launched activity the same insets that its
 * WindowManager's current window metrics report, comparing them after converting back with
 * toWindowInsets.
 */
package ui.insets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The current window's insets as androidx WindowInsetsCompat. */
@RunWith(RobolectricTestRunner.class)
public class WindowInsetsProviderTest {
    @Test
    public void givesTheActivityWindowsInsets() {
        // setup() takes the activity through create, start and resume, so it has a window to
        // measure.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(activity.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets(),
                WindowInsetsProvider.instance.getCurrentInsets(activity).toWindowInsets());
    }
}
