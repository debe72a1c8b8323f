/*
 * Robolectric tests of the app's FirebaseMessagingService. Each test launches the app, grants the
 * notification permission and sends the app to the background. It then hands the service
 * RemoteMessages built from a data map and an optional notification payload. The tests check which
 * channel, title and text a message produces, how the three channels are configured, and the cases
 * where nothing is posted.
 */
package com.drabero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.RingtoneManager;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** FCM hands the service push messages while the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private ActivityController<?> app;
    private com.google.firebase.messaging.FirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        app = Start.launch();
        service = Start.messagingService();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Backgrounding comes last, so every test starts from a state where the service posts.
        Start.background(app);
    }

    private List<Notification> posted() {
        return shadowOf(Start.notificationManager()).getAllNotifications();
    }

    /** Posts one message and gives its notification's channel, title and text. */
    private String push(RemoteMessage.Notification notification, String... keysAndValues) {
        // Cleared first so the single-notification check sees only this message.
        Start.notificationManager().cancelAll();
        service.onMessageReceived(new RemoteMessage(MainActivityTest.args(keysAndValues), notification));
        assertEquals(1, posted().size());
        Notification n = posted().get(0);
        // The result looks like "mindgame_alerts|Quiz|New round".
        return n.getChannelId() + "|" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void backgroundMessagePostsOnConfiguredChannels() {
        // With no result fields and no tone, the alerts channel is chosen, and the title is
        // trimmed.
        assertEquals("mindgame_alerts|Quiz|New round", push(null, "title", " Quiz ", "body", "New round"));
        Notification n = posted().get(0);
        assertEquals(2131492864, n.getSmallIcon().getResId());
        // The body also becomes the expanded big text.
        assertEquals("New round", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Auto-cancel removes the notification when it is tapped.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(Notification.VISIBILITY_PUBLIC, n.visibility);
        assertEquals(Notification.CATEGORY_MESSAGE, n.category);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        NotificationManager manager = Start.notificationManager();
        NotificationChannel alerts = manager.getNotificationChannel("mindgame_alerts");
        NotificationChannel result = manager.getNotificationChannel("mindgame_result_alerts_v2");
        NotificationChannel silent = manager.getNotificationChannel("mindgame_silent");
        // The alerts channel plays the app's bright_sparkle raw resource, the result channel the
        // default notification sound, and the silent one nothing.
        Uri tone = Uri.parse("android.resource://com.drabero.app/" + R.raw.bright_sparkle);
        assertEquals(tone, alerts.getSound());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), result.getSound());
        assertNull(silent.getSound());
        for (NotificationChannel channel : new NotificationChannel[]{alerts, result}) {
            assertTrue(channel.shouldVibrate());
            assertTrue(channel.shouldShowLights());
        }
        // Only the silent channel has vibration off.
        assertFalse(silent.shouldVibrate());
        for (NotificationChannel channel : new NotificationChannel[]{alerts, result, silent}) {
            assertFalse(channel.getDescription().isEmpty());
            assertEquals(Notification.VISIBILITY_PUBLIC, channel.getLockscreenVisibility());
        }
    }

    @Test
    public void channelChoice() {
        // tone silent wins over a result type and is matched after trimming and ignoring case.
        assertTrue(push(null, "title", "t", "tone", " SILENT ", "type", "result_live").startsWith("mindgame_silent|"));
        // type result_live is matched ignoring case.
        assertTrue(push(null, "title", "t", "type", "Result_Live").startsWith("mindgame_result_alerts_v2|"));
        // A non-blank result_text alone selects the result channel.
        assertTrue(push(null, "title", "t", "result_text", "8 of 10").startsWith("mindgame_result_alerts_v2|"));
        // A blank result_text does not, and any tone other than silent keeps the alerts channel.
        assertTrue(push(null, "title", "t", "result_text", " ", "tone", "loud").startsWith("mindgame_alerts|"));
    }

    @Test
    public void titleAndBodyPrecedence() {
        RemoteMessage.Notification payload = new RemoteMessage.Notification("payload title", "payload body");
        // push_title and push_body beat every other source, and the result fields still choose the
        // result channel.
        assertEquals("mindgame_result_alerts_v2|pt|pb", push(payload,
                "push_title", "pt", "title", "t", "push_body", "pb", "result_text", "r", "body", "b"));
        // Next, title is used, and result_text beats body.
        assertEquals("mindgame_result_alerts_v2|t|r", push(payload, "title", "t", "result_text", "r", "body", "b"));
        // With no data title the payload title is used, but the data body still beats the payload
        // body.
        assertEquals("mindgame_alerts|payload title|b", push(payload, "body", "b"));
        // With no title anywhere, the title is MindGame.
        assertEquals("mindgame_alerts|MindGame|payload body", push(new RemoteMessage.Notification(null, "payload body")));
        // An empty message still posts, with empty text.
        assertEquals("mindgame_alerts|MindGame|", push(null));
    }

    @Test
    public void postsNothingInForegroundWhenBlankOrWithoutPermission() {
        // A blank title with an empty body posts nothing.
        service.onMessageReceived(new RemoteMessage(MainActivityTest.args("title", " ", "body", ""), null));
        // Without the permission nothing is posted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.POST_NOTIFICATIONS");
        service.onMessageReceived(new RemoteMessage(MainActivityTest.args("title", "t"), null));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        app.start().resume();
        // In the foreground nothing is posted either.
        Start.setImportance(android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        service.onMessageReceived(new RemoteMessage(MainActivityTest.args("title", "t"), null));
        // The count covers all three messages.
        assertEquals(0, posted().size());
    }
}
