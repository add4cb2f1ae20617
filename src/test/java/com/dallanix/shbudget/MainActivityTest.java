package com.dallanix.shbudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithPageAndBridges() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.root));
        WebView w = a.findViewById(R.id.webview);
        assertEquals("file:///android_asset/index.html", shadowOf(w).getLastLoadedUrl());
        for (String name : new String[] {"AndroidStore", "AndroidSound", "AndroidGuide", "AndroidBars", "AndroidNotif"})
            assertNotNull(name, shadowOf(w).getJavascriptInterface(name));
        assertEquals(Color.parseColor("#F4F6F9"), a.getWindow().getStatusBarColor());
        assertEquals("SHBudget", a.getString(R.string.app_name));
        try (InputStream in = a.getAssets().open("index.html")) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String hook : new String[] {"__onBack", "__onAuto", "__onAppResume", "__onAppPause", "__insets",
                    "AndroidStore", "AndroidSound", "AndroidGuide", "AndroidBars", "AndroidNotif"})
                assertTrue(hook, page.contains(hook));
        }
    }
}
