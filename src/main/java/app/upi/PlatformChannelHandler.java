/*
 * Answers Flutter method-channel calls on behalf of `MainActivity`, and `kind` picks which group
 * of methods is served. Kind 0 lists the installed UPI payment apps and launches a payment. Every
 * other kind handles local notifications and the notification permission. A payment launch or
 * permission request does not answer its `Result` at once: it parks it in `pendingCallback` or
 * `pendingPermissionCallback` on the activity for the activity to answer later. A parked `Result`
 * blocks a second request of the same type until the field is cleared.
 */
package app.upi;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Parcelable;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.drabero.app.MainActivity;
import com.drabero.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlatformChannelHandler implements MethodChannel.MethodCallHandler {
    /**
     * Fixed at construction. Kind 0 routes calls to the UPI branch and any other value routes them
     * to the notification branch.
     */
    public final int kind;
    /**
     * The handler reads and writes this activity's pending-request fields directly, so those
     * fields are shared state between the handler and the activity.
     */
    public final MainActivity activity;

    public PlatformChannelHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // io.flutter.plugin.common.MethodChannel.MethodCallHandler
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result methodResult) {
        List upiApps;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(methodCall, "call");
                String method = methodCall.method;
                if (Intrinsics.areEqual(method, "getInstalledUpiApps")) {
                    Intrinsics.checkNotNullParameter(mainActivity, "<this>");
                    Intent upiIntent = MainActivity.parseIntent("upi://pay");
                    upiIntent.addCategory("android.intent.category.DEFAULT");
                    upiIntent.addCategory("android.intent.category.BROWSABLE");
                    List<ResolveInfo> resolveActivities = mainActivity.resolveActivities(upiIntent);
                    // Insertion-ordered set of packages already handled. It removes repeats when
                    // one package exposes several matching activities, and the second pass below
                    // consults it.
                    LinkedHashSet seenPackages = new LinkedHashSet();
                    ArrayList resolvedApps = new ArrayList();
                    Iterator<ResolveInfo> it = resolveActivities.iterator();
                    while (it.hasNext()) {
                        ResolveInfo resolveInfo = it.next();
                        String packageName = resolveInfo.activityInfo.packageName;
                        Map app = null;
                        // The `add` runs before the install check. A package that fails
                        // `isPackageInstalled` is therefore still marked as seen, and the
                        // known-apps pass below skips it as well.
                        if (packageName != null && seenPackages.add(packageName) && mainActivity.isPackageInstalled(packageName)) {
                            // Prefer the known app name, then the system label, then the package name
                            String label = (String) ((Map) mainActivity.knownUpiApps).get(packageName);
                            if (label == null) {
                                CharSequence systemLabel = resolveInfo.loadLabel(mainActivity.getPackageManager());
                                String systemLabelText;
                                if (systemLabel != null && (systemLabelText = systemLabel.toString()) != null) {
                                    label = StringsKt.trim(systemLabelText).toString();
                                }
                                if (label == null) {
                                    label = packageName;
                                }
                            }
                            app = MapsKt.mapOf(new Pair("label", label), new Pair("packageName", packageName));
                        }
                        if (app != null) {
                            resolvedApps.add(app);
                        }
                    }
                    // Mutable copy so the known-apps pass can append entries.
                    upiApps = CollectionsKt.toMutableList(resolvedApps);
                    for (Map.Entry entry : (Set<Map.Entry>) ((Map) mainActivity.knownUpiApps).entrySet()) {
                        String knownPackage = (String) entry.getKey();
                        String knownLabel = (String) entry.getValue();
                        if (seenPackages.contains(knownPackage) || !mainActivity.isPackageInstalled(knownPackage)) {
                            continue;
                        }
                        Intent knownIntent = MainActivity.parseIntent("upi://pay");
                        knownIntent.setPackage(knownPackage);
                        knownIntent.addCategory("android.intent.category.DEFAULT");
                        knownIntent.addCategory("android.intent.category.BROWSABLE");
                        // From SDK 33 the flags are ResolveInfoFlags; older versions pass the
                        // int value 0.
                        if (!mainActivity.resolveActivities(knownIntent).isEmpty() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? mainActivity.getPackageManager().resolveActivity(knownIntent, PackageManager.ResolveInfoFlags.of(0L)) : mainActivity.getPackageManager().resolveActivity(knownIntent, 0)) != null) {
                            seenPackages.add(knownPackage);
                            upiApps.add(MapsKt.mapOf(new Pair("label", knownLabel), new Pair("packageName", knownPackage)));
                        }
                    }
                    // Known apps first in their listed order, then by label
                    List sortedApps = CollectionsKt.sortedWith(upiApps, new UpiAppComparator(1, new UpiAppComparator(0, mainActivity)));
                    // Replies with a list of maps, each holding `label` and `packageName`.
                    methodResult.success(sortedApps);
                    return;
                }
                if (!Intrinsics.areEqual(method, "launchUpiPayment")) {
                    methodResult.notImplemented();
                    return;
                }
                // A non-null `pendingCallback` means an earlier launch's `Result` has not been
                // answered yet, so only one payment may be outstanding at a time.
                if (mainActivity.pendingCallback != null) {
                    methodResult.error("IN_PROGRESS", "Another UPI request is already in progress", null);
                    return;
                }
                String uriArg = methodCall.argument("uri");
                // A missing `uri` argument and an all-whitespace one both trim to empty and are
                // rejected.
                String uri = StringsKt.trim(uriArg != null ? uriArg : "").toString();
                if (uri.length() == 0) {
                    methodResult.error("INVALID_URI", "UPI payment URI is required", null);
                    return;
                }
                String packageArg = methodCall.argument("packageName");
                String targetPackage = StringsKt.trim(packageArg != null ? packageArg : "").toString();
                Intent paymentIntent = MainActivity.parseIntent(uri);
                // An empty `packageName` means the user picks the app from a chooser instead of a
                // specific app being launched.
                if (targetPackage.length() <= 0) {
                    List<ResolveInfo> payApps = mainActivity.resolveActivities(paymentIntent);
                    if (payApps.isEmpty()) {
                        // "Not found" comes back as a success map with `launched` false, not as a
                        // channel error, so the caller gets a status value to inspect.
                        methodResult.success(MapsKt.mapOf(new Pair("launched", Boolean.FALSE), new Pair("status", "app_not_found")));
                        return;
                    }
                    // One intent per resolved activity, each pinned to that activity's package.
                    // The first becomes the chooser's base intent and the rest go in as initial
                    // intents. Example: three apps give one base intent plus two extras.
                    ArrayList chooserIntents = new ArrayList(payApps.size());
                    for (ResolveInfo payApp : payApps) {
                        Intent appIntent = MainActivity.parseIntent(uri);
                        appIntent.setPackage(payApp.activityInfo.packageName);
                        chooserIntents.add(appIntent);
                    }
                    Intent chooser = Intent.createChooser((Intent) CollectionsKt.first(chooserIntents), "Pay with UPI");
                    if (chooserIntents.size() > 1) {
                        chooser.putExtra("android.intent.extra.INITIAL_INTENTS", (Parcelable[]) CollectionsKt.drop(chooserIntents, 1).toArray(new Intent[0]));
                    }
                    // The `Result` is left for the activity to answer once the payment activity
                    // returns. An empty source package marks a launch through the chooser.
                    mainActivity.pendingCallback = methodResult;
                    mainActivity.pendingSourcePackage = "";
                    try {
                        mainActivity.startActivityForResult(chooser, mainActivity.paymentRequestCode);
                        return;
                    } catch (Exception e) {
                        // Clears the parked state when the launch throws. Otherwise every later
                        // request would fail with IN_PROGRESS.
                        mainActivity.pendingCallback = null;
                        mainActivity.pendingSourcePackage = "";
                        methodResult.error("LAUNCH_FAILED", e.getMessage(), null);
                        return;
                    }
                }
                if (!mainActivity.isPackageInstalled(targetPackage)) {
                    methodResult.success(MapsKt.mapOf(new Pair("launched", Boolean.FALSE), new Pair("status", "app_not_found")));
                    return;
                }
                Intent targetIntent = MainActivity.parseIntent(uri);
                targetIntent.setPackage(targetPackage);
                List<ResolveInfo> targetActivities = mainActivity.resolveActivities(targetIntent);
                ResolveInfo targetActivity;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    targetActivity = mainActivity.getPackageManager().resolveActivity(targetIntent, PackageManager.ResolveInfoFlags.of(0L));
                } else {
                    targetActivity = mainActivity.getPackageManager().resolveActivity(targetIntent, 0);
                }
                // Reports "not found" only when both the helper list and the direct
                // `resolveActivity` come up empty for the pinned intent.
                if (targetActivities.isEmpty() && targetActivity == null) {
                    methodResult.success(MapsKt.mapOf(new Pair("launched", Boolean.FALSE), new Pair("status", "app_not_found")));
                    return;
                }
                mainActivity.pendingCallback = methodResult;
                // Records which package was targeted, alongside the parked `Result`.
                mainActivity.pendingSourcePackage = targetPackage;
                try {
                    mainActivity.startActivityForResult(targetIntent, mainActivity.paymentRequestCode);
                    return;
                } catch (Exception e) {
                    mainActivity.pendingCallback = null;
                    mainActivity.pendingSourcePackage = "";
                    methodResult.error("LAUNCH_FAILED", e.getMessage(), null);
                    return;
                }
            default:
                Intrinsics.checkNotNullParameter(methodCall, "call");
                String methodName = methodCall.method;
                if (methodName != null) {
                    // Dispatch compares the name's hash first and then confirms with `equals`, so
                    // only an exact name matches. A null or unmatched name falls through to
                    // `notImplemented`.
                    int hashCode = methodName.hashCode();
                    if (hashCode != -830276983) {
                        if (hashCode != 826479225) {
                            if (hashCode == 891942317 && methodName.equals("areNotificationsEnabled")) {
                                methodResult.success(mainActivity.areNotificationsAllowed());
                                return;
                            }
                        } else if (methodName.equals("showLocalNotification")) {
                            String titleArg = methodCall.argument("title");
                            // Missing `title`, `body` and `channelId` arguments are treated as
                            // empty strings after trimming.
                            String title = StringsKt.trim(titleArg != null ? titleArg : "").toString();
                            String bodyArg = methodCall.argument("body");
                            String body = StringsKt.trim(bodyArg != null ? bodyArg : "").toString();
                            String channelArg = methodCall.argument("channelId");
                            String channelId = StringsKt.trim(channelArg != null ? channelArg : "").toString();
                            // A blank channel id falls back to a fixed channel name.
                            if (channelId.length() == 0) {
                                channelId = "mindgame_result_alerts_v2";
                            }
                            Intrinsics.checkNotNullParameter(mainActivity, "<this>");
                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mainActivity);
                            // This app's own launch intent, so tapping the notification reopens
                            // the app. CLEAR_TOP with SINGLE_TOP brings an existing instance to
                            // the front instead of stacking a new one.
                            Intent launchIntentForPackage = mainActivity.getPackageManager().getLaunchIntentForPackage(mainActivity.getPackageName());
                            if (launchIntentForPackage != null) {
                                launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            } else {
                                launchIntentForPackage = null;
                            }
                            // The request code is the current milliseconds modulo
                            // `Integer.MAX_VALUE`, which fits the value into a non-negative int.
                            // Example: 2147483650 ms gives 3. With no launch intent, the
                            // notification gets no tap action.
                            PendingIntent contentIntent = launchIntentForPackage != null ? PendingIntent.getActivity(mainActivity, (int) (System.currentTimeMillis() % Integer.MAX_VALUE), launchIntentForPackage, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : null;
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(mainActivity, channelId);
                            builder.setSmallIcon(R.mipmap.ic_launcher);
                            // A blank title is replaced by a fixed default title.
                            builder.setContentTitle(title.length() == 0 ? "MindGame" : title);
                            builder.setContentText(body);
                            // BigTextStyle lets a long body expand instead of being cut to one
                            // line.
                            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                            bigTextStyle.bigText(body);
                            builder.setStyle(bigTextStyle);
                            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                            builder.setAutoCancel(true);
                            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                            builder.setCategory("msg");
                            builder.setContentIntent(contentIntent);
                            Notification notification = builder.build();
                            Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
                            // The id also comes from the clock, so notifications posted in
                            // different milliseconds get separate ids and do not replace each
                            // other.
                            notificationManager.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), notification);
                            methodResult.success(null);
                            return;
                        }
                    } else if (methodName.equals("requestNotificationPermission")) {
                        // Below API 33 there is no runtime notification permission, so the current
                        // enabled state is reported.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            methodResult.success(mainActivity.areNotificationsAllowed());
                            return;
                        }
                        if (mainActivity.areNotificationsAllowed()) {
                            methodResult.success(Boolean.TRUE);
                            return;
                        }
                        // Only one permission prompt may be outstanding. The parked `Result` waits
                        // in `pendingPermissionCallback` until the activity answers it.
                        if (mainActivity.pendingPermissionCallback != null) {
                            methodResult.error("PERMISSION_IN_PROGRESS", "Notification permission request already in progress", null);
                            return;
                        } else {
                            mainActivity.pendingPermissionCallback = methodResult;
                            ActivityCompat.requestPermissions(mainActivity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 6107);
                            return;
                        }
                    }
                }
                methodResult.notImplemented();
                return;
        }
    }
}
