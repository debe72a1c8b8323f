package com.drabero.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

/** Jobs 1-7: the two channels that MainActivity registers, as the Dart side calls them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final Map<String, String> NONE = Collections.emptyMap();
    private Activity activity;

    @Before
    public void launch() throws Exception {
        activity = Start.launch().get();
    }

    @Test
    public void appStartAnswersOnBothChannels() {
        assertEquals(Collections.emptyList(), Start.call(activity, "mindgame/upi", "getInstalledUpiApps", NONE).value);
        assertEquals(Boolean.FALSE, Start.call(activity, "mindgame/notifications", "areNotificationsEnabled", NONE).value);
    }
}
