package com.facebook;

/**
 * Stand-in for the Facebook SDK's exception, handed to a callback when a request fails.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
