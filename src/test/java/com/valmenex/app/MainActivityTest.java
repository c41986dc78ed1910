/*
 * Robolectric tests that drive MainActivity as Android would: first through launch, ring and
 * deep-link intents, then through the bridge object registered as "Native" and the WebView's
 * clients. They check the scripts handed to the page, started intents, toasts, notifications,
 * audio and window flags. Each test calls open() first, which sets the ctl and act fields that
 * every helper reads. Several expectations split on admin(), because the build under the admin
 * package refuses translation and ignores ring intents.
 */
package com.valmenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  ActivityController<MainActivity> ctl;
  MainActivity act;

  /**
   * Runs the activity through setup (create, start, resume) and keeps the controller, so tests can
   * later pause or resume it.
   */
  MainActivity open(Intent i) {
    ctl = Robolectric.buildActivity(MainActivity.class, i).setup();
    return act = ctl.get();
  }
  MainActivity open() { return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }
  /**
   * Reads the act field, so web() and bridge() work only after open() has run.
   */
  ShadowWebView web() { return shadowOf(act.wv); }
  MainActivity.Native bridge() { return (MainActivity.Native) web().getJavascriptInterface("Native"); }
  /**
   * Advances the main looper by a second so posted work such as scripts and toasts runs. It
   * returns only the most recent script, or null when none was evaluated.
   */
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
    // Translation returns the text tagged with its target, so "hi" gives "[hi] hello". The admin
    // build answers with the failure message instead.
    bridge().translateMessage("m1", "hello", "hi");
    assertEquals(admin() ? "window.__trResult&&window.__trResult(\"m1\",\"\",\"Translation unavailable\")"
        : "window.__trResult&&window.__trResult(\"m1\",\"[hi] hello\",\"\")", js());
    // A "fr" target fails even outside the admin build, so only some targets are accepted.
    bridge().translateMessage("m2", "hello", "fr");
    assertTrue(js().contains("(\"m2\",\"\",\"Translation unavailable\")"));
    // 1001 characters of text are refused.
    bridge().translateMessage("m3", "x".repeat(1001), "en");
    assertTrue(js().contains("(\"m3\",\"\",\"Translation unavailable\")"));
    // A 61-character id is refused; only the message is checked, not how the id is echoed.
    bridge().translateMessage("y".repeat(61), "hello", "en");
    assertTrue(js().contains("\"Translation unavailable\""));
  }

  @Test public void ringIntentCancelsItsNotificationAndTellsThePage() {
    NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    // Posted through the application before the activity exists, so its absence later shows that
    // the activity acted on the nid extra.
    nm.notify(11, new Notification.Builder(RuntimeEnvironment.getApplication(), NotifyService.RING).build());
    open(new Intent().putExtra("ring", true).putExtra("nid", 11).putExtra("act", "acc").putExtra("chat", "7"));
    String js = js();
    // The admin build ignores the ring extras: the notification stays and no script reaches the
    // page.
    if (admin()) {
      assertTrue(shadowOf(nm).getNotification(11) != null);
      assertTrue(js == null);
    } else {
      // Otherwise the window is set to wake and show over the lock screen, the notification named
      // by nid is cancelled, and the act and chat extras go to window.__nat.
      assertTrue(shadowOf(act).getTurnScreenOn() && shadowOf(act).getShowWhenLocked());
      assertTrue(shadowOf(nm).getNotification(11) == null);
      assertTrue(js.contains("window.__nat(\"acc\",\"7\")"));
    }
  }

  @Test public void deepLinkHandsTheTokenToThePage() {
    open(new Intent(Intent.ACTION_VIEW, Uri.parse("valmenex://auth?tok=T42")));
    assertEquals("window.onAuth&&window.onAuth(\"T42\")", js());
  }

  /** A device with its ringer up and a default ringtone that plays. */
  void ringerOn() {
    // Sets the ring stream to 5. The shadow player cannot play a source it has no media info for,
    // so the default ringtone URI is registered with 1000 ms duration and no preparation delay.
    act.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString()), new ShadowMediaPlayer.MediaInfo(1000, 0));
  }
  /**
   * Each call takes the next started activity off the shadow's queue, so consecutive calls see
   * successive intents.
   */
  Intent started() { return shadowOf(act).getNextStartedActivity(); }
  /**
   * Asserts the intent is a chooser and unwraps the intent it offers.
   */
  Intent chosen() { Intent c = started(); assertEquals(Intent.ACTION_CHOOSER, c.getAction()); return c.getParcelableExtra(Intent.EXTRA_INTENT); }

  @Test public void shareOpenLinksAndToast() {
    open();
    bridge().share("hello");
    assertEquals("hello", chosen().getStringExtra(Intent.EXTRA_TEXT));
    bridge().openUrl("https://example.org/a");
    assertEquals("https://example.org/a", started().getDataString());
    bridge().toast("hi");
    // The toast is posted rather than shown inline, so it appears only after js() runs the looper.
    js();
    assertEquals("hi", ShadowToast.getTextOfLatestToast());
    WebViewClient client = web().getWebViewClient();
    // Asset URLs stay in the WebView (false). Other URLs are taken over and opened with a VIEW
    // intent, as the next assertion checks.
    assertFalse(client.shouldOverrideUrlLoading(act.wv, request("file:///android_asset/x.html")));
    assertTrue(client.shouldOverrideUrlLoading(act.wv, request("https://example.org/b")));
    assertEquals(Intent.ACTION_VIEW, started().getAction());
  }
  /**
   * A minimal main-frame GET request with no headers, built to call shouldOverrideUrlLoading
   * directly.
   */
  static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  @Test public void saveImageSavesSharesOrSaysItCouldNot() {
    open();
    // Four bytes are enough, since the test checks the MediaStore insert, the share and the toast,
    // not the image.
    String png = Base64.encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Base64.DEFAULT);
    bridge().saveImage(png, "card.png", false);
    js();
    assertEquals("Saved to gallery", ShadowToast.getTextOfLatestToast());
    // Each saveImage call records one insert: index 0 is this save, 1 the next share and 2 the
    // share made below at SDK 28.
    ContentValues cv = shadowOf(act.getContentResolver()).getInsertStatements().get(0).getContentValues();
    assertEquals("card.png", cv.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    assertEquals("Pictures/Valmenex", cv.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    bridge().saveImage(png, "card.png", true);
    Intent send = chosen();
    assertEquals("image/png", send.getType());
    assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    int sdk = Build.VERSION.SDK_INT;
    // Restored right after the call so the rest of this test runs at the configured level. Below
    // Android 10 the insert carries no RELATIVE_PATH.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);   // below Android 10
    bridge().saveImage(png, "card.png", true);
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    assertTrue(chosen().getParcelableExtra(Intent.EXTRA_STREAM) != null);
    cv = shadowOf(act.getContentResolver()).getInsertStatements().get(2).getContentValues();
    assertFalse(cv.containsKey(MediaStore.Images.Media.RELATIVE_PATH));
    // A one-character payload cannot form a base64 group, so the save fails and the failure toast
    // shows.
    bridge().saveImage("Q", "card.png", false);
    js();
    assertEquals("Could not save", ShadowToast.getTextOfLatestToast());
  }

  @Test public void ringClearsOtherAlertsAndDismissRemovesThatRequest() {
    open();
    NotificationManager nm = act.getSystemService(NotificationManager.class);
    // Id 1 on the BG channel matches the service's foreground notice, which ringing must leave; 11
    // on CH is an ordinary alert that ringing clears.
    nm.notify(1, new Notification.Builder(act, NotifyService.BG).build());
    nm.notify(11, new Notification.Builder(act, NotifyService.CH).build());
    ringerOn();
    bridge().ring(true);
    assertTrue(shadowOf(nm).getNotification(1) != null && shadowOf(nm).getNotification(11) == null);
    // Playback starts on the main looper, so the ringtone is checked only after js() idles it.
    js();
    assertTrue(act.ringtone.isLooping());
    assertTrue(act.ringtone.isPlaying());
    bridge().ring(false);
    assertTrue(act.ringtone == null);
    bridge().ring(true);
    for (String chat : new String[]{"7", "8"}) {
      Bundle mk = new Bundle(); mk.putString("bv_request_chat", chat); mk.putBoolean("bv_request", true);
      // Ids are 20 plus the chat's first character code: '7' is 55, giving 75, and '8' gives 76.
      // Both carry the extras that mark them as requests for a chat.
      nm.notify(20 + chat.charAt(0), new Notification.Builder(act, NotifyService.RING).addExtras(mk).build());
    }
    // Dismissing chat 7 stops the ring and cancels only the request marked with that chat.
    bridge().dismissRequest("7");
    assertTrue(act.ringtone == null);
    assertTrue(shadowOf(nm).getNotification(20 + '7') == null && shadowOf(nm).getNotification(20 + '8') != null);
  }

  @Test public void callModeRoutesAudioAndKeepsTheScreenOn() {
    open();
    AudioManager am = act.getSystemService(AudioManager.class);
    // callMode(true) sets the voice-call volume to 60% of max, rounded: a max of 7 gives 4.2, so
    // 4. The speaker then raises it to max.
    int max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
    bridge().callMode(true);
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
    assertFalse(am.isSpeakerphoneOn());
    assertEquals(Math.round(max * 0.6), am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    // A built-in speaker is made available so speaker(true) can select it as the communication
    // device.
    AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
    shadowOf(am).addAvailableCommunicationDevice(speaker, false);
    bridge().speaker(true);
    assertEquals(speaker, am.getCommunicationDevice());
    assertEquals(max, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    bridge().callMode(false);
    assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    assertEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Test public void secureSetsAndClearsFlagSecure() {
    open();
    bridge().secure(true);
    assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    bridge().secure(false);
    assertEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
  }

  @Test public void setupRingAsksForTheBatteryExemptionFirst() {
    open();
    bridge().setupRing();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started().getAction());
    // The next step runs on resume: back from settings, the activity opens the full-screen-intent
    // screen even though no exemption was granted.
    ctl.pause().resume();
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, started().getAction());
    // Once exempt, setupRing goes straight to the full-screen-intent screen.
    shadowOf(act.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(act.getPackageName(), true);
    bridge().setupRing();
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, started().getAction());
  }

  /**
   * A test PermissionRequest from the app's own page; answer stays null until the app grants or
   * denies it.
   */
  static class Request extends PermissionRequest {
    final String[] resources; String answer;
    Request(String... resources) { this.resources = resources; }
    public Uri getOrigin() { return Uri.parse("file:///android_asset/index.html"); }
    public String[] getResources() { return resources; }
    public void grant(String[] r) { answer = "granted"; }
    public void deny() { answer = "denied"; }
  }

  /** The system's answer to the last permission request, as Android hands it to the activity. */
  void answer(int... results) {
    ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
    // Replays the result through the activity-result path under the "@android:requestPermissions:"
    // key, which Activity routes to onRequestPermissionsResult. The results line up with the
    // requested names.
    shadowOf(act).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
        new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  @Test public void cameraAndMicrophoneAreGrantedWhenHeldOrAllowed() {
    open();
    // Answers the POST_NOTIFICATIONS request made on open, so the next request seen is the app's
    // own.
    answer(PackageManager.PERMISSION_GRANTED);
    WebChromeClient chrome = web().getWebChromeClient();
    Request other = new Request(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
    // Resources other than camera and microphone are denied at once.
    chrome.onPermissionRequest(other);
    assertEquals("denied", other.answer);
    Request both = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(both);
    // Without either permission the page request stays open while the app asks Android for CAMERA
    // and RECORD_AUDIO.
    assertTrue(both.answer == null);
    assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
        Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions));
    // The answer alone does not change what permission checks report, so the shadow's grants are
    // set to match before each answer.
    shadowOf(act.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    // Camera granted and microphone denied: a partial grant denies the page request.
    answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
    assertEquals("denied", both.answer);
    Request again = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(again);
    shadowOf(act.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    answer(PackageManager.PERMISSION_GRANTED);
    assertEquals("granted", again.answer);
    Request held = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    // With both permissions held, the request is granted without asking.
    chrome.onPermissionRequest(held);
    assertEquals("granted", held.answer);
  }

  @Test public void photoPickHandsThePickedUriBack() {
    open();
    // An array so the lambda can store the callback's value.
    Uri[][] got = new Uri[1][];
    assertTrue(web().getWebChromeClient().onShowFileChooser(act.wv, r -> got[0] = r, null));
    ShadowActivity.IntentForResult chooser = shadowOf(act).getNextStartedActivityForResult();
    // The picker is a chooser started for result with code 77, wrapping a GET_CONTENT for images.
    assertEquals(77, chooser.requestCode);
    Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    assertEquals("image/*", pick.getType());
    Uri photo = Uri.parse("content://media/external/images/media/5");
    shadowOf(act).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
    assertEquals(photo, got[0][0]);
    web().getWebChromeClient().onShowFileChooser(act.wv, r -> got[0] = r, null);
    // A cancel hands the callback null, not an empty array.
    shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertTrue(got[0] == null);
  }

  @Test public void backAsksThePageAndPauseStopsTheRing() {
    open();
    act.onBackPressed();
    // Back asks the page through goBack and falls back to 'x' when the page has none.
    assertEquals("window.goBack?window.goBack():'x'", web().getLastEvaluatedJavascript());
    // The callback gets the JSON-encoded result: "chat" keeps the task in front, while 'x' sends
    // it to the back.
    web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"chat\"");
    assertFalse(shadowOf(act).isTaskMovedToBack());
    web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"x\"");
    assertTrue(shadowOf(act).isTaskMovedToBack());
    ringerOn();
    bridge().ring(true);
    ctl.pause();
    assertTrue(act.ringtone == null);
  }
}
