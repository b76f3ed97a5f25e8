// Stand-in for the Facebook SDK's Graph request: answers the "me" request from the signed-in token's account.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * A "me" request: the token's user id, plus the fields the parameters ask for (only "email" is known).
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers on the main looper.
     */
    public void executeAsync() {
        // Builds the answer from the token alone, with no network call and only "email" among
        // requested fields, unlike the Facebook SDK, which sends the request to the Graph API; it
        // also returns nothing where the SDK returns a GraphRequestAsyncTask.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null || accessToken.isExpired()) {
                    callback.onCompleted(null, new GraphResponse(new GraphResponse.RequestError("An active access token must be used")));
                    return;
                }
                JSONObject me = new JSONObject();
                try {
                    me.put("id", accessToken.getUserId());
                    String fields = parameters.getString("fields", "");
                    if (Arrays.asList(fields.split(",")).contains("email") && accessToken.getEmail() != null) {
                        me.put("email", accessToken.getEmail());
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.onCompleted(me, new GraphResponse(null));
            }
        });
    }
}
