/* Stand-in for the old Facebook SDK's error from the Graph API. */
package com.bravador.dinhunter.facebook;

public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
