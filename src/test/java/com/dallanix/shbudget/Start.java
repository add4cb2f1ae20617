/*
 * The app's start on this host: launches MainActivity under Robolectric and prints what it shows.
 * Run with: mvn -q test -Dtest=Start (left out of the plain test run).
 */
package com.dallanix.shbudget;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView w = a.findViewById(R.id.webview);
        System.out.println(a.getString(R.string.app_name) + " started");
        System.out.println("page: " + shadowOf(w).getLastLoadedUrl());
        System.out.printf("bars: #%06X%n", a.getWindow().getStatusBarColor() & 0xFFFFFF);
        for (String name : new String[] {"AndroidStore", "AndroidSound", "AndroidGuide", "AndroidBars", "AndroidNotif"})
            System.out.println("bridge " + name + ": " + (shadowOf(w).getJavascriptInterface(name) != null));
    }
}
