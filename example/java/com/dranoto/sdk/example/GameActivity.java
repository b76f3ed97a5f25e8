package com.dranoto.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.elmelix.agent.U8ImplFLYouSDK;
import com.u8.sdk.SDKParams;
import com.u8.sdk.U8SDK;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The game's activity, the host's part only: loads the channel's SDK params, hands them to the
 * U8 host and starts the channel SDK.
 */
public class GameActivity extends Activity {

    /** System property naming the SDK params file. */
    public static final String PARAMS_PROPERTY = "example.params";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SDKParams params = new SDKParams(loadProperties(System.getProperty(PARAMS_PROPERTY, "example/u8-params.properties")));
        U8SDK.getInstance().init(this, params);
        U8ImplFLYouSDK.getInstance().initSDK(this, params);
    }

    private static Properties loadProperties(String path) {
        Properties properties = new Properties();
        try {
            InputStream input = new FileInputStream(path);
            try {
                properties.load(input);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read SDK params " + path, e);
        }
        return properties;
    }
}
