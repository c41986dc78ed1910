package com.valmenex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Phone reboot ke baad: agar login pehle se hai to background notify service wapas
 *  chalu — taki open na kiye bhi request/call notifications aati rahein. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        try {
            // Start only when a login token is stored; with no token the poll loop would stop
            // itself at once anyway.
            if (ctx.getSharedPreferences("bv", Context.MODE_PRIVATE).getString("tok", "").length() == 0) return;
            Intent svc = new Intent(ctx, NotifyService.class);
            // From API 26 a background start must use startForegroundService, and the service then
            // calls startForeground.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc); else ctx.startService(svc);
        } catch (Exception ignored) {}
    }
}
