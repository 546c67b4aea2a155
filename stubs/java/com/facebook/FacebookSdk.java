package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's com.facebook.FacebookSdk (not in the build): it only keeps the
 * application context it was initialized with.
 */
public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        // Only keeps the context. The real SDK also loads settings, such as the app ID, from the
        // manifest.
        applicationContext = context.getApplicationContext();
    }
}
