// Stand-in for the Firebase app: the default app of the process and its options.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    /**
     * @throws IllegalStateException when no default app was initialized.
     */
    public static FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return defaultApp;
    }

    /**
     * Makes the default app from the options.
     */
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        defaultApp = new FirebaseApp(options);
        return defaultApp;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
