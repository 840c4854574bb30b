// Stand-in for the Facebook SDK (com.facebook), which is a sign-in service and not rebuilt here.
package com.facebook;

import org.json.JSONObject;

/** The token of a signed-in user; it carries the profile that "/me" answers. */
public final class AccessToken {
    private static AccessToken currentAccessToken;

    final JSONObject user;

    public AccessToken(JSONObject user) {
        this.user = user;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Kept only in memory and reported to no tracker, unlike the SDK's current token.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
