/*
 * Robolectric tests that build MainActivity and check it through the WebView shadow: the page
 * loaded from assets, the five JavaScript bridges it registers, the bar colours, and how back
 * presses and the payment sink reach the page. Each test builds its own activity with setup(), so
 * every one starts from a fresh, resumed activity. The static call helper invokes a bridge method
 * by reflection, and StoreBridgeTest reuses it for the store bridge.
 */
package com.dallanix.shbudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithPageAndBridges() throws Exception {
        // setup() runs the lifecycle through resume, so the page load and bridge registration are
        // done before any assertion.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.root));
        WebView w = a.findViewById(R.id.webview);
        assertEquals("file:///android_asset/index.html", shadowOf(w).getLastLoadedUrl());
        for (String name : new String[] {"AndroidStore", "AndroidSound", "AndroidGuide", "AndroidBars", "AndroidNotif"})
            assertNotNull(name, shadowOf(w).getJavascriptInterface(name));
        // The starting status-bar colour is the light page background; the bridge test below later
        // changes it to white.
        assertEquals(Color.parseColor("#F4F6F9"), a.getWindow().getStatusBarColor());
        assertEquals("SHBudget", a.getString(R.string.app_name));
        // The asset page must mention every hook the native side evaluates and every bridge name,
        // so renaming either side alone fails here; this is a text match only, not proof the hooks
        // are defined.
        try (InputStream in = a.getAssets().open("index.html")) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String hook : new String[] {"__onBack", "__onAuto", "__onAppResume", "__onAppPause", "__insets",
                    "AndroidStore", "AndroidSound", "AndroidGuide", "AndroidBars", "AndroidNotif"})
                assertTrue(hook, page.contains(hook));
        }
    }

    /**
     * Picks the first public method whose name and argument count match, without checking
     * parameter types. Boxed arguments are unboxed by invoke for primitive parameters, and
     * primitive results come back boxed, which is why the tests compare against true and false.
     */
    static Object call(WebView w, String bridge, String name, Object... args) throws Exception {
        Object b = shadowOf(w).getJavascriptInterface(bridge);
        for (Method m : b.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(b, args);
            }
        }
        // An unmatched name or count fails the test loudly instead of returning null.
        throw new NoSuchMethodException(name);
    }

    @Test
    public void bridgesReachTheWindowTheSystemAndTheSound() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView w = a.findViewById(R.id.webview);

        // A six-digit hex colour is applied to both the status bar and the navigation bar.
        call(w, "AndroidBars", "bars", "#FFFFFF", true);
        assertEquals(Color.WHITE, a.getWindow().getStatusBarColor());
        assertEquals(Color.WHITE, a.getWindow().getNavigationBarColor());
        // After the three-digit and named forms the status bar must still be white, so neither of
        // them is applied.
        call(w, "AndroidBars", "bars", "#FFF", true);
        call(w, "AndroidBars", "bars", "red", false);
        assertEquals(Color.WHITE, a.getWindow().getStatusBarColor());

        call(w, "AndroidGuide", "openGuide");
        // getNextStartedActivity removes the intent from Robolectric's queue, so each call sees
        // the next one in order.
        Intent guide = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertEquals(Uri.parse(MainActivity.BLOG_URL), guide.getData());
        assertTrue(guide.hasCategory(Intent.CATEGORY_BROWSABLE));

        call(w, "AndroidNotif", "open");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // Reports true only once the secure setting lists this app's listener as package name,
        // slash, class name, which the next line writes.
        assertEquals(false, call(w, "AndroidNotif", "enabled"));
        Settings.Secure.putString(a.getContentResolver(), "enabled_notification_listeners",
            a.getPackageName() + "/" + PaymentNotificationListener.class.getName());
        assertEquals(true, call(w, "AndroidNotif", "enabled"));

        // Sound reports enabled on a fresh install, and setEnabled(false) is read back at once.
        assertEquals(true, call(w, "AndroidSound", "isEnabled"));
        call(w, "AndroidSound", "setEnabled", false);
        assertEquals(false, call(w, "AndroidSound", "isEnabled"));
    }

    @Test
    public void backAsksThePageAndTheSinkLivesWhileResumed() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        WebView w = a.findViewById(R.id.webview);
        // Robolectric's WebView loads nothing, so the page-finished callback is fired by hand
        // before back is pressed.
        shadowOf(w).getWebViewClient().onPageFinished(w, "file:///android_asset/index.html");

        // Back asks the page through window.__onBack() and acts on its answer. A "1" means the
        // page handled it and the task stays; a "0" moves the task to the back.
        a.onBackPressed();
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("window.__onBack()"));
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(shadowOf(a).isTaskMovedToBack());
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(shadowOf(a).isTaskMovedToBack());

        // While resumed the sink is set, and running it calls the page's __onAuto only if it
        // exists.
        PaymentNotificationListener.sink.run();
        assertEquals("window.__onAuto&&window.__onAuto();", shadowOf(w).getLastEvaluatedJavascript());
        // Pausing clears the static sink and tells the page through __onAppPause.
        c.pause();
        assertNull(PaymentNotificationListener.sink);
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("__onAppPause"));
    }
}
