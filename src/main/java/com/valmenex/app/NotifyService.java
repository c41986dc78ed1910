/*
 * Runs a foreground service that polls the server for new events and turns each one into a
 * notification. Its state lives in the "bv" preferences: base URL, token, kind and the last seen
 * event id. onStartCommand creates the channels, enters the foreground and starts a single loop
 * thread. loop passes each event to show, which either rings through ring or posts a plain
 * notification. The Reject button on a ring sends a REJ intent back to this service, and the
 * static helpers cancel request notifications by marker or by title.
 */
package com.valmenex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** Poll-service: har ~10s server se naye events puchta hai aur notification dikhata hai. */
public class NotifyService extends Service {
    /**
     * Channel for plain event notifications created in onStartCommand; BG carries the silent
     * foreground notification and RING the ringing ones.
     */
    static final String CH = "bv_msgs";
    static final String BG = "bv_bg2";
    static final String RING = "bv_ring3";
    /**
     * Set before the loop thread starts and cleared in onDestroy; volatile so the loop thread sees
     * the stop.
     */
    volatile boolean run = false;

    /**
     * Runs on every start, so channel creation repeats; creating an existing channel id is
     * harmless.
     */
    @Override public int onStartCommand(Intent intent, int f, int id) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CH, "Notifications", NotificationManager.IMPORTANCE_HIGH));
            // purani background channel hatao
            try { nm.deleteNotificationChannel("bv_bg"); } catch (Exception ig) {}
            NotificationChannel ch = new NotificationChannel(BG, "Background (can be hidden)", NotificationManager.IMPORTANCE_MIN);
            ch.setShowBadge(false); ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            ch.setSound(null, null); ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, BG) : new Notification.Builder(this);
        b.setContentTitle("Valmenex").setContentText("Ready for notifications").setSmallIcon(android.R.drawable.ic_dialog_info)
         .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false).setVisibility(Notification.VISIBILITY_SECRET).setCategory("service");
        if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_MIN);
        try {
            // startForeground can throw, for example when a foreground start is not allowed; the
            // catch then stops the service instead of leaving it in the background.
            startForeground(1, b.build());

            // App na chale to bhi Reject kaam kare — yahan se sidha server ko
            if (!getPackageName().equals("com.valmenex.admin") && intent != null && "REJ".equals(intent.getAction())) {
                // A missing nid extra defaults to 0.
                final String ch = intent.getStringExtra("chat"); final int nid = intent.getIntExtra("nid", 0);
                nm.cancel(nid);
                // The POST goes on its own thread because network calls are not allowed on the
                // main thread, where onStartCommand runs.
                new Thread(new Runnable() { public void run() { postJson("/a/reject", "{\"chat\":" + JSONObject.quote(String.valueOf(ch)) + "}"); } }).start();
            }
            // onStartCommand calls arrive on the main thread in turn, so this check keeps one loop
            // thread per service instance.
            if (!run) { run = true; new Thread(new Runnable() { public void run() { loop(); } }).start(); }
            return Service.START_STICKY;
        } catch (Exception e) {
            // foreground start na ho paye to service band
            stopSelf();
            return Service.START_NOT_STICKY;
        }
    }
    @Override public void onDestroy() { run = false; super.onDestroy(); }
    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Preferences are read again each round, so a new token, base or kind takes effect on the next
     * poll without a restart.
     */
    void loop() {
        SharedPreferences p = getSharedPreferences("bv", MODE_PRIVATE);
        while (run) {
            try {
                String base = p.getString("base", ""), tok = p.getString("tok", ""), kind = p.getString("kind", "u");
                // admin app hamesha admin endpoint par poll kare
                if (getPackageName().equals("com.valmenex.admin")) { if (!"m".equals(p.getString("kind", ""))) p.edit().putString("kind", "m").apply(); kind = "m"; }
                // After a 401 removes the token, the next round ends up here and stops the
                // service.
                if (base.length() == 0 || tok.length() == 0) { stopSelf(); return; }
                long last = p.getLong("last", 0);
                // Maps m to /adm/notify and a to /a/notify; u and any other value use /notify.
                String ep = kind.equals("m") ? "/adm/notify" : kind.equals("a") ? "/a/notify" : "/notify";
                HttpURLConnection c = (HttpURLConnection) new URL(base + ep + "?after=" + last).openConnection();
                // Only kind u sends X-Tok; m, a and any other kind send X-Atok.
                c.setConnectTimeout(10000); c.setReadTimeout(15000); c.setRequestProperty(kind.equals("u") ? "X-Tok" : "X-Atok", tok);
                if (c.getResponseCode() == 200) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder(); String ln; while ((ln = r.readLine()) != null) sb.append(ln); r.close();
                    JSONObject res = new JSONObject(sb.toString());
                    JSONArray ev = res.getJSONArray("events");
                    for (int i = 0; i < ev.length(); i++) {
                        JSONObject e = ev.getJSONObject(i);
                        // The cursor moves to the highest id seen, whatever the order in which
                        // events arrive.
                        long id = e.getLong("id"); last = Math.max(last, id);
                        // For example, id 1234567 gives 34567 + 10 = 34577; the +10 keeps clear of
                        // foreground id 1. Ids 100000 apart share a nid and replace each other.
                        try { show((int) (id % 100000) + 10, e.optString("title"), e.optString("body"), e.optString("ref"), kind); } catch (Exception ign) {}
                    }
                    // upto lets the server move the cursor past events it did not send; it is
                    // ignored if it is lower than the cursor.
                    last = Math.max(last, res.optLong("upto", last));
                    // If an exception hits before this save, the same events come back next round
                    // and reuse their nids, replacing rather than duplicating.
                    p.edit().putLong("last", last).apply();
                    // assistant: server ki pending list se chal rahi request notifications sync karo
                    if (kind.equals("a") && res.has("pending")) reconcileRequests(this, res.getJSONArray("pending"));
                } else if (c.getResponseCode() == 401) {
                    p.edit().remove("tok").apply(); // logged out
                }
                c.disconnect(); // frees the socket, also when a non-200 body was left unread
            } catch (Exception e) { /* network/parse — agla round sahi karega */ }
            // assistant ke liye 5s, baaki 10s
            boolean assistant = getSharedPreferences("bv", MODE_PRIVATE).getString("kind", "u").equals("a");
            try { Thread.sleep(assistant ? 5000 : 10000); } catch (Exception ig) {}
        }
    }

    /**
     * Only the REJ path calls this, which is why it always sends X-Atok; reading the response code
     * is what makes the request go out, and any failure is dropped.
     */
    void postJson(String ep, String body) {
        try {
            SharedPreferences p = getSharedPreferences("bv", MODE_PRIVATE);
            HttpURLConnection c = (HttpURLConnection) new URL(p.getString("base", "") + ep).openConnection();
            c.setConnectTimeout(10000); c.setReadTimeout(15000); c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json"); c.setRequestProperty("X-Atok", p.getString("tok", ""));
            OutputStream o = c.getOutputStream(); o.write(body.getBytes("UTF-8")); o.close(); c.getResponseCode();
        } catch (Exception ignored) {}
    }

    // Ghanti + Accept/Reject actions. Reject sidha service ko (REJ) jata hai.
    void ring(int nid, String title, String body, String ch, boolean pending) {
        if (getPackageName().equals("com.valmenex.admin")) {
            // admin app me ghanti nahi
            return;
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        android.net.Uri snd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // No initial delay, then three 900ms buzzes separated by 500ms pauses.
        long[] vp = new long[]{0, 900, 500, 900, 500, 900};
        if (Build.VERSION.SDK_INT >= 26) {
            // On an existing channel id, Android keeps the sound and vibration from the first
            // creation and ignores these settings.
            NotificationChannel ringCh = new NotificationChannel(RING, "Incoming request (ring)", NotificationManager.IMPORTANCE_HIGH);
            ringCh.setSound(snd, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            ringCh.enableVibration(true); ringCh.setVibrationPattern(vp);
            ringCh.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ringCh);
        }
        Intent main = new Intent(this, MainActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        main.putExtra("ring", true); main.putExtra("nid", nid);
        // har PendingIntent ka alag requestCode (open, accept, reject); negative, so none meets
        // a plain notification's request code, its nid
        int rc = -nid * 10;
        PendingIntent open = PendingIntent.getActivity(this, rc, main, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Before API 26 the builder carries the priority, sound and vibration, because there is no
        // channel.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, RING) : new Notification.Builder(this).setPriority(Notification.PRIORITY_MAX).setSound(snd).setVibrate(vp);
        // Marker — request wali ring ko pehchanta hai, chahe title ka format badal jaye
        Bundle mk = new Bundle(); mk.putString("bv_request_chat", ch); mk.putBoolean("bv_request", pending); b.addExtras(mk);
        b.setContentTitle(title).setContentText(body)
         .setSmallIcon(android.R.drawable.sym_call_incoming).setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PUBLIC)
         .setAutoCancel(true).setContentIntent(open).setFullScreenIntent(open, true).setOngoing(pending);
        // A pending request rings for up to 90s and a decision for 20s before the system removes
        // it.
        if (Build.VERSION.SDK_INT >= 26) b.setTimeoutAfter(pending ? 90000 : 20000);
        // ch comes from optString, which returns empty text rather than null for a missing ref, so
        // the length check is enough.
        if (pending && ch.length() > 0) {
            Intent act = new Intent(this, MainActivity.class);
            act.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            act.putExtra("ring", true); act.putExtra("nid", nid); act.putExtra("act", "acc"); act.putExtra("chat", ch);
            // Reject goes to this service's REJ branch in onStartCommand, which cancels the
            // notification and posts /a/reject without opening the activity.
            Intent rj = new Intent(this, NotifyService.class); rj.setAction("REJ"); rj.putExtra("chat", ch); rj.putExtra("nid", nid);
            b.addAction(android.R.drawable.ic_menu_call, "Accept", PendingIntent.getActivity(this, rc + 1, act, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            b.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Reject", PendingIntent.getService(this, rc + 2, rj, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification nobj = b.build();
        // Insistent makes the sound repeat until the notification is cancelled or times out.
        nobj.flags |= Notification.FLAG_INSISTENT; // bajti rahe jab tak accept/reject/timeout
        nm.notify(nid, nobj); // isi nid wali purani notification replace
    }

    // Request wali notification pehchano (marker ya title se)
    static boolean isRequest(android.app.Notification n) {
        // android.title is the standard title extra that setContentTitle fills.
        String t = String.valueOf(n.extras.getCharSequence("android.title", ""));
        // Decision rings set the marker to false, so they match only through their title.
        return n.extras.getBoolean("bv_request", false) || t.startsWith("Naya chat request") || t.startsWith("New chat request") || t.startsWith("New video call request");
    }

    /** Server se mili pending chat list ke hisab se request notifications clean karo.
     *  pending khaali -> sab request notifications hatao. Nahi -> sirf marker wali jo list me nahi. */
    static void reconcileRequests(Context ctx, JSONArray pending) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            // Only this app's active notifications are listed, so the foreground and plain
            // notifications pass through the isRequest filter.
            for (StatusBarNotification s : nm.getActiveNotifications()) {
                Notification n = s.getNotification();
                if (!isRequest(n)) continue;
                String chat = n.extras.getString("bv_request_chat", "");
                boolean stale = true;
                // Linear search: if the chat appears anywhere in pending, the notification stays.
                for (int i = 0; i < pending.length(); i++) if (chat.equals(pending.optString(i))) { stale = false; break; }
                if (!stale) continue;
                // bina chat marker wali sirf tab hatao jab pending khaali ho
                if (chat.length() == 0 && pending.length() != 0) continue;
                // For example, with pending ["c1"], a ring for "c2" is cancelled, while one with
                // no chat marker stays.
                nm.cancel(s.getId());
            }
        } catch (Exception ignored) {}
    }

    // Is chat ki (aur bina chat marker wali) request-notifications hata do
    static void dismissRequest(Context ctx, String chat) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            for (StatusBarNotification s : nm.getActiveNotifications()) {
                Notification n = s.getNotification();
                if (!isRequest(n)) continue;
                // A notification with no marker key is cancelled for any chat. A ring made with an
                // empty ch has the key, so it is cancelled only when chat is empty.
                if (!chat.equals(n.extras.getString("bv_request_chat", "")) && n.extras.containsKey("bv_request_chat")) continue;
                nm.cancel(s.getId());
            }
        } catch (Exception ignored) {}
    }

    /**
     * Dispatches on kind and title prefix; ref becomes the chat id on rings.
     */
    void show(int nid, String title, String body, String ref, String kind) {
        if (getPackageName().equals("com.valmenex.admin")) {
            // admin app me request wali notifications nahi dikhate
            if (title.startsWith("Naya chat request") || title.startsWith("New chat request")
             || title.startsWith("New video call request") || title.startsWith("Assistant chat:")
                || title.startsWith("Waiting list") || title.startsWith("Request cancelled")) return;
        }
        // The assistant kind rings for chat requests and the user kind for a decision on its
        // request; every other event becomes a plain notification.
        boolean chatReq = kind.equals("a") && (title.startsWith("Naya chat request") || title.startsWith("New chat request"));
        // Decision titles are matched by substring anywhere in the title, not by prefix.
        boolean userDecision = kind.equals("u") && (title.contains("accept kar li") || title.contains("reject hua") || title.contains("expire"));
        if (chatReq) ring(nid, title, body, ref, true);
        else if (userDecision) ring(nid, title, body, ref, false);
        else show(nid, title, body);
    }
    void show(int nid, String title, String body) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent main = new Intent(this, MainActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using nid as the request code gives each plain notification its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes it when the nid repeats.
        PendingIntent pi = PendingIntent.getActivity(this, nid, main, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH) : new Notification.Builder(this).setPriority(Notification.PRIORITY_HIGH);
        b.setContentTitle(title).setContentText(body).setSmallIcon(android.R.drawable.ic_dialog_email).setAutoCancel(true).setContentIntent(pi);
        nm.notify(nid, b.build());
    }
}
