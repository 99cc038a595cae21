/*
 * Stand-in for Google's User Messaging Platform (an ad-consent service, not served by any registry
 * here). Only the members this project calls; see ConsentInformation for what it does.
 */
package com.google.android.ump;

public class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
