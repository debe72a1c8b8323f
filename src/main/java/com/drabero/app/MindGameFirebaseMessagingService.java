/*
 * Turns each incoming FCM message into a local notification, but only while no foreground process
 * carries the package name. On Android 8 and later it first creates three channels on every
 * message. The alerts channel gets the bundled sound, the result channel gets the default sound,
 * and the third channel is silent. The title and body are taken from data keys in a fixed fallback
 * order, then from the notification payload. The channel is chosen from the tone, type and
 * result_text keys. Tapping the notification opens the app's launch activity.
 */
package com.drabero.app;

import kotlin.jvm.internal.Intrinsics;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import kotlin.text.StringsKt;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import androidx.core.content.ContextCompat;

/** Shows FCM notifications while the app is not in the foreground, on sound-specific channels for Android 8+. */
public final class MindGameFirebaseMessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage message) {
    // Returns before anything else, so a foreground app gets no notification and no channel setup
    // from this message.
    if (isAppInForeground()) {
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Object notificationService = getSystemService(Context.NOTIFICATION_SERVICE);
      // A result that is not a NotificationManager leaves manager null; channel setup is then
      // skipped but the message is still posted.
      NotificationManager manager =
          notificationService instanceof NotificationManager
              ? (NotificationManager) notificationService
              : null;
      if (manager != null) {
        // rawUri gives null when no raw resource has that name, so the alerts channel falls back
        // to the system notification sound.
        Uri brightSound = rawUri("bright_sparkle");
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (brightSound == null) {
          brightSound = defaultSound;
        }
        // Both sounding channels share these attributes, which mark the audio as notification
        // sonification.
        AudioAttributes audio = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

        // The helpers create and configure the three channels
        NotificationChannel alerts = NotificationChannels.newAlertsChannel();
        NotificationChannels.describeAlerts(alerts);
        NotificationChannels.enableVibration(alerts);
        NotificationChannels.enableLights(alerts);
        alerts.setSound(brightSound, audio);
        NotificationChannels.showOnLockScreen(alerts);

        NotificationChannel resultAlerts = NotificationChannels.newResultAlertsChannel();
        NotificationChannels.describeResultAlerts(resultAlerts);
        NotificationChannels.enableVibration(resultAlerts);
        NotificationChannels.enableLights(resultAlerts);
        resultAlerts.setSound(defaultSound, audio);
        NotificationChannels.showOnLockScreen(resultAlerts);

        NotificationChannel silent = NotificationChannels.newSilentChannel();
        NotificationChannels.describeSilent(silent);
        NotificationChannels.removeSound(silent);
        NotificationChannels.disableVibration(silent);
        NotificationChannels.showOnLockScreen(silent);

        // The platform keeps the sound and vibration of a channel id that already exists, so later
        // changes to those settings do not reach existing channels.
        manager.createNotificationChannel(alerts);
        manager.createNotificationChannel(resultAlerts);
        manager.createNotificationChannel(silent);
      }
    }
    Map<String, String> data = message.getData();

    // Title order is push_title, then title, then the payload title, then "MindGame". For example,
    // data {title: " Hi "} gives "Hi".
    String title = data.get("push_title");
    if (title == null) {
      title = data.get("title");
    }
    if (title == null) {
      RemoteMessage.Notification notification = message.getNotification();
      title = notification == null ? null : notification.getTitle();
    }
    if (title == null) {
      title = "MindGame";
    }
    // Trimming runs after the fallbacks, so a whitespace-only push_title becomes empty instead of
    // "MindGame".
    title = StringsKt.trim(title).toString();

    // Body order is push_body, then result_text, then body, then the payload body, and finally the
    // empty string.
    String body = data.get("push_body");
    if (body == null) {
      body = data.get("result_text");
    }
    if (body == null) {
      body = data.get("body");
    }
    if (body == null) {
      RemoteMessage.Notification notification = message.getNotification();
      body = notification == null ? null : notification.getBody();
    }
    body = StringsKt.trim(body == null ? "" : body).toString();
    // Nothing is posted when both are blank after trimming, for example push_title "  " with no
    // body keys and no payload.
    if (title.isEmpty() && body.isEmpty()) {
      return;
    }

