/*
 * Static forwarders for notification building, channel creation, foreground-service start, flagged
 * receiver registration and lock-screen display. Each returns the platform result unchanged and
 * adds no version check or handling of its own.
 */
package com.valmenex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Each method forwards to one platform call that exists only on newer Android versions. Callers
 * must check the SDK level before calling, or the call fails on older devices.
 */
public final class NewApiCalls {
    public static Notification.Builder notificationBuilder(Context context, String str) {
        // The second argument is the notification channel id; this constructor exists from API 26.
        return new Notification.Builder(context, str);
    }

    public static NotificationChannel notificationChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * Available from API 26. The started service must then call startForeground within the
     * system's time limit.
     */
    public static ComponentName startForegroundService(MainActivity mainActivity, Intent intent) {
        return mainActivity.startForegroundService(intent);
    }

    public static Intent registerReceiver(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    /**
     * Available from API 27, like setTurnScreenOn below.
     */
    public static void setShowWhenLocked(MainActivity mainActivity, boolean z) {
        mainActivity.setShowWhenLocked(z);
    }

    public static void setTurnScreenOn(MainActivity mainActivity, boolean z) {
        mainActivity.setTurnScreenOn(z);
    }
}
