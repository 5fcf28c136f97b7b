// Stand-in for socialauth-android (org.brickred.socialauth.android), which no registry here serves:
// the outcome of a request to a provider (T: the HTTP status for posts).
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {

    void onExecute(String provider, T t);

    void onError(SocialAuthError e);
}
