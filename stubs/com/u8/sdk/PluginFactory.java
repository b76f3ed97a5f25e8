package com.u8.sdk;

import com.elmelix.agent.U8IsBindFLYou;

/**
 * Stand-in for the U8 host's PluginFactory: creates the channel's plugin of a type. Only type 7,
 * the real-name plugin ({@link IIsBind}), exists for this channel.
 */
public class PluginFactory {

    private static final int TYPE_IS_BIND = 7;

    private static PluginFactory instance;

    private PluginFactory() {
    }

    public static PluginFactory getInstance() {
        if (instance == null) {
            instance = new PluginFactory();
        }
        return instance;
    }

    /**
     * The new plugin, for the host activity given to U8SDK.init; null for other types.
     */
    public Object initPlugin(int type) {
        if (type == TYPE_IS_BIND) {
            return new U8IsBindFLYou(U8SDK.getInstance().getContext());
        }
        return null;
    }
}
