/*
 * Robolectric tests for the AndroidStore bridge, called through MainActivityTest.call, with the
 * inbox seeded straight into AutoStore's preferences.
 */
package com.dallanix.shbudget;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreBridgeTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webview = activity.findViewById(R.id.webview);

    private Object call(String name, Object... args) throws Exception {
        return MainActivityTest.call(webview, "AndroidStore", name, args);
    }

    @Test
    public void inboxReturnsStoredLinesAndClearIdsRemovesJustThose() throws Exception {
        // id12 shares a prefix with id1, so clearing id1 must match whole ids only and leave
        // twelve stored.
        String one = "{\"id\":\"id1\",\"amt\":1}", two = "{\"id\":\"id2\",\"amt\":2}", twelve = "{\"id\":\"id12\",\"amt\":12}";
        // commit writes synchronously, so the bridge sees the seeded inbox at once.
        AutoStore.prefs(activity).edit().putString(AutoStore.KEY_INBOX, one + "\n" + two + "\n" + twelve).commit();
        assertEquals(one + "\n" + two + "\n" + twelve, call("inbox"));
        call("clearIds", "id1,id2");
        assertEquals(twelve, call("inbox"));
    }

    @Test
    public void saveThenLoadKeepsOnlyBraceWrappedStateWithinTheLimit() throws Exception {
        // Nothing saved yet, so load returns an empty string.
        assertEquals("", call("load"));
        // Surrounding whitespace is trimmed before storing.
        call("save", "  {\"entries\":[],\"sound\":false}  ");
        assertEquals("{\"entries\":[],\"sound\":false}", call("load"));
        // A JSON array is not brace-wrapped and the object over one mebibyte exceeds the limit, so
        // both saves are dropped and the earlier state stays.
        call("save", "[1,2]");
        call("save", "{\"x\":\"" + "a".repeat(1024 * 1024) + "\"}");
        assertEquals("{\"entries\":[],\"sound\":false}", call("load"));
    }
}
