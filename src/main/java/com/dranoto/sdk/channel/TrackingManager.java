/*
 * Entry point for channel and level tracking. Every public call only logs and returns unless the
 * game session has a session token. The channel calls go straight to one TrackingImp. levelUp
 * first logs a Facebook level-achieved event with the level and then passes it on. addCharacter
 * sends the server and character name as user data itself.
 */
package com.dranoto.sdk.channel;

import android.os.Bundle;
import android.os.Handler;

import com.facebook.appevents.AppEventsLogger;
import com.dranoto.sdk.App;
import com.dranoto.sdk.network.vo.UserData;
import com.dranoto.sdk.util.LogUtil;
import com.dranoto.sdk.util.SdkHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingManager extends SdkHelper {

    private static final String TAG = "TrackingManager";

    /**
     * TrackingBase extends Handler, so building this field needs a Looper on the thread that first
     * calls getInstance.
     */
    private final TrackingBase tracker = new TrackingImp();

    public static TrackingManager getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        private static final TrackingManager instance = new TrackingManager();
    }

    private TrackingManager() {

    }

    public void enterChannel(String uniqueId) {
        if (getGameSession().getSessionToken() == null) {
            LogUtil.forceDebug(TAG, "ignore channel tracking. need login");
            return;
        }
        tracker.enterChannel(uniqueId);
    }

    public void leaveChannel() {
        if (getGameSession().getSessionToken() == null) {
            LogUtil.forceDebug(TAG, "ignore channel tracking. need login");
            return;
        }
        tracker.leaveChannel();
    }

    public void levelUp(int level) {
        if (getGameSession().getSessionToken() == null) {
            LogUtil.forceDebug(TAG, "ignore level up tracking. need login");
            return;
        }
        AppEventsLogger logger = AppEventsLogger.newLogger(App.getInstance());
        Bundle params = new Bundle();
        params.putInt("fb_level", level);
        logger.logEvent("fb_mobile_level_achieved", params);
        tracker.levelUp(level);
    }

    public void addCharacter(String server, String name) {
        if (getGameSession().getSessionToken() == null) {
            LogUtil.forceDebug(TAG, "ignore character name tracking. need login");
            return;
        }
        try {
            // Sends a body shaped like {"character_added":[server,name]} and passes no result
            // listener.
            new UserData(new JSONObject().put("character_added", new JSONArray().put(server).put(name)).toString()).execute(null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty defaults that TrackingImp overrides; they are package-private, so only code in this
     * package can supply a tracker.
     */
    static class TrackingBase extends Handler {
        void enterChannel(String uniqueId) {
        }
        void leaveChannel() {
        }
        void levelUp(int level) {
        }
    }


}
