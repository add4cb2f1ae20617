/*
 * Robolectric tests that pass hand-built notifications straight to
 * PaymentNotificationListener.onNotificationPosted and read back the inbox it writes into
 * AutoStore's preferences. The sink is a static field shared by all tests, so it is cleared after
 * each one.
 */
package com.dallanix.shbudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PaymentNotificationListenerTest {
    /**
     * JUnit makes a new test instance per method, so each test gets a freshly created listener and
     * a zeroed counter.
     */
    private final PaymentNotificationListener listener =
        Robolectric.buildService(PaymentNotificationListener.class).create().get();
    private final AtomicInteger sinkRuns = new AtomicInteger();

    /**
     * Without this, a sink set by one test would still be counted in the next.
     */
    @After
    public void clearSink() { PaymentNotificationListener.sink = null; }

    /**
     * Fills the four text extras, any of which may be null; every post uses id 1, the package as
     * tag, and the current time.
     */
    private void post(String pkg, String title, String text, String big, String sub) {
        Notification n = new Notification();
        n.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        n.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        n.extras.putCharSequence(Notification.EXTRA_BIG_TEXT, big);
        n.extras.putCharSequence(Notification.EXTRA_SUB_TEXT, sub);
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n,
            Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    private String[] inbox() {
        String s = AutoStore.prefs(listener).getString(AutoStore.KEY_INBOX, "");
        // Splitting the empty default would give one empty line, so it is mapped to zero lines.
        return s.isEmpty() ? new String[0] : s.split("\n");
    }

    @Test
    public void paymentIsStoredOnceAndRunsTheSink() {
        PaymentNotificationListener.sink = sinkRuns::incrementAndGet;
        // "12,500원" gives amount 12500, the text after "일시불" becomes the name, and that name maps
        // to the 카페 category.
        post("com.shinhancard", "신한카드(1234)승인", "12,500원 일시불 스타벅스 강남점", null, null);
        String[] lines = inbox();
        assertEquals(1, lines.length);
        assertTrue(lines[0], lines[0].matches("\\{\"id\":\"a\\d+-\\d+\",\"ts\":\\d+,\"amt\":12500,\"kind\":\"out\","
            + "\"name\":\"스타벅스 강남점\",\"cat\":\"카페\"}"));
        assertEquals(1, sinkRuns.get());

        // The identical notification posted again adds no line and does not run the sink a second
        // time.
        post("com.shinhancard", "신한카드(1234)승인", "12,500원 일시불 스타벅스 강남점", null, null);
        assertEquals(1, inbox().length);
        assertEquals(1, sinkRuns.get());
    }

    @Test
    public void amountFromBigTextAndPaymentWordFromSubText() {
        // The amount comes from the big text when the short text has none.
        post("com.kbcard", "KB국민카드", "승인 내역이 도착했습니다", "KB국민카드 승인 45,000원 이마트", null);
        // The payment word "승인" comes only from the sub text here.
        post("com.hyundaicard", "스타벅스", "8,900원", null, "승인");
        String[] lines = inbox();
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].contains("\"amt\":45000,\"kind\":\"out\",\"name\":\"이마트\",\"cat\":\"마트\""));
        assertTrue(lines[1], lines[1].contains("\"amt\":8900,\"kind\":\"out\",\"name\":\"스타벅스\",\"cat\":\"카페\""));
    }

    @Test
    public void notificationThatIsNoPaymentAddsNothing() {
        PaymentNotificationListener.sink = sinkRuns::incrementAndGet;
        // A news app with an amount but no payment word, a chat app with a payment word, and a
        // cancellation ("승인취소") each store nothing and never run the sink.
        post("com.example.news", "뉴스", "오늘 주가 3,000원 상승", null, null);
        post("com.kakao.talk", "친구", "나 12,000원 결제했어", null, null);
        post("com.shinhancard", "신한카드", "12,500원 스타벅스 승인취소", null, null);
        assertEquals(0, inbox().length);
        assertEquals(0, sinkRuns.get());
    }
}
