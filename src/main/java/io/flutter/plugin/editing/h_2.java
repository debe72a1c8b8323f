package io.flutter.plugin.editing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

/** The app's notification channel helpers: b, u and x make the channels, the others set one thing each. */
public final class h_2 {
    private h_2() {
    }

    public static void j() {
    }

    public static NotificationChannel b() {
        return new NotificationChannel("mindgame_alerts", "MindGame alerts", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel u() {
        return new NotificationChannel("mindgame_result_alerts_v2", "Result alerts", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel x() {
        return new NotificationChannel("mindgame_silent", "Silent notifications", NotificationManager.IMPORTANCE_LOW);
    }

    public static void C(NotificationChannel channel) {
        channel.setDescription("Game alerts with the bright tone");
    }

    public static void B(NotificationChannel channel) {
        channel.setDescription("Live game results");
    }

    public static void D(NotificationChannel channel) {
        channel.setDescription("Alerts without sound or vibration");
    }

    public static void z(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void A(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void y(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void k(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void v(NotificationChannel channel) {
        channel.enableVibration(false);
    }
}
