// Stand-in for the Firebase app options: the API key and application id an app is set up with.
package com.google.firebase;

public final class FirebaseOptions {

    private final String apiKey;
    private final String applicationId;

    private FirebaseOptions(String apiKey, String applicationId) {
        this.apiKey = apiKey;
        this.applicationId = applicationId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public static final class Builder {
        private String apiKey;
        private String applicationId;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        /**
         * Builds even when no application id was set, unlike Firebase, whose build() fails without
         * one.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(apiKey, applicationId);
        }
    }
}
