// Stand-in for the Facebook SDK (com.facebook), which is a sign-in service and not rebuilt here.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /** The stand-in needs no set-up. */
    public static void sdkInitialize(Context applicationContext) {
    }
}
