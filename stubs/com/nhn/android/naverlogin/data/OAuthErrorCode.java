// Stand-in for the Naver login SDK's error codes: why the last sign-in failed.
package com.nhn.android.naverlogin.data;

public enum OAuthErrorCode {
    NONE("none"),
    CLIENT_USER_CANCEL("user_cancel"),
    SERVER_ERROR("server_error"),
    UNKNOWN_ERROR("unknown_error");

    private final String code;

    OAuthErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * @return the error with the code, or UNKNOWN_ERROR.
     */
    public static OAuthErrorCode fromCode(String code) {
        for (OAuthErrorCode error : values()) {
            if (error.code.equals(code)) {
                return error;
            }
        }
        return UNKNOWN_ERROR;
    }
}
