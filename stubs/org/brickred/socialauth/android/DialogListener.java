// Stand-in for socialauth-android (org.brickred.socialauth.android), which no registry here serves:
// the outcome of an authorization dialog.
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener {

    void onComplete(Bundle values);

    void onError(SocialAuthError error);

    void onCancel();

    void onBack();
}
