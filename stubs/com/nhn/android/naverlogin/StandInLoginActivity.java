// Stand-in for the Naver login SDK's sign-in screen. When it finishes, its result goes to OAuthLogin.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Intent;

/**
 * The result: RESULT_OK with {@link #EXTRA_ID} signs that account in; {@link #EXTRA_ERROR_CODE}
 * (an {@code OAuthErrorCode} code) with {@link #EXTRA_ERROR_DESC} fails the sign-in; anything else,
 * as finishing without a result, cancels it.
 */
public class StandInLoginActivity extends Activity {

    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_ERROR_DESC = "error_desc";

    private int resultCode = RESULT_CANCELED;
    private Intent resultData;

    /**
     * Sets the screen's result and finishes it.
     */
    public void finishWith(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.resultData = data;
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void finish() {
        OAuthLogin.getInstance().onLoginScreenFinished(this, resultCode, resultData);
        super.finish();
    }
}
