/*
 * Static helpers that create the app's three notification channels, each with a fixed id, name and
 * importance, and then adjust one setting per call on a channel the caller passes in. The setters
 * only change that object, so they matter only when applied before the channel is handed to
 * NotificationManager; once the channel exists, the system fixes its sound, vibration and lights.
 */
package com.drabero.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The app's notification channel helpers: the new...Channel methods make the three channels, the
 * others set one thing each.
 */
public final class NotificationChannels {
    /**
     * No instances; every member is static.
     */
    private NotificationChannels() {
    }

    public static NotificationChannel newAlertsChannel() {
        return new NotificationChannel("mindgame_alerts", "MindGame alerts", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel newResultAlertsChannel() {
        return new NotificationChannel("mindgame_result_alerts_v2", "Result alerts", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel newSilentChannel() {
        return new NotificationChannel("mindgame_silent", "Silent notifications", NotificationManager.IMPORTANCE_LOW);
    }

    public static void describeAlerts(NotificationChannel channel) {
        channel.setDescription("Game alerts with the bright tone");
    }

    public static void describeResultAlerts(NotificationChannel channel) {
        channel.setDescription("Live game results");
    }

    public static void describeSilent(NotificationChannel channel) {
        channel.setDescription("Alerts without sound or vibration");
    }

    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void enableLights(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void showOnLockScreen(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void removeSound(NotificationChannel channel) {
        // A null sound and null attributes leave the channel silent, unlike the default
        // notification sound a new channel otherwise gets.
        channel.setSound(null, null);
    }

    public static void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }
}
