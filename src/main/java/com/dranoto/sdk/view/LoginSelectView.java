package com.dranoto.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dranoto.sdk.R;

/**
 * The login provider buttons (loginGoogle, loginFaceBook, loginNaver) given in its layout.
 */
public class LoginSelectView extends LinearLayout {

    private static final int[] BUTTON_IDS = {R.id.loginGoogle, R.id.loginFaceBook, R.id.loginNaver};

    public LoginSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the button of each provider whose bit is set in the type: 1 Google, 2 Facebook, 4 Naver.
     */
    public void setButtons(int type) {
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            findViewById(BUTTON_IDS[i]).setVisibility((type & (1 << i)) != 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The listener gets the clicks of the provider buttons.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        for (int id : BUTTON_IDS) {
            findViewById(id).setOnClickListener(listener);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int id : BUTTON_IDS) {
            findViewById(id).setEnabled(enabled);
        }
    }
}
