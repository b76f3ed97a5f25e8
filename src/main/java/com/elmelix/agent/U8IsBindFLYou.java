package com.elmelix.agent;

import android.app.Activity;

import com.u8.sdk.IIsBind;

/**
 * This channel's real-name plugin, which the U8 host's PluginFactory creates for type 7: it
 * answers from {@link U8ImplFLYouSDK#isBindIdCard(Activity)}.
 */
public class U8IsBindFLYou implements IIsBind {

    private final Activity context;

    public U8IsBindFLYou(Activity context) {
        this.context = context;
    }

    @Override
    public boolean isSupportMethod(String methodName) {
        return "isBindIdCard".equals(methodName);
    }

    @Override
    public boolean isBindIdCard() {
        return U8ImplFLYouSDK.getInstance().isBindIdCard(context);
    }
}
