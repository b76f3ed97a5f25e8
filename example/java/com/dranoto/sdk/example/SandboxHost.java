package com.dranoto.sdk.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a real test (no *Test suffix, so surefire skips it): the JUnit entry point through which
 * RobolectricMain runs ExampleMain, loaded by Robolectric's sandbox class loader.
 */
@RunWith(RobolectricTestRunner.class)
public class SandboxHost {
    @Test
    public void runMain() throws Exception {
        String raw = System.getProperty(RobolectricMain.PROP_ARGS, "");
        String[] args = raw.isEmpty() ? new String[0] : raw.split("\u0000", -1);
        ExampleMain.main(args);
    }
}
