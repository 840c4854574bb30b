// Stand-in for StartApp's StartAppSDK (an ad service, not served): it records what it was told and
// shows nothing.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK
{
    public static String appId;
    public static boolean returnAds;

    public static void init(Context context, String appId, boolean returnAds)
    {
        StartAppSDK.appId = appId;
        StartAppSDK.returnAds = returnAds;
    }

    public static void enableReturnAds(boolean enabled) { returnAds = enabled; }
}
