// Stand-in for the Facebook SDK (com.facebook), which is a sign-in service and not rebuilt here.
package com.facebook;

/** The stand-in reports no token changes to trackers. */
public abstract class AccessTokenTracker {
    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
    }

    public void stopTracking() {
    }
}
