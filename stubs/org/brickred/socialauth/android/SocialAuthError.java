// Stand-in for socialauth-android (org.brickred.socialauth.android), which no registry here serves:
// the error passed to the listeners.
package org.brickred.socialauth.android;

public class SocialAuthError extends Throwable {

    public SocialAuthError(String message, Exception cause) {
        super(message, cause);
    }
}
