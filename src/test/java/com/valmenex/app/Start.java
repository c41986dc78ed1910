/*
 * Prints what a single launch produced: the package, the page the WebView loaded, and the last
 * script handed to the page, or "(none)" when no script ran.
 */
package com.valmenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start (README), not a test: Robolectric hosts the app and starts MainActivity as Android
 *  does, from the launcher or, with -Dlink=valmenex:…, from a VIEW intent. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() {
    String link = System.getProperty("link", "");
    Intent i = link.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
    // Runs work posted during start-up, such as a deep link's onAuth call, before anything is
    // read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    System.out.println("package: " + a.getPackageName());
    System.out.println("page: " + shadowOf(a.wv).getLastLoadedUrl());
    String js = shadowOf(a.wv).getLastEvaluatedJavascript();
    System.out.println("javascript: " + (js == null ? "(none)" : js));
  }
}
