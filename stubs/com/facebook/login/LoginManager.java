// Stand-in for the Facebook SDK (com.facebook), which is a sign-in service and not rebuilt here.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * Signs in only the user that a test has set with {@link #setTestUser}; with no such user a login
 * is cancelled. Logging out forgets the user.
 */
public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private JSONObject testUser;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    /** Test hook: the user that the next login signs in (a picture URL may be null). */
    public void setTestUser(String id, String name, String email, String gender, String birthday, String pictureUrl) {
        try {
            JSONObject user = new JSONObject().put("id", id).put("name", name).put("email", email)
                    .put("gender", gender).put("birthday", birthday);
            if (pictureUrl != null) {
                user.put("picture", new JSONObject().put("data", new JSONObject().put("url", pictureUrl)));
            }
            testUser = user;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Answers at once and ignores the permissions; the SDK shows a login screen and answers later
     * through the CallbackManager.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (testUser == null) {
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }
        AccessToken accessToken = new AccessToken(testUser);
        AccessToken.setCurrentAccessToken(accessToken);
        if (callback != null) {
            callback.onSuccess(new LoginResult(accessToken));
        }
    }

    public void logOut() {
        testUser = null;
        AccessToken.setCurrentAccessToken(null);
    }
}
