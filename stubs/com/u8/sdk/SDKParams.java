package com.u8.sdk;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the U8 host's SDKParams: the channel's settings as text by key (the host reads them
 * from its properties config).
 */
public class SDKParams {

    private final Map<String, String> values = new HashMap<String, String>();

    public SDKParams(Properties properties) {
        for (String key : properties.stringPropertyNames()) {
            values.put(key, properties.getProperty(key));
        }
    }

    /**
     * null when the key is not set.
     */
    public String getString(String key) {
        return values.get(key);
    }
}
