/*
 * A test opens the subscription offer screen through its deep link where Play Billing is
 * unavailable, and checks what the user can and cannot do. It first confirms that both
 * subscription products count as activated. It then waits for the billing-unavailable alert,
 * checks that the buy button and product choice stay hidden, and taps OK on the open alerts. In
 * the settings list it finds the Restore purchases row by its button text, taps it and waits for
 * the failure message, then checks that location sharing and activity recording are still
 * unavailable. The two helpers at the end read one text view from each showing dialog.
 */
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

import java.util.ArrayList;
import java.util.List;

/**
 * `upgradeToSubscription` opens the PRO / PRO S offer screen; Play Billing is unavailable
 * here, so the user is told so, nothing can be bought, and restoring purchases says it failed and unlocks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockProFeaturesActivityTest extends AppTest {

    @Test
    public void withoutBillingTheOffersStayUnbuyableAndRestoreUnlocksNothing() throws Exception {
        ResourceManager resources = engine().resourceManager();
        FeatureAvailabilityManager features = engine().featureAvailabilityManager();
        // Both products report as activated before anything is bought, yet the final checks show
        // the sharing and recording features still unavailable.
        assertTrue(features.isProductActivated(IAPManager.Product.PRO_FEATURES_SUBSCRIPTION));
        assertTrue(features.isProductActivated(IAPManager.Product.PRO_S_FEATURES_SUBSCRIPTION));

        UnlockProFeaturesActivity pro = openLink("ondago://upgradeToSubscription", UnlockProFeaturesActivity.class);
        String unavailable = resources.getString(IAPResources.BILLING_IS_UNAVAILABLE_TITLE);
        // The alert appears asynchronously, so the titles of the showing dialogs are polled for up
        // to 5000 ms instead of being checked once.
        waitUntil("the store's unavailability", () -> shownTexts(androidx.appcompat.R.id.alertTitle).contains(unavailable), 5000);
        assertEquals(View.GONE, pro.findViewById(R.id.buy_button).getVisibility());
        assertEquals(View.GONE, pro.findViewById(R.id.select_products_group).getVisibility());
        // Several alerts may be open at once: each showing AlertDialog is answered with its
        // positive button, and dialogs of other types are left alone.
        for (Dialog shown : ShadowDialog.getShownDialogs()) { // one alert per failed connection attempt, and the offers' load failure
            if (shown.isShowing() && shown instanceof AlertDialog) {
                ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // OK leaves the screen
            }
        }
        idle();

        // Settings > Restore purchases: the store cannot be reached, so nothing is restored and features stay locked.
        AppSettingsActivity settings = openLink("ondago://settings", AppSettingsActivity.class);
        // The list is measured and laid out in a tall 1080 by 5000 frame so that its rows,
        // including the restore row further down, exist as child views.
        RecyclerView rows = settings.findViewById(R.id.vertical_scroll_layout);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 5000);
        Button restore = null;
        // Every laid-out row is checked. A row without R.id.button gives null and is skipped, and
        // if several rows match, the last one is kept.
        for (int i = 0; i < rows.getChildCount(); i++) {
            Button button = rows.getChildAt(i).findViewById(R.id.button);
            if (button != null && resources.getString(AppSettingsResources.RESTORE_PURCHASES).equals(button.getText().toString())) {
                restore = button;
            }
        }
        assertNotNull("no restore row", restore);
        restore.performClick();
        String failed = resources.getString(AppSettingsResources.RESTORING_PURCHASES_FAILED);
        // The failure is reported asynchronously, so the message texts of the showing dialogs are
        // polled for it.
        waitUntil("the restore's failure", () -> shownTexts(android.R.id.message).contains(failed), 5000);
        assertFalse(features.isShareLocationAvailable());
        assertFalse(features.isRecordActivityAvailable());
    }

    /** The texts of one view of each alert on screen. */
    private static List<String> shownTexts(int id) {
        // A showing dialog that lacks the requested view adds null, so the list holds one entry
        // for each showing dialog.
        List<String> texts = new ArrayList<>();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing()) {
                texts.add(text(shown, id));
            }
        }
        return texts;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // The result is null when the dialog has no such view, and the contains checks above never
        // match null.
        return view == null ? null : view.getText().toString();
    }
}
