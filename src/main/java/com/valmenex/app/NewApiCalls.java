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
public final /* synthetic */ class BootReceiver$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Notification.Builder m(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ ComponentName m(MainActivity mainActivity, Intent intent) {
        return mainActivity.startForegroundService(intent);
    }

    public static /* synthetic */ Intent m(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ void m(MainActivity mainActivity, boolean z) {
        mainActivity.setShowWhenLocked(z);
    }

    public static /* synthetic */ void m$1(MainActivity mainActivity, boolean z) {
        mainActivity.setTurnScreenOn(z);
    }
}
