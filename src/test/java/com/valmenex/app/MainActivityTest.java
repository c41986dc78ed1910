package com.valmenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.io.InputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  ActivityController<MainActivity> ctl;
  MainActivity act;

  MainActivity open(Intent i) {
    ctl = Robolectric.buildActivity(MainActivity.class, i).setup();
    return act = ctl.get();
  }
  MainActivity open() { return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }
  ShadowWebView web() { return shadowOf(act.wv); }
  MainActivity.Native bridge() { return (MainActivity.Native) web().getJavascriptInterface("Native"); }
  String js() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); return web().getLastEvaluatedJavascript(); }
  boolean admin() { return act.getPackageName().equals("com.valmenex.admin"); }

  @Test public void openLoadsThePageWithTheBridge() throws Exception {
    open();
    assertEquals("file:///android_asset/index.html", web().getLastLoadedUrl());
    assertTrue(act.wv.getSettings().getJavaScriptEnabled());
    assertTrue(bridge() != null);
    try (InputStream page = act.getAssets().open("index.html")) { assertTrue(page.read() > 0); }
    assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
  }

  @Test public void translateHandsTheResultToThePage() {
    open();
    bridge().translateMessage("m1", "hello", "hi");
    assertEquals(admin() ? "window.__trResult&&window.__trResult(\"m1\",\"\",\"Translation unavailable\")"
        : "window.__trResult&&window.__trResult(\"m1\",\"[hi] hello\",\"\")", js());
    bridge().translateMessage("m2", "hello", "fr");
    assertTrue(js().contains("(\"m2\",\"\",\"Translation unavailable\")"));
    bridge().translateMessage("m3", "x".repeat(1001), "en");
    assertTrue(js().contains("(\"m3\",\"\",\"Translation unavailable\")"));
    bridge().translateMessage("y".repeat(61), "hello", "en");
    assertTrue(js().contains("\"Translation unavailable\""));
  }

  @Test public void ringIntentCancelsItsNotificationAndTellsThePage() {
    NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    nm.notify(11, new Notification.Builder(RuntimeEnvironment.getApplication(), NotifyService.RING).build());
    open(new Intent().putExtra("ring", true).putExtra("nid", 11).putExtra("act", "acc").putExtra("chat", "7"));
    String js = js();
    if (admin()) {
      assertTrue(shadowOf(nm).getNotification(11) != null);
      assertTrue(js == null);
    } else {
      assertTrue(shadowOf(act).getTurnScreenOn() && shadowOf(act).getShowWhenLocked());
      assertTrue(shadowOf(nm).getNotification(11) == null);
      assertTrue(js.contains("window.__nat(\"acc\",\"7\")"));
    }
  }

  @Test public void deepLinkHandsTheTokenToThePage() {
    open(new Intent(Intent.ACTION_VIEW, Uri.parse("valmenex://auth?tok=T42")));
    assertEquals("window.onAuth&&window.onAuth(\"T42\")", js());
  }
}
