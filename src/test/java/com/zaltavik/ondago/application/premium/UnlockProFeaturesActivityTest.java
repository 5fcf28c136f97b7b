package com.zaltavik.ondago.application.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.raldelio.ondagocommon.application.settings.AppSettingsResources;
import com.raldelio.ondagocommon.iap.IAPManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.iap.IAPResources;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.application.settings.AppSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 34: `upgradeToSubscription` opens the PRO / PRO S offer screen; Play Billing is unavailable
 * here, so the user is told so, nothing can be bought, and restoring purchases unlocks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockProFeaturesActivityTest extends AppTest {

    @Test
    public void withoutBillingTheOffersStayUnbuyableAndRestoreUnlocksNothing() throws Exception {
        ResourceManager resources = engine().resourceManager();
        FeatureAvailabilityManager features = engine().featureAvailabilityManager();
        assertTrue(features.isProductActivated(IAPManager.Product.PRO_FEATURES_SUBSCRIPTION));
        assertTrue(features.isProductActivated(IAPManager.Product.PRO_S_FEATURES_SUBSCRIPTION));

        UnlockProFeaturesActivity pro = openLink("ondago://upgradeToSubscription", UnlockProFeaturesActivity.class);
        AlertDialog alert = waitForAlert(null);
        assertEquals(resources.getString(IAPResources.BILLING_IS_UNAVAILABLE_TITLE), text(alert, androidx.appcompat.R.id.alertTitle));
        assertEquals(View.GONE, pro.findViewById(R.id.buy_button).getVisibility());
        assertEquals(View.GONE, pro.findViewById(R.id.select_products_group).getVisibility());
        for (Dialog shown : ShadowDialog.getShownDialogs()) { // one alert per failed connection attempt
            if (shown.isShowing()) {
                assertEquals(text(alert, androidx.appcompat.R.id.alertTitle), text(shown, androidx.appcompat.R.id.alertTitle));
                ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // OK leaves the screen
            }
        }
        idle();

        // Settings > Restore purchases: the stand-in store holds no purchase, features stay locked.
        AppSettingsActivity settings = openLink("ondago://settings", AppSettingsActivity.class);
        RecyclerView rows = settings.findViewById(R.id.vertical_scroll_layout);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 5000);
        Button restore = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            Button button = rows.getChildAt(i).findViewById(R.id.button);
            if (button != null && resources.getString(AppSettingsResources.RESTORE_PURCHASES).equals(button.getText().toString())) {
                restore = button;
            }
        }
        assertNotNull("no restore row", restore);
        Dialog beforeRestore = ShadowDialog.getLatestDialog();
        restore.performClick();
        AlertDialog restored = waitForAlert(beforeRestore);
        assertEquals(resources.getString(AppSettingsResources.RESTORING_PURCHASES_SUCCEEDED), text(restored, android.R.id.message));
        assertFalse(features.isShareLocationAvailable());
        assertFalse(features.isRecordActivityAvailable());
    }

    private static AlertDialog waitForAlert(Dialog previous) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing() && dialog != previous) {
                return (AlertDialog) dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no alert shown");
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
