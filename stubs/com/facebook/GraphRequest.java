// Stand-in for the Facebook SDK (com.facebook), which is a sign-in service and not rebuilt here.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers from the request's own token: "me" gives the signed-in user's profile, a DELETE
 * succeeds; without a token the request fails. The callback runs later on the main thread.
 */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public final String getGraphPath() {
        return graphPath;
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public final void executeAsync() {
        final GraphResponse response = answer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    /**
     * Builds the answer locally without a network call, unlike the real SDK, which asks the Graph
     * API; parameters such as "fields" are ignored, so "me" gives the whole stored profile, and
     * any DELETE succeeds whatever its path.
     */
    private GraphResponse answer() {
        if (accessToken == null || accessToken.user == null) {
            return new GraphResponse(null, new FacebookRequestError("no signed-in user"));
        }
        try {
            if (httpMethod == HttpMethod.DELETE) {
                return new GraphResponse(new JSONObject().put("success", true), null);
            }
            if ("me".equals(graphPath) || "/me".equals(graphPath)) {
                return new GraphResponse(new JSONObject(accessToken.user.toString()), null);
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.toString()));
        }
        return new GraphResponse(null, new FacebookRequestError("unknown path " + graphPath));
    }
}
