/*
 * Gives SDK code shared access to process-wide state: the GameSession singleton holding game
 * information and user tokens, the PreferenceStore, and payload encryption with the game's SDK
 * public key. Game information must be set before encryptPayload or hasFlag is called, since both
 * read it and would throw on null.
 */
package com.dranoto.sdk.util;

import com.dranoto.sdk.network.vo.GetGameInformation;

public class SdkHelper {
    /**
     * Each flag is a distinct bit, so flags can be combined and tested independently.
     */
    public static final int FLAG_LOGIN = 0x0002;             // 로그인
    public static final int FLAG_PURCHASE = 0x0004;          // 결제
    public static final int FLAG_CONSUMABLE = 0x0008;        // 소비 처리
    public static final int FLAG_FINISH = 0x0010;            // 종료
    public static final int FLAG_DEBUG = 0x0020;             // 디버그

    protected static GameSession getGameSession() {
        return GameSession.getInstance();
    }

    protected static CryptUtil.EncryptResult encryptPayload(String payload) {
        return CryptUtil.encrypt(payload, GameSession.getInstance().getGameInfo().getSdkPublickey());
    }

    protected static PreferenceStore preferenceStore() {
        return PreferenceStore.getInstance();
    }

    /**
     * Tests one bit mask against the game's log flag: with a log flag of 0x0006, FLAG_PURCHASE
     * (0x0004) gives true and FLAG_FINISH (0x0010) gives false.
     */
    protected static boolean hasFlag(int flag) {
        return (flag & getGameSession().getGameInfo().getSdkLogFlag()) != 0;
    }

    public static final class GameSession {
        private GameSession() {
        }

        /**
         * Volatile makes each field's latest write visible to other threads, but separate fields
         * are not updated together as one step.
         */
        private volatile GetGameInformation.Data gameInfo;
        private volatile String authToken;
        private volatile String userId;
        private volatile String sessionToken;
        private volatile String nickname;
        private volatile String fcmToken;

        public GetGameInformation.Data getGameInfo() {
            return gameInfo;
        }

        public void setGameInfo(GetGameInformation.Data gameInfo) {
            this.gameInfo = gameInfo;
        }

        public void setAuthToken(String authToken) {
            this.authToken = authToken;
        }

        public String getAuthToken() {
            return authToken;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }

        public void setSessionToken(String sessionToken) {
            this.sessionToken = sessionToken;
        }

        public String getSessionToken() {
            return sessionToken;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getNickname() {
            return nickname;
        }

        public void setFcmToken(String fcmToken) {
            this.fcmToken = fcmToken;
        }

        public String getFcmToken() {
            return fcmToken;
        }

        /**
         * Resets only the game info, user ID and session token; the auth token, nickname and FCM
         * token keep their values.
         */
        public void clear() {
            gameInfo = null;
            userId = null;
            sessionToken = null;
        }


        private static GameSession getInstance() {
            return GameSessionHolder.INSTANCE;
        }

        private static class GameSessionHolder {
            private final static GameSession INSTANCE = new GameSession();
        }
    }
}
