package com.zaltavik.ondago;

import com.raldelio.ondagocommon.OSSystem;
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity;

/**
 * Android side of OSSystem: closing the app finishes every activity of the task that is in front.
 */
public class OSSystemImpl implements OSSystem {

    @Override
    public void closeApp() {
        BaseActivity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.finishAffinity();
        }
    }
}
