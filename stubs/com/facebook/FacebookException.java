// Stand-in for the Facebook SDK (com.facebook), which is a sign-in service and not rebuilt here.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
