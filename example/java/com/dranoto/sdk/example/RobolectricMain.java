package com.dranoto.sdk.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs {@link ExampleMain#main} inside a Robolectric sandbox (SDK from robolectric.properties), so
 * it can use android.* freely.
 * Usage: RobolectricMain [gameInfoJson [paramsProperties [serverConfigJson]]]
 * Always ends with System.exit (0 = ExampleMain returned normally, 1 = it threw).
 */
public final class RobolectricMain {
    static final String PROP_ARGS = "robolectric.main.args";

    public static void main(String[] args) {
        // Same flag surefire gets via argLine; harmless if already set on the command line.
        System.setProperty("robolectric.usePreinstrumentedJars",
                System.getProperty("robolectric.usePreinstrumentedJars", "false"));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append('\u0000');
            sb.append(args[i]);
        }
        System.setProperty(PROP_ARGS, sb.toString());
        Result r = new JUnitCore().run(SandboxHost.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Robolectric's main thread is not a daemon thread: without an explicit exit the JVM
        // (and exec:java, which joins non-daemon threads) would wait forever.
        System.out.flush();
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
