package com.u8.sdk;

/**
 * Stand-in for the U8 host's IIsBind: the real-name (ID card) plugin a channel provides.
 */
public interface IIsBind {

    /**
     * true when the plugin implements the method of this name.
     */
    boolean isSupportMethod(String methodName);

    /**
     * true when the user's ID card is bound.
     */
    boolean isBindIdCard();
}
