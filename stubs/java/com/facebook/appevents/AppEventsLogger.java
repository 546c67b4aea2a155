package com.facebook.appevents;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger (not in the build): it
 * only keeps which app id is active; nothing is sent anywhere.
 */
public final class AppEventsLogger {

    private static String activeAppId;

    private AppEventsLogger() {
    }

    public static synchronized void activateApp(Context context, String applicationId) {
        activeAppId = applicationId;
    }

    public static synchronized void deactivateApp(Context context) {
        activeAppId = null;
    }
}
