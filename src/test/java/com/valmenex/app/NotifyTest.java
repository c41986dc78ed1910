/*
 * Robolectric tests of the background notification path. The bridge's session call stores the
 * login in the "bv" preferences and starts NotifyService, which polls a StubServer, turns events
 * into notifications and advances the "last" cursor. Tests seed events and tokens on the server,
 * start the service with the intent the app asked for, and then wait on the cursor or on
 * notification state, because polling runs off the test thread. Expectations split on admin(),
 * whose build polls only kind "m".
 */
package com.valmenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.valmenex.server.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
  StubServer server;
  Application app;
  SharedPreferences prefs;
  NotificationManager nm;
  MainActivity.Native bridge;
  final List<ServiceController<NotifyService>> services = new ArrayList<>();
  long newest;

  @Before public void setUp() throws Exception {
    server = new StubServer(0);
    app = RuntimeEnvironment.getApplication();
    prefs = app.getSharedPreferences("bv", Context.MODE_PRIVATE);
    nm = app.getSystemService(NotificationManager.class);
    // An activity is built only to reach its bridge object.
    MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = (MainActivity.Native) shadowOf(act.wv).getJavascriptInterface("Native");
  }
  @After public void tearDown() {
    // Destroys every service started through start() before the server stops.
    for (ServiceController<NotifyService> s : services) s.destroy();
    server.stop();
  }

  boolean admin() { return app.getPackageName().equals("com.valmenex.admin"); }
  static void until(BooleanSupplier done) throws InterruptedException {
    // Polls every 50 ms up to 100 times, about five seconds, then fails if the condition still
    // does not hold.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(done.getAsBoolean());
  }
  /** An event for every kind, so the admin app (always kind "m") sees it too. */
  void event(String kind, String title, String ref) {
    // newest ends as the id of the last event added, which the cursor must reach after a full
    // poll.
    newest = server.event(kind, title, "body", ref);
    if (!kind.equals("m")) newest = server.event("m", title, "body", ref);
  }
  /** Starts the service as Android does with the intent it was handed. */
  NotifyService start(Intent i) {
    ServiceController<NotifyService> s = Robolectric.buildService(NotifyService.class, i).create();
    services.add(s);
    // Delivers one start command with no flags and start id 1.
    s.startCommand(0, 1);
    return s.get();
  }
  /** Signs in through the bridge, starts the service it asks for and waits for one poll. */
  NotifyService signInAndPoll(String kind) throws InterruptedException {
    // The token is registered for the kind and for "m", so the admin build, which signs in as "m",
    // is accepted too.
    server.token(kind, "T"); server.token("m", "T");
    bridge.session(server.base(), "T", kind);
    NotifyService svc = start(shadowOf(app).getNextStartedService());
    until(() -> prefs.getLong("last", 0) == newest);
    return svc;
  }

  @Test public void sessionStoresTheLoginAndStartsOrStopsTheService() {
    prefs.edit().putString("tok", "old").putLong("last", 5).apply();
    // A new token resets the cursor to 0. The same token again keeps it, and an empty token stops
    // the service.
    bridge.session("http://h", "new", "a");
    assertEquals("http://h", prefs.getString("base", ""));
    assertEquals("new", prefs.getString("tok", ""));
    assertEquals(admin() ? "m" : "a", prefs.getString("kind", ""));
    assertEquals(0, prefs.getLong("last", -1));
    assertEquals(NotifyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    prefs.edit().putLong("last", 5).apply();
    bridge.session("http://h", "new", "a");
    assertEquals(5, prefs.getLong("last", -1));
    bridge.session("http://h", "", "a");
    assertEquals(NotifyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test public void eventsBecomeNotificationsAndMoveTheCursor() throws Exception {
    event("u", "Payment received", "1");
    event("u", "New chat request from Ravi", "7");
    NotifyService svc = signInAndPoll("u");
    assertEquals(1, shadowOf(svc).getLastForegroundNotificationId());
    assertEquals(NotifyService.BG, shadowOf(svc).getLastForegroundNotification().getChannelId());
    // Event notifications use 10 plus the event's order on the server: the user's events are 1st
    // and 3rd (ids 11, 13), and their "m" copies are 2nd and 4th (12, 14).
    Notification first = shadowOf(nm).getNotification(admin() ? 12 : 11);
    assertEquals("Payment received", first.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(NotifyService.CH, first.getChannelId());
    // the admin app hides request titles
    assertEquals(admin(), shadowOf(nm).getNotification(admin() ? 14 : 13) == null);
  }

  @Test public void unknownTokenIsDroppedAndTheServiceStops() throws Exception {
    prefs.edit().putString("base", server.base()).putString("tok", "stolen").apply();
    start(new Intent(app, NotifyService.class));
    // The server does not know "stolen", so the service drops the token; a later start with no
    // token stops itself.
    until(() -> !prefs.contains("tok"));
    NotifyService again = start(new Intent(app, NotifyService.class));
    until(() -> shadowOf(again).isStoppedBySelf());
  }

  @Test public void requestsRingAndStaleOnesGo() throws Exception {
    event("a", "New chat request from Ravi", "7");
    event("a", "Naya chat request: Asha", "8");
    signInAndPoll("a");
    // The admin build shows no request at all, only the foreground notice.
    if (admin()) { assertEquals(1, shadowOf(nm).size()); return; }
    Notification n = shadowOf(nm).getNotification(11);
    assertEquals(NotifyService.RING, n.getChannelId());
    assertTrue(n.fullScreenIntent != null);
    // Requests ring for 90 seconds with a full-screen intent, an Accept action carrying act "acc",
    // and a REJ service action carrying the chat.
    assertEquals(90000, n.getTimeoutAfter());
    assertEquals("Accept", n.actions[0].title);
    assertEquals("acc", shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra("act"));
    Intent reject = shadowOf(n.actions[1].actionIntent).getSavedIntent();
    assertEquals("REJ", reject.getAction());
    assertEquals("7", reject.getStringExtra("chat"));
    assertTrue(shadowOf(nm).getNotification(13) != null);
    server.close("8");
    // After the server closes request 8, a restarted service cancels its stale notification 13,
    // while 11, still open, keeps ringing.
    services.get(0).destroy();
    start(new Intent(app, NotifyService.class));
    until(() -> shadowOf(nm).getNotification(13) == null);
    assertTrue(shadowOf(nm).getNotification(11) != null);
  }

  @Test public void decisionsRingForTheUserOnly() throws Exception {
    event("u", "Ravi ne request accept kar li", "7");
    event("a", "Ravi ne request accept kar li", "7");
    signInAndPoll("u");
    Notification n = shadowOf(nm).getNotification(admin() ? 12 : 11);
    assertEquals(admin() ? NotifyService.CH : NotifyService.RING, n.getChannelId());
    if (!admin()) {
      // A decision rings without actions, is not marked bv_request and times out after 20 seconds.
      assertNull(n.actions);
      assertFalse(n.extras.getBoolean("bv_request"));
      assertEquals(20000, n.getTimeoutAfter());
    }
    // The cursor is reset so the same events are polled again as kind "a". For the agent the
    // decision is an ordinary CH alert at 13, since the "a" event is the server's 3rd.
    prefs.edit().putLong("last", 0).apply();
    services.get(0).destroy();
    signInAndPoll("a");
    assertEquals(NotifyService.CH, shadowOf(nm).getNotification(admin() ? 14 : 13).getChannelId());
  }

  @Test public void rejectCancelsTheRingAndTellsTheServer() throws Exception {
    server.token("a", "T");
    event("a", "New chat request from Ravi", "7");
    prefs.edit().putString("base", server.base()).putString("tok", "T").putString("kind", "a").apply();
    // Posted on CH directly, so the test sees REJ cancel whatever notification nid names.
    nm.notify(11, new Notification.Builder(app, NotifyService.CH).build());
    start(new Intent(app, NotifyService.class).setAction("REJ").putExtra("chat", "7").putExtra("nid", 11));
    assertEquals(admin(), shadowOf(nm).getNotification(11) != null);
    // Non-admin builds send the rejection to the server, which then has no pending request.
    if (!admin()) until(() -> server.pending().isEmpty());
  }

  @Test public void bootStartsTheServiceOnlyWhenSignedIn() {
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // Broadcasts reach the receiver only when the main looper runs.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedService());
    // A stored token is the only thing that changes between the two boots.
    prefs.edit().putString("tok", "T").apply();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(NotifyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }
}
