/*
 * Robolectric tests that drive MainActivity's two method channels the way Dart calls do. The UPI
 * channel lists payment apps and launches a payment; the notifications channel checks and requests
 * the posting permission and shows local notifications. Each test launches the activity fresh and
 * installs fake UPI apps or changes permissions through Robolectric shadows. It then calls a
 * method through Start.call. Where the answer waits on another activity, the test feeds it back
 * with answerPayment or onRequestPermissionsResult before reading the reply.
 */
package com.drabero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The two channels that MainActivity registers, as the Dart side calls them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String UPI = "mindgame/upi";
    private static final String NOTIFICATIONS = "mindgame/notifications";
    /**
     * The tr value ORDER1 is what the txnRef assertion and the tr status row below are matched
     * against.
     */
    private static final String PAY_URI = "upi://pay?pa=shop@upi&am=49.00&tr=ORDER1";
    /**
     * Argument map for methods that take none.
     */
    private static final Map<String, String> NONE = Collections.emptyMap();
    private Activity activity;

    @Before
    public void launch() throws Exception {
        activity = Start.launch().get();
    }

    /**
     * Turns alternating keys and values into a map: args("a", "1", "b", "2") gives {a=1, b=2}. A
     * repeated key keeps its last value, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    static Map<String, String> args(String... keysAndValues) {
        Map<String, String> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return args;
    }

    private Start.Reply pay(String... keysAndValues) {
        return Start.call(activity, UPI, "launchUpiPayment", args(keysAndValues));
    }

    /**
     * Fails unless exactly one notification was posted, then returns it.
     */
    private Notification onlyNotification() {
        List<Notification> posted = shadowOf(Start.notificationManager()).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    @Test
    public void appStartAnswersOnBothChannels() {
        // With no UPI apps and no notification permission granted yet, both channels still answer:
        // an empty list and false.
        assertEquals(Collections.emptyList(), Start.call(activity, UPI, "getInstalledUpiApps", NONE).value);
        assertEquals(Boolean.FALSE, Start.call(activity, NOTIFICATIONS, "areNotificationsEnabled", NONE).value);
    }

    @Test
    public void listsEachUpiAppOnceInKnownOrderThenByLabel() throws Exception {
        // The labels cover trimming (" alpha wallet "), a known package whose system label is
        // replaced (PhonePe), and a plain app.
        Start.installUpiApp("com.example.zeta", "Zeta Pay");
        Start.installUpiApp("com.example.alpha", " alpha wallet ");
        Start.installUpiApp("com.phonepe.app", "Phone Pe system label");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // A second UPI activity of the same app.
        ComponentName second = new ComponentName("com.example.zeta", "com.example.zeta.Other");
        shadowOf(pm).addActivityIfNotPresent(second);
        shadowOf(pm).addIntentFilterForActivity(second, Start.upiFilter());
        // A known app that only a query for its own package finds.
        String googlePay = "com.google.android.apps.nbu.paisa.user";
        shadowOf(pm).addActivityIfNotPresent(new ComponentName(googlePay, "Pay"));
        ResolveInfo scoped = new ResolveInfo();
        scoped.activityInfo = pm.getActivityInfo(new ComponentName(googlePay, "Pay"), 0);
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")).setPackage(googlePay)
                .addCategory(Intent.CATEGORY_DEFAULT).addCategory(Intent.CATEGORY_BROWSABLE), scoped);

        List<?> apps = (List<?>) Start.call(activity, UPI, "getInstalledUpiApps", NONE).value;
        List<String> listed = new ArrayList<>();
        for (Object app : apps) {
            Map<?, ?> map = (Map<?, ?>) app;
            listed.add(map.get("label") + "|" + map.get("packageName"));
        }
        // Known apps come first in their fixed order, then the rest by label ignoring case: "alpha
        // wallet" precedes "Zeta Pay" although 'Z' sorts before 'a' by character code. Zeta
        // appears once despite having two activities.
        assertEquals(Arrays.asList(
                "Google Pay|com.google.android.apps.nbu.paisa.user",
                "PhonePe|com.phonepe.app",
                "alpha wallet|com.example.alpha",
                "Zeta Pay|com.example.zeta"), listed);
    }

    @Test
    public void paysWithTheNamedAppAndParsesItsAnswer() throws Exception {
        Start.installUpiApp("com.example.bank", "Bank");
        Start.Reply reply = pay("uri", PAY_URI, "packageName", "com.example.bank");
        // The payment must be started for a result, with the caller's URI and package on the
        // intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(Uri.parse(PAY_URI), started.intent.getData());
        assertEquals("com.example.bank", started.intent.getPackage());
        // No reply kind yet; the result map is only checked after answerPayment.
        assertNull(reply.kind);

        // The response extra is parsed as key=value pairs joined by &.
        Start.answerPayment(activity, Activity.RESULT_OK, args("response",
                "txnId=T9&responseCode=00&Status=SUCCESS&txnRef=ORDER1&ApprovalRefNo=AP7&amount=49.00"));
        Map<?, ?> result = (Map<?, ?>) reply.value;
        assertEquals(Boolean.TRUE, result.get("launched"));
        assertEquals("success", result.get("status"));
        assertEquals("com.example.bank", result.get("sourceAppPackage"));
        assertEquals("ORDER1", result.get("txnRef"));
        // Fields absent from the response come back as empty strings, not null.
        assertEquals("", result.get("merchantTxnRef"));
        assertEquals("AP7", result.get("approvalRefNo"));
        assertEquals("00", result.get("responseCode"));
        assertEquals("49.00", result.get("amount"));
        // rawStatus keeps the app's Status as sent, while status holds the normalised value.
        assertEquals("SUCCESS", result.get("rawStatus"));
        assertTrue(((String) result.get("response")).startsWith("txnId=T9&"));
    }

    @Test
    public void paymentStatusRules() throws Exception {
        Start.installUpiApp("com.example.bank", "Bank");
        // Each row gives the expected status, the activity result code and the extras. The rows
        // pin these rules. An explicit SUCCESS Status, an approval reference or responseCode 0
        // gives success even under RESULT_CANCELED. PENDING or SUBMITTED stays submitted despite
        // an approval reference. Cancelled, or a responseCode such as ZM, is failure. Free-text
        // responses are read for success, submitted or cancelled. tr ORDER1, matching the URI, is
        // success. Any other extras give submitted whatever the result code, and cancelled with no
        // extras is failure.
        Object[][] cases = {
                {"success", Activity.RESULT_OK, args("Status", "SUCCESS")},
                {"success", Activity.RESULT_CANCELED, args("ApprovalRefNo", "AP1")},
                {"success", Activity.RESULT_CANCELED, args("responseCode", "0", "txnRef", "T1", "note", "failed")},
                {"submitted", Activity.RESULT_OK, args("Status", "PENDING")},
                {"submitted", Activity.RESULT_OK, args("Status", "SUBMITTED", "ApprovalRefNo", "AP2")},
                {"failure", Activity.RESULT_OK, args("Status", "Cancelled")},
                {"failure", Activity.RESULT_OK, args("responseCode", "ZM")},
                {"success", Activity.RESULT_CANCELED, args("response", "txnStatus=SUCCESSFUL")},
                {"submitted", Activity.RESULT_CANCELED, args("response", "Payment submitted")},
                {"failure", Activity.RESULT_OK, args("response", "User cancelled")},
                {"success", Activity.RESULT_OK, args("tr", "ORDER1")},
                {"submitted", Activity.RESULT_OK, args("note", "done")},
                {"submitted", Activity.RESULT_CANCELED, args("note", "done")},
                {"failure", Activity.RESULT_CANCELED, NONE},
        };
        // Every row starts a new payment, so the previous one must be fully answered or the next
        // call would get IN_PROGRESS.
        for (Object[] c : cases) {
            Start.Reply reply = pay("uri", PAY_URI, "packageName", "com.example.bank");
            @SuppressWarnings("unchecked")
            Map<String, String> extras = (Map<String, String>) c[2];
            Start.answerPayment(activity, (Integer) c[1], extras);
            // The message names the result code and extras so a failing row can be found.
            assertEquals(c[1] + " " + extras, c[0], ((Map<?, ?>) reply.value).get("status"));
        }
    }

    @Test
    public void phonePeTransactionIdIsNoApprovalReference() throws Exception {
        Start.installUpiApp("com.phonepe.app", null);
        Start.installUpiApp("com.example.bank", "Bank");
        Start.Reply phonePe = pay("uri", PAY_URI, "packageName", "com.phonepe.app");
        Start.answerPayment(activity, Activity.RESULT_OK, args("txnId", "T1"));
        Start.Reply bank = pay("uri", PAY_URI, "packageName", "com.example.bank");
        Start.answerPayment(activity, Activity.RESULT_OK, args("txnId", "T1"));
        // PhonePe's txnId is not used as the approval reference, while the same txnId from another
        // app is.
        assertEquals("", ((Map<?, ?>) phonePe.value).get("approvalRefNo"));
        assertEquals("T1", ((Map<?, ?>) bank.value).get("approvalRefNo"));
    }

    @Test
    public void chooserOffersEveryAppOnce() throws Exception {
        Start.installUpiApp("com.example.one", "One");
        Start.installUpiApp("com.example.two", "Two");
        Start.installUpiApp("com.example.three", "Three");
        // Without packageName the payment goes through a chooser.
        pay("uri", PAY_URI);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        List<String> offered = new ArrayList<>();
        // One app rides in EXTRA_INTENT and the rest in EXTRA_INITIAL_INTENTS; together they must
        // name each installed app exactly once.
        offered.add(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            offered.add(((Intent) p).getPackage());
        }
        // Sorted because only the set of apps is asserted, not their order.
        Collections.sort(offered);
        assertEquals(Arrays.asList("com.example.one", "com.example.three", "com.example.two"), offered);
    }

    @Test
    public void paymentErrors() throws Exception {
        // A blank URI is an error with code INVALID_URI.
        assertEquals("INVALID_URI", pay("uri", "  ").code);
        // An uninstalled package is not an error: the result map carries status app_not_found.
        assertEquals("app_not_found", ((Map<?, ?>) pay("uri", PAY_URI, "packageName", "com.example.none").value).get("status"));
        assertEquals("error", pay("uri", "intent://pay#Intent;scheme=upi;S.x=1").code);

        Start.installUpiApp("com.example.bank", "Bank");
        // With activity checks on, starting an activity that nothing resolves throws, which the
        // channel reports as LAUNCH_FAILED; the checks are switched off again for the rest of the
        // test.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("LAUNCH_FAILED", pay("uri", PAY_URI).code);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // This payment is left unanswered, so the next one is refused with IN_PROGRESS.
        pay("uri", PAY_URI, "packageName", "com.example.bank");
        assertEquals("IN_PROGRESS", pay("uri", PAY_URI, "packageName", "com.example.bank").code);
    }

    @Test
    public void notificationsAllowedNeedTheSystemAndThePermission() {
        // True needs both the granted permission and notifications enabled in NotificationManager.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        assertEquals(Boolean.TRUE, Start.call(activity, NOTIFICATIONS, "areNotificationsEnabled", NONE).value);
        shadowOf(Start.notificationManager()).setNotificationsEnabled(false);
        assertEquals(Boolean.FALSE, Start.call(activity, NOTIFICATIONS, "areNotificationsEnabled", NONE).value);
    }

    @Test
    public void asksForThePermissionOnceAndAnswersWithTheOutcome() {
        Start.Reply asked = Start.call(activity, NOTIFICATIONS, "requestNotificationPermission", NONE);
        // The request goes out with this code, and the result below must carry the same code to
        // reach the waiting call.
        assertEquals(6107, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A second request while the first is open is an error, not a second prompt.
        assertEquals("PERMISSION_IN_PROGRESS",
                Start.call(activity, NOTIFICATIONS, "requestNotificationPermission", NONE).code);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        activity.onRequestPermissionsResult(6107, new String[]{"android.permission.POST_NOTIFICATIONS"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The first call is answered only now, with true for granted.
        assertEquals(Boolean.TRUE, asked.value);
        // Once the permission is held, a new request answers true.
        assertEquals(Boolean.TRUE, Start.call(activity, NOTIFICATIONS, "requestNotificationPermission", NONE).value);
    }

    @Test
    public void deniedPermissionAnswersFalse() {
        Start.Reply asked = Start.call(activity, NOTIFICATIONS, "requestNotificationPermission", NONE);
        activity.onRequestPermissionsResult(6107, new String[]{"android.permission.POST_NOTIFICATIONS"},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial is an answer, not an error: the value is false.
        assertEquals(Boolean.FALSE, asked.value);
    }

    @Test
    public void showsALocalNotificationThatOpensTheApp() {
        Start.call(activity, NOTIFICATIONS, "showLocalNotification",
                args("title", " Round over ", "body", "You scored 8", "channelId", "mindgame_alerts"));
        Notification n = onlyNotification();
        // The channelId argument is used as given, and the title is trimmed.
        assertEquals("mindgame_alerts", n.getChannelId());
        assertEquals("Round over", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("You scored 8", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2131492864, n.getSmallIcon().getResId());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void localNotificationDefaults() {
        Start.call(activity, NOTIFICATIONS, "showLocalNotification", args("body", "Hi"));
        Notification n = onlyNotification();
        // Without a channelId the result channel is used, and without a title the title is
        // MindGame.
        assertEquals("mindgame_result_alerts_v2", n.getChannelId());
        assertEquals("MindGame", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        // An unknown method name gets notImplemented on either channel.
        assertEquals("notImplemented", Start.call(activity, UPI, "vibrate", NONE).kind);
        assertEquals("notImplemented", Start.call(activity, NOTIFICATIONS, "vibrate", NONE).kind);
    }
}
