/*
 * Drives the app from a script. Robolectric launches the manifest's launcher activity, and then
 * each line of the calls file acts as one outside party: a Dart channel call, a payment app's
 * answer, the user leaving, or a push message. Replies are printed as they come. Lines run in
 * order against one launched activity, so state such as installed apps and started payment
 * activities builds up from line to line. At the end, every notification still posted is listed
 * with its channel, title and text.
 */
package com.drabero.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: Android (Robolectric) launches the app through its manifest as a phone would, then
 * each line of the calls file plays one host's part (see README), and the replies are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private ActivityController<? extends Activity> app;
    /**
     * Created on the first push line and reused for later ones.
     */
    private FirebaseMessagingService messagingService;

    @Test
    public void run() throws Exception {
        app = launch();
        // The file comes from the calls system property, or else start/sample.calls, relative to
        // the working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "start/sample.calls")))) {
            String[] words = line.trim().split("\\s+");
            // A blank line trims to "", which split turns into one empty word, so it is skipped
            // here along with # comment lines.
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            // rest is every word after the command. Most cases also drop its first word, which is
            // an operand such as the package, the result code or the method.
            List<String> rest = Arrays.asList(words).subList(1, words.length);
            switch (words[0]) {
                case "install":
                    // The label is every word after the package, joined by spaces: "install a.pay
                    // Pay App" gives the label "Pay App", and a bare package gives null.
                    installUpiApp(words[1], words.length > 2 ? String.join(" ", rest.subList(1, rest.size())) : null);
                    break;
                case "answer":
                    answerPayment(app.get(), Integer.parseInt(words[1]), arguments(rest.subList(1, rest.size())));
                    break;
                case "background":
                    background(app);
                    break;
                case "push":
                    if (messagingService == null) {
                        messagingService = messagingService();
                    }
                    // The message carries only data, taken from the line's key=value words, and no
                    // notification part.
                    messagingService.onMessageReceived(new RemoteMessage(arguments(rest), null));
                    break;
                default:
                    // Any other first word is taken as a channel name and the second as a method,
                    // so such lines need at least two words.
                    call(app.get(), words[0], words[1], arguments(rest.subList(1, rest.size())));
            }
        }
        System.out.println("Notifications posted:");
        // Cancelled notifications are no longer held by the shadow, so only those still posted are
        // listed.
        for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
            System.out.println("  [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** key=value words; a word without '=' goes on the value before it, after a space. */
    static Map<String, String> arguments(List<String> words) {
        // For example, ["note=paid", "in", "full", "amt=5"] gives {note="paid in full", amt="5"}.
        // The map keeps first-seen order, and a repeated key replaces its value but keeps its
        // place. Words before the first key are dropped.
        Map<String, String> args = new LinkedHashMap<>();
        String key = null;
        for (String word : words) {
            int eq = word.indexOf('=');
            // Only the first '=' splits the word, so "a=b=c" gives a → "b=c". A word that starts
            // with '=' is not a key and joins the value before it.
            if (eq > 0) {
                key = word.substring(0, eq);
                args.put(key, word.substring(eq + 1));
            } else if (key != null) {
                args.put(key, args.get(key) + " " + word);
            }
        }
        return args;
    }

    /** Android starts the launcher activity that the manifest names. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's MAIN/LAUNCHER activity. Without one it is
        // null, and the next line throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** The Dart side's call through the engine; the reply is printed when it comes. */
    static Reply call(Activity activity, String channel, String method, Map<String, String> args) {
        // The activity must be a FlutterActivity for the cast below. Reply prints any answer given
        // during send itself.
        Reply reply = new Reply(channel + " " + method);
        ((FlutterActivity) activity).getFlutterEngine().getDartExecutor().send(channel, new MethodCall(method, args), reply);
        // kind is still null only if the handler kept the result to answer later.
        if (reply.kind == null) {
            System.out.println(reply.label + " -> waiting");
        }
        return reply;
    }

    /** The device gets an app whose activity answers upi://pay. */
    static void installUpiApp(String packageName, String label) throws PackageManager.NameNotFoundException {
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = packageName;
        application.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = application;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
        ComponentName activity = new ComponentName(packageName, packageName + ".PayActivity");
        shadowOf(pm).addActivityIfNotPresent(activity);
        shadowOf(pm).addIntentFilterForActivity(activity, upiFilter());
    }

    /** What a UPI app's payment activity answers: upi:// links. */
    static IntentFilter upiFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit intents sent with startActivity only match filters that include
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("upi");
        return filter;
    }

    /** The app that was started for a payment finishes with this result and these extras. */
    static void answerPayment(Activity activity, int resultCode, Map<String, String> extras) {
        // Takes the oldest start-for-result that has not yet been consumed. If the app started
        // none, this is null and the next use throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent();
        extras.forEach(data::putExtra);
        // The shadow finds the request code that started.intent was sent with and delivers the
        // result to onActivityResult under it.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    /** The user leaves the app: it stops, and Android ranks its process below foreground. */
    static void background(ActivityController<? extends Activity> app) {
        // Pause must come before stop, as on a device.
        app.pause().stop();
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    /** Android ranks the app's process at this importance. */
    static void setImportance(int importance) {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), android.os.Process.myPid(), null);
        process.importance = importance;
        // Replaces the whole process list with this one entry, which is then what
        // getRunningAppProcesses returns.
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /** FCM finds the service that the manifest registers for its messages, and Android creates it. */
    static FirebaseMessagingService messagingService() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        // Takes the first service that the manifest declares for the MESSAGING_EVENT action in
        // this package. With none, get(0) throws.
        String name = context.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        return Robolectric.buildService(Class.forName(name).asSubclass(FirebaseMessagingService.class)).create().get();
    }

    static NotificationManager notificationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** A channel reply, printed when it comes. */
    static final class Reply implements MethodChannel.Result {
        final String label;
        /**
         * kind stays null until the handler answers, then holds success, error or notImplemented.
         * value is set only on success, and code only on error.
         */
        String kind;
        Object value;
        String code;

        Reply(String label) {
            this.label = label;
        }

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
            System.out.println(label + " -> " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            code = errorCode;
            System.out.println(label + " -> error " + errorCode + ": " + errorMessage);
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
            System.out.println(label + " -> not implemented");
        }
    }
}
