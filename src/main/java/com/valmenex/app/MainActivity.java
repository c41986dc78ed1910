/*
 * Hosts one WebView that loads a bundled local page and gives it a Native bridge for device
 * features: on-device Hindi/English translation, sharing and saving images, self-update through a
 * PackageInstaller session, ringing, call audio routing, screen security and the notification
 * service. Results go back to the page by evaluating JavaScript callbacks on the UI thread.
 * Request code 77 is shared by the image chooser and the camera/microphone permission flow, and
 * each result handler checks its own pending holder (fileCb or pendPerm). The update download runs
 * on its own thread guarded by updating, and its install outcome arrives at updRx, which onCreate
 * registers.
 */
package com.valmenex.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class MainActivity extends Activity {
  WebView wv;
  /**
   * Pending file-chooser callback from the WebView; it must be answered exactly once, so it is
   * completed with null when replaced and set to null after a result is delivered.
   */
  ValueCallback<Uri[]> fileCb;
  /**
   * Set when setupRing sends the user to the battery-optimisation screen, so onResume can go on to
   * fsSettings when they come back.
   */
  boolean pendFs = false;
  // singleton installs: only one update download at a time
  final java.util.concurrent.atomic.AtomicBoolean updating = new java.util.concurrent.atomic.AtomicBoolean(false);
  /**
   * The ringtone currently playing, if any; stopRing stops it and clears it, including on pause.
   */
  Ringtone ringtone;
  /**
   * The WebView permission request waiting on the runtime permission dialog; at most one is held
   * at a time.
   */
  PermissionRequest pendPerm = null;

  /**
   * Methods marked JavascriptInterface are called by the page as window.Native.<name> on a WebView
   * background thread, which is why UI and audio work is posted with runOnUiThread.
   */
  class Native {
    // translate a chat message between Hindi and English on the device; the result goes back through translationResult
    @android.webkit.JavascriptInterface public void translateMessage(String id, String text, String target) {
      // Gate: admin builds never translate, the target must be exactly "hi" or "en", the text at
      // most 1000 characters and the id at most 60; anything else falls through to "Translation
      // unavailable".
      if (!getPackageName().endsWith("admin") && ("hi".equals(target) || "en".equals(target))
          && text != null && text.length() <= 1000 && id != null && id.length() <= 60) {
        runOnUiThread(() -> {
          // The source is always the other language of the pair: target "hi" translates en to hi,
          // target "en" translates hi to en.
          Translator client = Translation.getClient(new TranslatorOptions.Builder()
              .setSourceLanguage("hi".equals(target) ? "en" : "hi")
              .setTargetLanguage("hi".equals(target) ? "hi" : "en").build());
          // The model is downloaded first (this needs a network the first time), then the text is
          // translated; every path reports through translationResult exactly once and then closes
          // the client.
          client.downloadModelIfNeeded(new DownloadConditions.Builder().build())
              .addOnSuccessListener(v -> client.translate(text)
                  .addOnSuccessListener(translated -> { translationResult(id, translated, ""); client.close(); })
                  .addOnFailureListener(e -> { translationResult(id, "", "Could not translate this message"); client.close(); }))
              .addOnFailureListener(e -> {
                translationResult(id, "", "Connect to the internet for the first language download, then try again");
                client.close();
              });
        });
        return;
      }
      // A null id is sent back as an empty string so the page's callback still gets a string.
      translationResult(id == null ? "" : id, "", "Translation unavailable");
    }
    @android.webkit.JavascriptInterface public void share(String text) {
      Intent i = new Intent(Intent.ACTION_SEND);
      i.setType("text/plain");
      i.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(Intent.createChooser(i, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
    @android.webkit.JavascriptInterface public void openUrl(String url) {
      // An unparsable URL or a missing handler app is ignored without telling the page.
      try { Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); } catch (Exception e) {}
    }
    @android.webkit.JavascriptInterface public void toast(String s) { MainActivity.this.toast(s); }
    // JS bridge: save/share a rendered image (base64 PNG)
    @android.webkit.JavascriptInterface public void saveImage(String b64, String name, boolean share) {
      try {
        // Malformed base64 throws here and ends in the "Could not save" toast below.
        byte[] bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // below Android 10 there is no RELATIVE_PATH; the gallery then makes the file in Pictures itself
        if (android.os.Build.VERSION.SDK_INT >= 29) cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Valmenex");
        // Creates a new gallery entry; the PNG bytes are then written through the Uri it returns.
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        java.io.OutputStream os = getContentResolver().openOutputStream(uri); os.write(bytes); os.close();
        // When sharing, the saved Uri goes to the chooser with a read grant so the receiving app
        // can open it; otherwise the user only sees a toast.
        if (share && uri != null) {
          Intent i = new Intent(Intent.ACTION_SEND); i.setType("image/png"); i.putExtra(Intent.EXTRA_STREAM, uri);
          i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          startActivity(Intent.createChooser(i, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else { toast("Saved to gallery"); }
      } catch (Exception e) { toast("Could not save"); }
    }
// in-app updater
    @android.webkit.JavascriptInterface public int appVersion() {
      // Returns the installed versionCode, or 0 when the lookup fails, so the page can treat 0 as
      // unknown.
      try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (Exception e) { return 0; }
    }
    // This build's package name, so the page can tell which app it is running in.
    @android.webkit.JavascriptInterface public String pkgName() { return getPackageName(); }
    /**
     * An expected size of 0 means unknown, so only Content-Length or the version endpoint can
     * supply a size.
     */
    @android.webkit.JavascriptInterface public void updateApp(String url) { updateAppWithSize(url, 0L); }
    // expectedSize is the size the caller expects for the APK (0 = unknown); it is used
    // when the server sends no usable Content-Length.
    @android.webkit.JavascriptInterface public void updateAppWithSize(final String url, final long expectedSize) {
      // From API 26 the app needs permission to install packages; without it the settings page
      // opens, the page gets "perm", and the call returns without taking the updating flag, so the
      // page must call again.
      if (android.os.Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
        runOnUiThread(() -> { try { startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); } catch (Exception e) {} });
        updJs("perm", ""); return;
      }
      // compareAndSet makes a second concurrent call return at once; the finally block always
      // clears the flag so a retry can start.
      if (!updating.compareAndSet(false, true)) return;   // already running — no loop/dup
      updJs("start", "");
      new Thread(() -> {
        android.content.pm.PackageInstaller.Session session = null;
        HttpURLConnection conn = null;
        java.io.InputStream in = null;
        java.io.OutputStream out = null;
        try {
          conn = (HttpURLConnection) new URL(url).openConnection();
          // 20 s to connect and 120 s per read; a stall raises SocketTimeoutException, which has
          // its own message below.
          conn.setConnectTimeout(20000); conn.setReadTimeout(120000);
          // Asking for an uncompressed body keeps Content-Length, when present, counting the same
          // bytes that are written into the session.
          conn.setRequestProperty("Accept-Encoding", "identity");
          int code = conn.getResponseCode();
          if (code != 200) throw new IOException("Download failed (" + code + ")");
          // Returns -1 when the server sends no length.
          long len = conn.getContentLengthLong();
          // Without a usable Content-Length, fall back to the caller-supplied size, then to
          // the size the version endpoint advertises for this app; otherwise the size stays
          // unknown and progress is reported without a percentage.
          if (len <= 0 && expectedSize > 0) len = expectedSize;
          // Last fallback: read the version JSON, capped at 64 KiB, and take size from the entry
          // for this build; any error is ignored and len stays unknown.
          if (len <= 0) {
            HttpURLConnection vc = null;
            try {
              vc = (HttpURLConnection) new URL("https://version-service.example/ver").openConnection();
              vc.setConnectTimeout(10000); vc.setReadTimeout(10000);
              try (java.io.InputStream vin = vc.getInputStream()) {
                java.io.ByteArrayOutputStream vbuf = new java.io.ByteArrayOutputStream();
                byte[] vchunk = new byte[4096];
                int vn;
                while ((vn = vin.read(vchunk)) != -1) { vbuf.write(vchunk, 0, vn); if (vbuf.size() > 65536) throw new IOException("Version response too large"); }
                // Picks the JSON key from the package name's suffix: admin, astro, or user for any
                // other build.
                String vk = getPackageName().endsWith("admin") ? "admin" : (getPackageName().endsWith("astrologer") ? "astro" : "user");
                org.json.JSONObject vj = new org.json.JSONObject(vbuf.toString("UTF-8"));
                // optLong with default 0 means a missing size leaves the length unknown.
                len = vj.getJSONObject(vk).optLong("size", 0);
              }
            } catch (Exception ignore) {} finally { if (vc != null) vc.disconnect(); }
          }
          android.content.pm.PackageInstaller pi = getPackageManager().getPackageInstaller();
          android.content.pm.PackageInstaller.SessionParams p = new android.content.pm.PackageInstaller.SessionParams(
                android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
          // the session only accepts an APK for this app's own package, so the platform's
          // update signature check against the installed app applies
          p.setAppPackageName(getPackageName());
          // Fixed once here: for example, len 5,000,000 sets the session size and opens the write
          // with that length, while an unknown size opens it with -1.
          boolean sizeKnown = len > 0;
          if (sizeKnown) p.setSize(len);
          int sid = pi.createSession(p);
          session = pi.openSession(sid);
          out = session.openWrite("app.apk", 0, sizeKnown ? len : -1);
          in = conn.getInputStream();
          // pct starts at -1 and last at 0, so the first chunk is always reported because a full
          // second has passed since time 0.
          byte[] buf = new byte[65536]; long done = 0; int pct = -1; long last = 0;
          int n;
          while ((n = in.read(buf)) != -1) {
            // skip empty reads
            if (n == 0) continue;
            out.write(buf, 0, n); done += n;
            // Example: len 10,000,000 and done 2,500,000 give 25; Math.min caps the value at 100
            // if more than len arrives, and an unknown size gives -1, so only the one-second rule
            // triggers reports.
            int np = sizeKnown ? (int) Math.min(100, done * 100 / len) : -1; long now = System.currentTimeMillis();
            // Reports when the percentage changes or at least a second has passed since the last
            // report.
            if (np != pct || now - last >= 1000) {
              updJs("progress", new org.json.JSONObject()
                .put("downloaded", done).put("total", len).put("percent", np).toString());
              pct = np; last = now;
            }
          }      // live byte progress, at most once a second unless the percentage changes
          // Nothing received, or fewer/more bytes than the known size: fail instead of installing.
          if (done == 0 || (sizeKnown && done != len)) throw new IOException("Incomplete download. Please retry.");
          updJs("prep", "");
          // flush the staged APK to storage before committing the session
          session.fsync(out); out.close(); out = null;
          in.close(); in = null;
          // An explicit package means only this app receives the result broadcast, which matches
          // updRx's filter.
          Intent resIntent = new Intent("com.valmenex.UPD_DONE").setPackage(getPackageName());
          // On API 31 and later the PendingIntent must be mutable so the installer can add its
          // status extras to the intent that updRx reads.
          int flags = PendingIntent.FLAG_UPDATE_CURRENT | (android.os.Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
          // Using the session id as the request code keeps the PendingIntent for each session
          // separate.
          PendingIntent resPi = PendingIntent.getBroadcast(MainActivity.this, sid, resIntent, flags);
          updJs("ready", "");
          // The install result arrives later and asynchronously at updRx, not here.
          session.commit(resPi.getIntentSender());
          // committed: close the session without abandoning it
          try { session.close(); } catch (Exception e) {}
          // Set to null so the finally block does not abandon a session that was committed.
          session = null;
        } catch (SocketTimeoutException ste) {
          // the connection or the download stalled
          updJs("fail", "Download stalled. Check your connection and tap Retry update.");
        } catch (Exception e) {
          // The exception's message is passed into the page's failure text.
          updJs("fail", "Update failed: " + e.getMessage() + ". Tap Retry update.");
        } finally {
          try { if (out != null) out.close(); } catch (Exception e) {}
          try { if (in != null) in.close(); } catch (Exception e) {}
          // A session still held here failed before commit; abandoning it discards the staged
          // data.
          if (session != null) { try { session.abandon(); } catch (Exception e) {} try { session.close(); } catch (Exception e) {} }
          if (conn != null) conn.disconnect();
          updating.set(false);
        }
      }).start();
    }
    @android.webkit.JavascriptInterface public void ring(boolean on) {
      runOnUiThread(new Runnable() { public void run() {
        // Any earlier ringtone is stopped first so repeated calls never stack; ring(false) only
        // stops.
        stopRing();
        if (!on) return;
        // Other notifications are cleared before the ringtone starts.
        clearAlerts();
        try {
          ringtone = RingtoneManager.getRingtone(MainActivity.this,
              RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
          // Looping exists only from API 28; on older devices the ringtone plays once.
          if (android.os.Build.VERSION.SDK_INT >= 28) ringtone.setLooping(true);
          ringtone.play();
        } catch (Exception e) {}
      }});
    }
    // stop ringing and let the notification service dismiss the request
    @android.webkit.JavascriptInterface public void dismissRequest(String id) {
      // Both steps run on the UI thread; the id is passed through unchanged.
      runOnUiThread(() -> { stopRing(); NotifyService.dismissRequest(MainActivity.this, id); });
    }

    // consultation audio mode
    @android.webkit.JavascriptInterface public void callMode(boolean start) {
      runOnUiThread(new Runnable() { public void run() { try {
        android.media.AudioManager am = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
        // Start of a call: communication mode, earpiece routing through route(false), and the
        // screen kept on.
        if (start) { am.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION); route(false); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
        else {
          // End of a call: the routing is undone step by step, each step guarded on its own so one
          // failure does not skip the rest.
          if (android.os.Build.VERSION.SDK_INT >= 31) { try { am.clearCommunicationDevice(); } catch (Exception e) {} }
          try { am.setSpeakerphoneOn(false); } catch (Exception e) {}
          am.setMode(android.media.AudioManager.MODE_NORMAL); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      } catch (Exception e) {} }});
    }
    // single source of truth for routing audio to speaker vs phone (in-call)
    void route(boolean spk) {
      try {
        android.media.AudioManager am = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
        // route sets communication mode itself, so speaker() works even if callMode(true) was
        // never called.
        am.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
        if (android.os.Build.VERSION.SDK_INT >= 31) {
          try {
            int want = spk ? android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                           : android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            android.media.AudioDeviceInfo dev = null;
            // On API 31 and later the first available device of the wanted type is chosen; if
            // there is none, or the lookup throws, it falls back to setSpeakerphoneOn.
            for (android.media.AudioDeviceInfo d : am.getAvailableCommunicationDevices()) if (d.getType() == want) { dev = d; break; }
            if (dev != null) am.setCommunicationDevice(dev); else am.setSpeakerphoneOn(spk);
          } catch (Exception e) { am.setSpeakerphoneOn(spk); }
        } else { am.setSpeakerphoneOn(spk); }
        // keep in-call volume audible; phone-ear a little lower than speaker
        int max = am.getStreamMaxVolume(android.media.AudioManager.STREAM_VOICE_CALL);
        // Example: max 7 gives 7 on speaker and round(4.2) = 4 on the earpiece; Math.max keeps at
        // least 1 even when max is 1 or 0.
        int vol = spk ? max : Math.max(1, (int) Math.round(max * 0.60));
        // Flags 0 changes the volume without showing the system volume panel.
        am.setStreamVolume(android.media.AudioManager.STREAM_VOICE_CALL, vol, 0);
      } catch (Exception e) {}
    }

    // block screenshots/recording of the consultation session
    @android.webkit.JavascriptInterface public void secure(boolean on) {
      runOnUiThread(new Runnable() { public void run() { try {
        // FLAG_SECURE blocks screenshots and screen recording of this window while it is set.
        if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
      } catch (Exception e) {} }});
    }
    // speaker toggle during consultation
    @android.webkit.JavascriptInterface public void speaker(boolean on) {
      runOnUiThread(new Runnable() { public void run() { route(on); }});
    }

    // fullscreen-call setup (battery optimisation exemption, then full-screen intent)
    @android.webkit.JavascriptInterface public void setupRing() {
      runOnUiThread(new Runnable() { public void run() {
        try {
          android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
          // If the app is not yet exempt, the request screen opens and fsSettings is deferred to
          // onResume through pendFs; if the check throws, it goes straight to fsSettings.
          if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
            pendFs = true;
            startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()))); return;
          }
        } catch (Exception e) {}
        fsSettings();
      }});
    }
    // WebView -> native: store the session and start or stop the background notification service
    @android.webkit.JavascriptInterface public void session(String base, String token, String kind) {
        SharedPreferences prefs = getSharedPreferences("bv", MODE_PRIVATE);
        // Stores everything in the "bv" prefs; kind is forced to "m" for the admin package
        // whatever the page sends.
        SharedPreferences.Editor editor = prefs.edit()
          .putString("base", base).putString("tok", token)
          .putString("kind", getPackageName().equals("com.valmenex.admin") ? "m" : kind);
        // a different token starts over from the beginning
        if (!token.equals(prefs.getString("tok", ""))) editor.putLong("last", 0L);
        editor.apply();
        // A non-empty token starts the notification service and an empty one stops it.
        if (token.length() > 0) startSvc(); else stopService(new Intent(MainActivity.this, NotifyService.class));
    }
  }

  void toast(final String m) {
    // Posted to the UI thread so bridge-thread callers can show toasts.
    runOnUiThread(new Runnable() { public void run() { android.widget.Toast.makeText(MainActivity.this, m, android.widget.Toast.LENGTH_SHORT).show(); } });
  }
  
// deliver a translation result (or an error message) back to index.html
  private void translationResult(final String cid, final String text, final String error) {
    runOnUiThread(() -> {
      // JSONObject.quote turns each value into a valid JS string literal; the page callback runs
      // only if it is defined.
      if (wv != null) wv.evaluateJavascript("window.__trResult&&window.__trResult(" + org.json.JSONObject.quote(cid) + "," + org.json.JSONObject.quote(text) + "," + org.json.JSONObject.quote(error) + ")", null);
    });
  }
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); handle(i); }
    @Override public void onBackPressed() {
        // If the page has no goBack, the expression yields 'x'; a null result or one containing
        // "x" sends the task to the background instead of finishing the activity.
        wv.evaluateJavascript("window.goBack?window.goBack():'x'", new ValueCallback<String>() {
            @Override public void onReceiveValue(String v) { if (v == null || v.contains("x")) moveTaskToBack(true); }
        });
    }
    @Override protected void onActivityResult(int req, int res, Intent data) {
      // Code 77 here is the image chooser; only a single picked Uri is returned, and a cancel
      // sends null, which still completes the callback.
      if (req == 77 && fileCb != null) {
        Uri[] r = (res == RESULT_OK && data != null && data.getData() != null) ? new Uri[]{data.getData()} : null;
        fileCb.onReceiveValue(r); fileCb = null; return;
      }
      super.onActivityResult(req, res, data);
    }

    /**
     * Leaving the screen stops any ringing and writes cookies to storage.
     */
    @Override protected void onPause() { super.onPause(); stopRing(); CookieManager.getInstance().flush(); }
    /**
     * unregisterReceiver throws if registration failed in onCreate, so that error is ignored.
     */
    @Override protected void onDestroy() { try { unregisterReceiver(updRx); } catch (Exception ignore) {} super.onDestroy(); }
    /**
     * From API 26 the service must be started as a foreground service.
     */
    void startSvc() { try { Intent i = new Intent(this, NotifyService.class); if (android.os.Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i); } catch (Exception e) {} }
    void stopRing() { try { if (ringtone != null) { ringtone.stop(); ringtone = null; } } catch (Exception e) {} }
    // A ring intent (never acted on in the admin app) wakes the screen, cancels its
    // notification and hands its action to the page; a valmenex: link with a
    // token hands that token to the page.
    void handle(Intent i) {
      if (i == null) return;
      // The ring extras are ignored in the admin package.
      if (!getPackageName().equals("com.valmenex.admin") && i.getBooleanExtra("ring", false)) {
        // wake onto the screen + clear the ringing alert (cancelled via nid)
        if (android.os.Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // nid defaults to 0 when the intent has none.
        try { NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); nm.cancel(i.getIntExtra("nid", 0)); } catch (Exception e) {}
        final String act = i.getStringExtra("act"), chat = i.getStringExtra("chat");
        if (act != null && chat != null) {
          // After 800 ms the script tries up to 30 more times at 500 ms intervals (about 15 s)
          // until window.__nat exists, covering a page that is still loading on a cold start.
          final String js = "(function f(n){if(window.__nat)window.__nat(" + org.json.JSONObject.quote(act) + "," + org.json.JSONObject.quote(chat) + ");else if(n>0)setTimeout(f,500,n-1)})(30)";
          wv.postDelayed(new Runnable() { public void run() { wv.evaluateJavascript(js, null); } }, 800);
        }
      }
      final Uri d = i.getData();
      if (d == null) return;
      if ("valmenex".equals(d.getScheme()) && d.getQueryParameter("tok") != null) {
        // hand the deep-link token to the page's onAuth()
        final String js = "window.onAuth&&window.onAuth(" + org.json.JSONObject.quote(d.getQueryParameter("tok")) + ")";
        // The token is delivered once after 400 ms, with no retry if onAuth is not defined yet.
        wv.postDelayed(new Runnable() { public void run() { wv.evaluateJavascript(js, null); } }, 400);
      }
    }
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        getWindow().setStatusBarColor(android.graphics.Color.parseColor("#1f2c34"));
        // Request code 1 is ignored by onRequestPermissionsResult, which only acts on 77.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        else if (Build.VERSION.SDK_INT < 29) requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);   // saveImage's gallery file
        wv = new WebView(this);
        wv.setBackgroundColor(Color.parseColor("#0b141a"));
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);
        // Everything inside Native becomes callable by any script running in this WebView.
        wv.addJavascriptInterface(new Native(), "Native");
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Map the page's camera/microphone requests to the matching runtime
                // permissions, asking the user for any that are not granted yet.
                runOnUiThread(new Runnable() { public void run() {
                    java.util.List<String> needed = new java.util.ArrayList<>();
                    for (String res : request.getResources()) {
                        String perm = null;
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) perm = android.Manifest.permission.CAMERA;
                        else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) perm = android.Manifest.permission.RECORD_AUDIO;
                        // Any resource other than camera or microphone denies the whole request.
                        if (perm == null) { request.deny(); return; }   // some other protected resource this app does not grant
                        // Only permissions not yet granted are collected, each one once.
                        if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED && !needed.contains(perm)) needed.add(perm);
                    }
                    if (needed.isEmpty()) {
                        request.grant(request.getResources());
                        return;
                    }
                    // A previous, still-unanswered request gets denied rather than leaked.
                    if (pendPerm != null) pendPerm.deny();
                    pendPerm = request;
                    // Code 77 here belongs to the permission flow; the activity result for the
                    // chooser arrives through a different callback.
                    requestPermissions(needed.toArray(new String[0]), 77);
                }});
            }
            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Forgets a cancelled request so a later permission result cannot grant it.
                if (MainActivity.this.pendPerm == request) MainActivity.this.pendPerm = null;
            }
            @Override
            public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> cb, FileChooserParams p) {
              // A chooser still open is completed with null before the new callback replaces it.
              if (fileCb != null) fileCb.onReceiveValue(null);
              fileCb = cb;
              Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("image/*");
              // Returning false when no chooser can start tells the WebView the request was not
              // handled.
              try { startActivityForResult(Intent.createChooser(i, "Photo"), 77); return true; } catch (Exception e) { fileCb = null; return false; }
            }
        });
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                String url = r.getUrl().toString();
                // local pages stay in the app; anything else opens externally
                if (url.startsWith("file:")) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) {}
                return true;
            }
        });
        // receives the result of the committed install session (see updRx)
        try {
            IntentFilter f = new IntentFilter("com.valmenex.UPD_DONE");
            // From API 33 the receiver must declare its export state; it is registered as not
            // exported.
            if (Build.VERSION.SDK_INT >= 33)
                registerReceiver(updRx, f, android.content.Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(updRx, f);
        } catch (Exception ignore) {}
        setContentView(wv);
        // The launch intent is handled after loading starts, and its scripts are delayed so the
        // page can define its hooks first.
        wv.loadUrl("file:///android_asset/index.html");
        handle(getIntent());
    }
    // grant the pending WebView request only if every resource's permission is now held
    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
      super.onRequestPermissionsResult(req, perms, results);
      if (req != 77) return;
      PermissionRequest request = pendPerm;
      if (request == null) return;
      pendPerm = null;
      boolean all = true;
      for (String res : request.getResources()) {
        String perm = null;
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) perm = android.Manifest.permission.CAMERA;
        else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) perm = android.Manifest.permission.RECORD_AUDIO;
        // Each permission is checked again instead of reading the results array, so any missing
        // one, or an unmapped resource, denies.
        if (perm == null || checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) all = false;
      }
      if (all) request.grant(request.getResources()); else request.deny();
    }
    // Install session result: starts the system confirmation screen when user action is
    // needed, and reports any failure to the page.
    BroadcastReceiver updRx = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            try {
                // A missing status reads as -1 and is reported as a failure.
                int s = intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, -1);
                // When the user must confirm, the installer's own screen is started in a new task.
                if (s == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent ui = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (ui != null) { ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(ui); }
                } else if (s != android.content.pm.PackageInstaller.STATUS_SUCCESS) {
                    updJs("fail", "Install failed. Please try again.");
                }
            } catch (Exception e) {}
        }
    };

    void updJs(final String st, final String msg) {
        // Quotes and newlines in msg become spaces because it sits inside a single-quoted JS
        // literal; st is inserted as is.
        runOnUiThread(new Runnable(){ public void run(){ try{ wv.evaluateJavascript("window.__updMsg&&window.__updMsg('"+st+"','"+msg.replace("'"," ").replace("\n"," ")+"')",null);}catch(Exception e){} }});
    }

@Override protected void onResume() {
      super.onResume();
      // continue the full-screen-call setup after returning from the battery settings
      if (pendFs) { pendFs = false; fsSettings(); }
    }
    void fsSettings() {
      try {
        // From API 34 full-screen intents need a separate user grant, so its settings page opens
        // only when that grant is missing.
        if (android.os.Build.VERSION.SDK_INT >= 34) {
          android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
          if (!nm.canUseFullScreenIntent())
            startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + getPackageName())));
        }
      } catch (Exception e) {}
    }
    // cancel every shown notification except the one with id 1
    void clearAlerts() {
      try {
        android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification s : nm.getActiveNotifications())
          if (s.getId() != 1) nm.cancel(s.getId());
      } catch (Exception e) {}
    }
}
