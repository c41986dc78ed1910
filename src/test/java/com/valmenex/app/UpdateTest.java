/*
 * Robolectric tests of the in-app update. The bridge downloads an APK from a StubServer on a
 * background thread and reports each step to the page through window.__updMsg. It writes the APK
 * into a PackageInstaller session, commits it, then relays the installer's status. The WebView is
 * swapped for one that records scripts, and update() turns them into "state message" lines that
 * tests match.
 */
package com.valmenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.valmenex.server.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  StubServer server;
  MainActivity act;
  MainActivity.Native bridge;
  final List<String> page = new ArrayList<>();
  /**
   * The APK body is 200,000 zero bytes, matched against the downloaded and total counts.
   */
  final byte[] apk = new byte[200000];

  @Before public void setUp() throws Exception {
    server = new StubServer(0);
    server.apk(apk);
    act = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = (MainActivity.Native) shadowOf(act.wv).getJavascriptInterface("Native");
    // records every script the app hands to the page
    act.wv = new WebView(act) {
      @Override public void evaluateJavascript(String js, ValueCallback<String> cb) { page.add(js); }
    };
    // Lets the update proceed past the install-permission check; one test turns it off.
    shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
  }
  @After public void tearDown() { server.stop(); }

  /** Waits for the download thread, then lets the page hear what it said. */
  void finish() throws InterruptedException {
    // Waits up to 200 × 25 ms, five seconds, for the updating flag to clear, then runs the page
    // messages posted to the main looper.
    for (int i = 0; i < 200 && act.updating.get(); i++) Thread.sleep(25);
    shadowOf(Looper.getMainLooper()).idle();
  }
  /** Runs an update to its end and returns what the page was told, one "state message" a line. */
  String update(String path, long size) throws InterruptedException {
    page.clear();
    bridge.updateAppWithSize(server.base() + path, size);
    finish();
    StringBuilder sb = new StringBuilder();
    // For example "window.__updMsg&&window.__updMsg('start','')" becomes "start " with a trailing
    // space, which the assertions include.
    for (String js : page) sb.append(js.replaceAll("^window.__updMsg&&window.__updMsg\\('(.*)','(.*)'\\)$", "$1 $2")).append('\n');
    return sb.toString();
  }

  @Test public void downloadsWithOrWithoutLengthAndCommits() throws Exception {
    for (String path : new String[]{"/apk", "/apk/chunked"}) {
      // /apk is passed size 0, so the total must come from the response; /apk/chunked is passed
      // the real size.
      String told = update(path, path.equals("/apk") ? 0 : apk.length);
      assertTrue(told, told.startsWith("start \n"));
      assertTrue(told, told.contains("progress {\"downloaded\":" + apk.length + ",\"total\":" + apk.length + ",\"percent\":100}\n"));
      assertTrue(told, told.endsWith("prep \nready \n"));
    }
    // the installer answers through the IntentSender the session was committed with
    PackageInstaller installer = act.getPackageManager().getPackageInstaller();
    PackageInstaller.Session session = installer.openSession(installer.getAllSessions().get(0).getSessionId());
    // Read from the session's shadow by reflection; the first session is the one committed above.
    IntentSender result = ReflectionHelpers.getField(Shadow.extract(session), "statusReceiver");
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    result.sendIntent(act, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirm), null, null);
    // A pending-user-action status starts the wrapped confirm intent, and a failure tells the page
    // to try again. Both take effect only once the looper idles.
    result.sendIntent(act, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE), null, null);
    page.clear();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(confirm.getAction(), shadowOf(act).getNextStartedActivity().getAction());
    assertEquals("window.__updMsg&&window.__updMsg('fail','Install failed. Please try again.')", page.get(0));
    assertEquals(1, bridge.appVersion());
    assertEquals(act.getPackageName(), bridge.pkgName());
  }

  @Test public void badDownloadsFail() throws Exception {
    // Declaring one byte more than the chunked body sends ends in the incomplete-download message.
    String told = update("/apk/chunked", apk.length + 1);
    assertTrue(told, told.endsWith("fail Update failed: Incomplete download. Please retry.. Tap Retry update.\n"));
    told = update("/missing", 0);
    // A 404 fails right after start, with no progress reported.
    assertEquals("start \nfail Update failed: Download failed (404). Tap Retry update.\n", told);
  }

  @Test public void oneDownloadAtATime() throws Exception {
    synchronized (server) {  // holds the server until both calls are made
      bridge.updateApp(server.base() + "/apk");
      bridge.updateApp(server.base() + "/apk");
    }
    finish();
    // Two back-to-back calls yield a single start, because the second arrives while the first is
    // still running.
    assertEquals(1, page.stream().filter(js -> js.contains("('start'")).count());
  }

  @Test public void withoutInstallPermissionOpensSettings() {
    shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(false);
    bridge.updateApp(server.base() + "/apk");
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(act).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:" + act.getPackageName(), settings.getDataString());
    // Without install permission, the app opens the unknown-sources settings for its own package
    // and tells the page 'perm'.
    assertEquals("window.__updMsg&&window.__updMsg('perm','')", page.get(0));
  }
}
