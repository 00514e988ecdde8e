/*
 * Stand-in for Google Cast (Cast Companion Library, CastConfiguration): the receiver application id
 * and options of the Cast manager, made with CastConfiguration.Builder.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

public class CastConfiguration {

    private final String applicationId;

    private CastConfiguration(Builder builder) {
        applicationId = builder.applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public static class Builder {

        private final String applicationId;

        public Builder(String applicationId) {
            this.applicationId = applicationId;
        }

        /** The stand-in logs nothing of its own, so this changes nothing. */
        public Builder enableDebug() {
            return this;
        }

        /** The stand-in draws no lock screen controls of its own, so this changes nothing. */
        public Builder enableLockScreen() {
            return this;
        }

        /** The stand-in posts no notification of its own (the app's service does), so this changes nothing. */
        public Builder enableNotification() {
            return this;
        }

        public CastConfiguration build() {
            return new CastConfiguration(this);
        }

    }

}
