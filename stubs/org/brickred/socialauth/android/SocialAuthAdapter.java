// Stand-in for socialauth-android (org.brickred.socialauth.android), which no registry here serves: the
// adapter that signs in to social networks and posts to them. There are no such services here: an
// authorization completes at once on the main thread (no account to check), and every post ends, on the
// main thread, with an error passed to the caller's listener.
package org.brickred.socialauth.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public class SocialAuthAdapter {

    public enum Provider {
        FACEBOOK("facebook"),
        TWITTER("twitter");

        private final String name;

        Provider(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static final String UNAVAILABLE = "Social network sign-in is not available";

    private final DialogListener dialogListener;
    private final Map<Provider, Integer> providerImages = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SocialAuthAdapter(DialogListener listener) {
        this.dialogListener = listener;
    }

    public void addProvider(Provider provider, int logo) {
        providerImages.put(provider, logo);
    }

    public void authorize(Context context, final Provider provider) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialogListener.onComplete(new Bundle());
            }
        });
    }

    public void updateStatus(String message, SocialAuthListener<Integer> listener, boolean shareOption) {
        fail(listener);
    }

    public void uploadImageAsync(String message, String fileName, Bitmap bitmap, int quality,
                                 SocialAuthListener<Integer> listener) throws Exception {
        fail(listener);
    }

    private void fail(final SocialAuthListener<Integer> listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new SocialAuthError(UNAVAILABLE, new IllegalStateException("Not signed in")));
            }
        });
    }
}
