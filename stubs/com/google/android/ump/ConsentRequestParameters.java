/*
 * Stand-in for Google's User Messaging Platform (an ad-consent service, not served by any registry
 * here). Only the members this project calls; see ConsentInformation for what it does.
 */
package com.google.android.ump;

public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static class Builder {
        /**
         * The flag is ignored here, unlike UMP.
         */
        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
