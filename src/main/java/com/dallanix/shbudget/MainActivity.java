/*
 * Hosts a single-page budget app loaded from the app's assets in a WebView and gives that page a
 * set of JavaScript bridges for stored state, sounds, bar colours, an external guide link and
 * notification-listener access. Lifecycle callbacks call optional page hooks (__onAppResume,
 * __onAppPause, __onBack, __insets, __onAuto), each guarded so a missing hook does nothing. While
 * the activity is resumed it places autoSink in the listener's static sink, so a newly stored auto
 * record prompts the page to reload its inbox. System bar and keyboard insets are kept in fields
 * and pushed to the page once it has finished loading.
 */
package com.dallanix.shbudget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MainActivity extends ComponentActivity {
    private static final String PREFS = "shbudget";
    private static final String KEY_STATE = "state.v1";
    private static final int MAX_STATE_CHARS = 1024 * 1024;
    private static final String APP_VERSION = "1.3";
    static final String BLOG_URL = "https://blog.example/shbudget-guide";

    private WebView webView;
    /**
     * Becomes true in onPageFinished; before that, insets are only recorded, not sent.
     */
    private boolean pageReady;
    /**
     * Last insets in dp, replayed to the page when loading finishes.
     */
    private int lastTop, lastBottom;

    private SoundPool soundPool;
    private int soundTap, soundOk;
    /**
     * Holds sample ids whose load finished with status 0; playTone plays only ids found here.
     * Synchronized because the load listener and the UI thread both touch it.
     */
    private final Set<Integer> soundReady = Collections.synchronizedSet(new HashSet<>());
    /**
     * Volatile because the page sets it through SoundBridge on the bridge thread while playTone
     * reads it on the UI thread.
     */
    private volatile boolean soundOn = true;
    private long lastToneAt;

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        View root = findViewById(R.id.root);
        webView = findViewById(R.id.webview);

        getWindow().setStatusBarColor(getColor(R.color.paper));
        getWindow().setNavigationBarColor(getColor(R.color.paper));
        setLightBars(true);

        // Converts pixel insets to dp by dividing by density, e.g. 63 px at density 2.625 gives
        // 24. The bottom takes the larger of the bar and keyboard insets so the page can lift
        // content above an open keyboard. Returning CONSUMED keeps child views from applying the
        // insets again.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            float d = getResources().getDisplayMetrics().density;
            int top = Math.round(bars.top / d);
            int bottom = Math.round(Math.max(bars.bottom, ime.bottom) / d);
            pushInsets(top, bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);
        webView.setOnLongClickListener(v -> true);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        s.setLoadWithOverviewMode(false);
        s.setUseWideViewPort(true);
        s.setAllowContentAccess(false);
        // File access is needed for the asset page, while setBlockNetworkLoads(true) stops the
        // page from fetching anything over the network.
        s.setAllowFileAccess(true);
        s.setGeolocationEnabled(false);
        s.setBlockNetworkLoads(true);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.addJavascriptInterface(new StoreBridge(), "AndroidStore");
        webView.addJavascriptInterface(new SoundBridge(), "AndroidSound");
        webView.addJavascriptInterface(new GuideBridge(), "AndroidGuide");
        webView.addJavascriptInterface(new BarsBridge(), "AndroidBars");
        webView.addJavascriptInterface(new NotifBridge(), "AndroidNotif");
        // Insets may arrive before the page exists, so they are replayed here along with the
        // resume hook once loading finishes.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pageReady = true;
                pushInsets(lastTop, lastBottom);
                webView.evaluateJavascript("window.__onAppResume&&window.__onAppResume();", null);
            }
        });
        webView.loadUrl("file:///android_asset/index.html");
        initSound();
    }

    private void initSound() {
        try {
            AudioAttributes a = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            // Two streams allow a tap and an acknowledgement sound to overlap.
            SoundPool p = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(a).build();
            p.setOnLoadCompleteListener((pool, sampleId, status) -> {
                if (status == 0) soundReady.add(sampleId);
            });
            soundTap = p.load(this, R.raw.tap, 1);
            soundOk = p.load(this, R.raw.ok, 1);
            soundPool = p;
        } catch (Exception | Error e) {
            soundPool = null; soundTap = soundOk = 0;
        }
    }

    /**
     * Plays only when sound is enabled, the ringer is in normal mode, at least 70 ms have passed
     * since the last tone and the chosen sample has loaded; a call 50 ms after the previous tone
     * is ignored.
     */
    private void playTone(final boolean ack) {
        if (!soundOn) return;
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
            long now = System.currentTimeMillis();
            if (now - lastToneAt < 70) return;
            lastToneAt = now;
            SoundPool p = soundPool;
            int id = ack ? soundOk : soundTap;
            if (p == null || id == 0 || !soundReady.contains(id)) return;
            p.play(id, 1f, 1f, 1, 0, 1f);
        } catch (Exception ignored) {}
    }

    private void releaseAudio() {
        // Fields are cleared before the release call so a playTone running afterwards sees a null
        // pool and returns.
        SoundPool p = soundPool; soundPool = null; soundTap = soundOk = 0; soundReady.clear();
        if (p != null) try { p.release(); } catch (Exception ignored) {}
    }

    private void pushInsets(int top, int bottom) {
        lastTop = top; lastBottom = bottom;
        if (webView == null || !pageReady) return;
        webView.evaluateJavascript(
            "window.__insets&&window.__insets(" + top + "," + bottom + ");", null);
    }

    private void setLightBars(boolean light) {
        try {
            WindowInsetsControllerCompat c =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            c.setAppearanceLightStatusBars(light);
            c.setAppearanceLightNavigationBars(light);
        } catch (Exception ignored) {}
    }

    /**
     * Tells the page that new auto records exist; run by the listener service, which keeps it only
     * while this activity is resumed.
     */
    private final Runnable autoSink = () -> {
        if (webView != null && pageReady)
            webView.evaluateJavascript("window.__onAuto&&window.__onAuto();", null);
    };

    @Override
    protected void onPause() {
        super.onPause();
        PaymentNotificationListener.sink = null;
        if (webView != null) webView.evaluateJavascript("window.__onAppPause&&window.__onAppPause();", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PaymentNotificationListener.sink = autoSink;
        if (webView != null) webView.evaluateJavascript("window.__onAppResume&&window.__onAppResume();", null);
    }

    @Override
    public void onBackPressed() {
        if (webView == null) { super.onBackPressed(); return; }
        // The page returns 1 when it handled back itself; any other value sends the task to the
        // background instead of finishing the activity.
        webView.evaluateJavascript("(window.__onBack&&window.__onBack())?1:0", value -> {
            if (!"1".equals(value)) moveTaskToBack(true);
        });
    }

    @Override
    protected void onDestroy() {
        // The sink is detached and the interfaces removed before the WebView is destroyed, so
        // later notifications or page calls cannot reach a destroyed view.
        PaymentNotificationListener.sink = null;
        releaseAudio();
        if (webView != null) {
            webView.removeJavascriptInterface("AndroidStore");
            webView.removeJavascriptInterface("AndroidSound");
            webView.removeJavascriptInterface("AndroidGuide");
            webView.removeJavascriptInterface("AndroidBars");
            webView.removeJavascriptInterface("AndroidNotif");
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private class SoundBridge {
        /**
         * Bridge methods run off the UI thread, so sound playback is posted with runOnUiThread.
         */
        @JavascriptInterface public void tap() { runOnUiThread(() -> playTone(false)); }
        @JavascriptInterface public void ok() { runOnUiThread(() -> playTone(true)); }
        @JavascriptInterface public void setEnabled(boolean on) { soundOn = on; }
        @JavascriptInterface public boolean isEnabled() { return soundOn; }
    }

    private class BarsBridge {
        @JavascriptInterface public void bars(final String colorHex, final boolean lightIcons) {
            final String c = colorHex == null ? "" : colorHex.trim();
            // Only a # followed by exactly six hex digits is accepted, e.g. "#F4F6F9"; anything
            // else, including null, leaves the bars unchanged.
            if (!c.matches("#[0-9a-fA-F]{6}")) return;
            runOnUiThread(() -> {
                try {
                    int col = Color.parseColor(c);
                    getWindow().setStatusBarColor(col);
                    getWindow().setNavigationBarColor(col);
                    setLightBars(lightIcons);
                } catch (Exception ignored) {}
            });
        }
    }

    private class GuideBridge {
        @JavascriptInterface public void openBrand() {
            runOnUiThread(() -> openExternal(BLOG_URL));
        }
        @JavascriptInterface public void openGuide() {
            runOnUiThread(() -> openExternal(BLOG_URL));
        }
        @JavascriptInterface public String blogUrl() { return BLOG_URL; }
    }

    private class NotifBridge {
        @JavascriptInterface
        public boolean enabled() {
            // Reports whether this app is among the enabled notification listeners, and false on
            // any failure.
            try {
                return NotificationManagerCompat
                    .getEnabledListenerPackages(MainActivity.this)
                    .contains(getPackageName());
            } catch (Throwable t) { return false; }
        }

        @JavascriptInterface
        public void open() {
            runOnUiThread(() -> {
                try {
                    // NEW_TASK is set on this settings intent and on the browser intent in
                    // openExternal, and a failed start shows a short toast.
                    Intent i = new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this,
                        "설정을 열 수 없습니다", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void openExternal(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, "브라우저를 열 수 없습니다",
                Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        UpdateCheck.check(this);
    }

    private class StoreBridge {
        @JavascriptInterface
        public String load() {
            String s = prefs().getString(KEY_STATE, null);
            // Stored state longer than MAX_STATE_CHARS characters, or not wrapped in braces, is
            // returned as an empty string, which the page can treat as no state.
            if (s == null || s.length() > MAX_STATE_CHARS) return "";
            s = s.trim();
            if (s.isEmpty() || s.charAt(0) != '{' || s.charAt(s.length() - 1) != '}') return "";
            return s;
        }
        @JavascriptInterface
        public void save(String json) {
            if (json == null) return;
            String s = json.trim();
            // Save uses the same checks as load, so only a trimmed, brace-wrapped string within
            // the size limit is ever stored; other input is dropped without reporting an error.
            if (s.isEmpty() || s.length() > MAX_STATE_CHARS) return;
            if (s.charAt(0) != '{' || s.charAt(s.length() - 1) != '}') return;
            prefs().edit().putString(KEY_STATE, s).commit();
        }
        @JavascriptInterface
        public String inbox() { return prefs().getString(AutoStore.KEY_INBOX, ""); }
        @JavascriptInterface
        public void clearIds(String ids) { AutoStore.clearIds(MainActivity.this, ids); }
        @JavascriptInterface
        public String version() { return APP_VERSION; }
    }
}
