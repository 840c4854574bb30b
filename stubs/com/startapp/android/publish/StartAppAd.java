// Stand-in for StartApp's StartAppAd (an ad service, not served): it records what it was told and
// shows nothing.
package com.startapp.android.publish;

public class StartAppAd
{
    public static boolean splashDisabled;

    public static void disableSplash() { splashDisabled = true; }
}
