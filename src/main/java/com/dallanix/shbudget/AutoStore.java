/*
 * Turns parsed payment notifications into one-line JSON records and keeps them as a
 * newline-separated inbox in the same preferences file the activity uses, and removes records by
 * id when the web page asks. append and clearIds each read, edit and rewrite the inbox while
 * holding one static lock, so a notification arriving during a bridge call cannot overwrite the
 * other's change. append drops a repeat of the last signature within five seconds, and trim caps
 * the inbox at the newest 200 lines.
 */
package com.dallanix.shbudget;

import android.content.Context;
import android.content.SharedPreferences;

final class AutoStore {
    private AutoStore() {}
    private static final String PREFS = "shbudget";
    static final String KEY_INBOX = "auto.v1";
    private static final String KEY_SIG = "auto.sig";
    private static final String KEY_AT = "auto.at";
    private static final int MAX_LINES = 200;
    private static final long DEDUPE_MS = 5000L;
    private static final Object LOCK = new Object();

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean append(Context ctx, String pkg, PaymentParser.Result r) {
        if (r == null) return false;
        String sig = PaymentParser.signature(pkg, r);
        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            SharedPreferences p = prefs(ctx);
            // A record counts as a repeat only when its signature equals the last stored one and
            // fewer than DEDUPE_MS milliseconds have passed; a match 3000 ms later returns false,
            // a match 6000 ms later is stored. Only the single latest signature is remembered, so
            // alternating records are never suppressed.
            if (sig.equals(p.getString(KEY_SIG, "")) && (now - p.getLong(KEY_AT, 0)) < DEDUPE_MS) return false;
            // Name and category pass through esc so quotes or newlines in them cannot split or
            // break the line, because clearIds and the page both treat each line as one record.
            String line = "{\"id\":\"" + id(now, r) + "\",\"ts\":" + now
                + ",\"amt\":" + r.amount
                + ",\"kind\":\"" + r.kind() + "\""
                + ",\"name\":\"" + esc(r.name) + "\""
                + ",\"cat\":\"" + esc(r.category) + "\"}";
            String inbox = p.getString(KEY_INBOX, "");
            inbox = inbox.isEmpty() ? line : inbox + "\n" + line;
            // commit writes before the lock is released, so the next append or clearIds reads this
            // inbox and signature.
            p.edit().putString(KEY_INBOX, trim(inbox)).putString(KEY_SIG, sig).putLong(KEY_AT, now).commit();
        }
        return true;
    }

    /**
     * idList is comma-separated; blank ids are ignored, and an empty or null list returns without
     * touching storage.
     */
    static void clearIds(Context ctx, String idList) {
        if (idList == null || idList.trim().isEmpty()) return;
        String[] ids = idList.split(",");
        synchronized (LOCK) {
            SharedPreferences p = prefs(ctx);
            String inbox = p.getString(KEY_INBOX, "");
            if (inbox.isEmpty()) return;
            StringBuilder keep = new StringBuilder();
            for (String line : inbox.split("\n")) {
                if (line.trim().isEmpty()) continue;
                boolean drop = false;
                for (String id : ids) {
                    String t = id.trim();
                    // Matching the full quoted id field keeps one id from matching another that
                    // merely starts with the same text.
                    if (!t.isEmpty() && line.contains("\"id\":\"" + t + "\"")) { drop = true; break; }
                }
                if (!drop) { if (keep.length() > 0) keep.append('\n'); keep.append(line); }
            }
            p.edit().putString(KEY_INBOX, keep.toString()).commit();
        }
    }

    /**
     * Combines the millisecond timestamp with a hash of name and amount reduced below 100000,
     * giving ids such as "a" + ts + "-" + a number from 0 to 99999.
     */
    private static String id(long ts, PaymentParser.Result r) {
        return "a" + ts + "-" + Math.abs((r.name + r.amount).hashCode() % 100000);
    }

    /**
     * Keeps only the last MAX_LINES lines; with 205 lines the loop starts at index 5 and keeps
     * indexes 5 to 204.
     */
    private static String trim(String inbox) {
        String[] lines = inbox.split("\n");
        if (lines.length <= MAX_LINES) return inbox;
        StringBuilder b = new StringBuilder();
        for (int i = lines.length - MAX_LINES; i < lines.length; i++) {
            if (b.length() > 0) b.append('\n');
            b.append(lines[i]);
        }
        return b.toString();
    }

    static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.toString();
    }
}
