/*
 * Drives UpdateCheck.check with Play's FakeAppUpdateManager in place of the real factory, checking
 * that an immediate update flow starts only when an update is available.
 */
package com.dallanix.shbudget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Test
    public void availableUpdateStartsFlowAndNoneStartsNothing() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        FakeAppUpdateManager none = new FakeAppUpdateManager(a);
        none.setUpdateNotAvailable();
        UpdateCheck.check(a, none);
        // The fake reports its update info through the main looper, so it is idled before the
        // listener's effect is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(none.isImmediateFlowVisible());

        FakeAppUpdateManager available = new FakeAppUpdateManager(a);
        // 14 is the version code the fake reports as available, enough for the immediate flow to
        // open.
        available.setUpdateAvailable(14);
        UpdateCheck.check(a, available);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(available.isImmediateFlowVisible());
    }
}
