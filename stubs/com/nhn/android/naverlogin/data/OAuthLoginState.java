// Stand-in for the Naver login SDK's login state.
package com.nhn.android.naverlogin.data;

public enum OAuthLoginState {
    /** A token is stored. */
    OK,
    /** No token is stored: the user has to sign in. */
    NEED_LOGIN
}
