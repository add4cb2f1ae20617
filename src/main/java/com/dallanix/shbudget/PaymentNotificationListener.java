/*
 * Listens for posted notifications, builds a title and body from their extras, and passes them to
 * PaymentParser; a recognized payment is stored through AutoStore.append. When a record is
 * actually added, it runs the activity-supplied sink so an open page refreshes its inbox. Any
 * exception in this path is swallowed so one malformed notification cannot stop the service.
 */
package com.dallanix.shbudget;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class PaymentNotificationListener extends NotificationListenerService {
    /**
     * Set by MainActivity in onResume and cleared in onPause and onDestroy; volatile because it is
     * written on the UI thread and read here. A null sink means the new record just waits in
     * storage.
     */
    static volatile Runnable sink;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            if (sbn == null || sbn.getNotification() == null) return;
            String pkg = sbn.getPackageName();
            Bundle ex = sbn.getNotification().extras;
            if (ex == null) return;
            String title = str(ex.getCharSequence(Notification.EXTRA_TITLE));
            String text = str(ex.getCharSequence(Notification.EXTRA_TEXT));
            String big = str(ex.getCharSequence(Notification.EXTRA_BIG_TEXT));
            String sub = str(ex.getCharSequence(Notification.EXTRA_SUB_TEXT));
            // prefer the expanded text when only it carries the amount
            String body = text.isEmpty() ? big :
                (!big.isEmpty() && !big.equals(text) && text.indexOf('원') < 0 && big.indexOf('원') >= 0 ? big : text);
            // Sub text is prefixed so the parser sees it together with the body.
            if (!sub.isEmpty()) body = sub + " " + body;
            PaymentParser.Result r = PaymentParser.parse(pkg, title, body);
            if (r == null) return;
            // append returns false for a duplicate, so the page is not prompted to refresh for a
            // record it already has.
            if (AutoStore.append(this, pkg, r)) {
                Runnable s = sink;
                if (s != null) s.run();
            }
        } catch (Throwable ignored) {}
    }

    private static String str(CharSequence cs) { return cs == null ? "" : cs.toString(); }
}
