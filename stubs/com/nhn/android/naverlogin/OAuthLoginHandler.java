// Stand-in for the Naver login SDK's result handler: told whether the sign-in succeeded.
package com.nhn.android.naverlogin;

/**
 * Called on the main thread when the sign-in screen finishes.
 */
public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