    // The tone is trimmed and compared in lower case, so " Silent " picks the silent channel, and
    // silent wins over both result checks.
    String tone = data.get("tone");
    String normalizedTone = StringsKt.trim(tone == null ? "" : tone)
        .toString().toLowerCase(Locale.ROOT);
    String channelId;
    if (normalizedTone.equals("silent")) {
      channelId = "mindgame_silent";
    } else if ("result_live".equals(
        StringsKt.trim(data.get("type") == null ? "" : data.get("type"))
            .toString().toLowerCase(Locale.ROOT))
        || (data.get("result_text") != null
            && StringsKt.trim(data.get("result_text")).length() > 0)) {
      // Reached when type is "result_live" in any case and padding, or when result_text has
      // non-blank content.
      channelId = "mindgame_result_alerts_v2";
    } else {
      channelId = "mindgame_alerts";
    }

    // On Android 13 and later, posting without the runtime permission returns silently, after the
    // channels were already created.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    NotificationManagerCompat compat = NotificationManagerCompat.from(this);
    // This is null when the package has no launch activity; the notification then has no tap
    // action.
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch != null) {
      // CLEAR_TOP with SINGLE_TOP brings an existing activity instance forward instead of stacking
      // a new one.
      launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
    // With a non-negative clock, the millis modulo Integer.MAX_VALUE lies in 0..2147483646, so the
    // int cast never goes negative. A fresh request code keeps FLAG_UPDATE_CURRENT from rewriting
    // an earlier notification's intent.
    android.app.PendingIntent pending = launch == null ? null
        : android.app.PendingIntent.getActivity(this,
            (int) (System.currentTimeMillis() % Integer.MAX_VALUE), launch,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT
                | android.app.PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder notice = new NotificationCompat.Builder(this, channelId);
    // Small icon resource
    notice.setSmallIcon(R.mipmap.ic_launcher);
    // The title can still be empty here when only a body was found.
    notice.setContentTitle(title.isEmpty() ? "MindGame" : title);
    notice.setContentText(body);
    // BigTextStyle lets a long body expand past the single collapsed line.
    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
    style.bigText(body);
    notice.setStyle(style);
    // Priority applies before Android 8; from Android 8 on, the channel's importance governs
    // instead.
    notice.setPriority(NotificationCompat.PRIORITY_HIGH);
    notice.setAutoCancel(true);
    notice.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    notice.setCategory("msg");
    notice.setContentIntent(pending);
    // The id is time-based, so each message adds a new notification; two messages in the same
    // millisecond share an id and the later one replaces the first.
    compat.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), notice.build());
  }

  /**
   * Returns true only when a process named exactly as the package has foreground importance, so
   * processes with suffixed names do not count. A missing service or an empty process list yields
   * false, and the notification is shown.
   */
  private boolean isAppInForeground() {
    Object activityService = getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager activityManager =
        activityService instanceof ActivityManager ? (ActivityManager) activityService : null;
    if (activityManager == null) return false;
    String packageName = getPackageName();
    List<ActivityManager.RunningAppProcessInfo> processes =
        activityManager.getRunningAppProcesses();
    if (processes == null || processes.isEmpty()) return false;
    for (ActivityManager.RunningAppProcessInfo process : processes) {
      if (Intrinsics.areEqual(process.processName, packageName)
          && process.importance
              == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        return true;
      }
    }
    return false;
  }

  private Uri rawUri(String name) {
    int id = getResources().getIdentifier(name, "raw", getPackageName());
    return id == 0 ? null
        : Uri.parse("android.resource://" + getPackageName() + "/" + id);
  }
}
