/*
 * Asks Google Play's in-app update library whether a newer version is available and allowed as an
 * immediate update, and when one is, starts Play's update flow for it. Any failure (no Play Store,
 * no network, an emulator) is ignored so the app still starts.
 */
package com.dallanix.shbudget;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

final class UpdateCheck {
    private UpdateCheck() {}

    static void check(Activity activity) {
        try {
            check(activity, AppUpdateManagerFactory.create(activity));
        } catch (Throwable ignored) {}
    }

    static void check(Activity activity, AppUpdateManager manager) {
        try {
            manager.getAppUpdateInfo().addOnSuccessListener(info -> {
                if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
                    || !info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) return;
                try {
                    manager.startUpdateFlow(info, activity,
                        AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE));
                } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }
}
