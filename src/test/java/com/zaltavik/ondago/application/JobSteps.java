package com.zaltavik.ondago.application;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldelio.ondagocommon.iap.IAPManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.application.authentication.UserAccountDetailActivity;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** Steps shared by the job tests of the social, tracker, data and personal screens. */
public final class JobSteps {

    private JobSteps() {
    }

    /**
     * The served Play Billing library answers unpaid here: the test records a Pro subscription as the
     * purchased product, and the app derives the features from its configuration as after a purchase.
     */
    public static void subscribeToPro() throws Exception {
        FeatureAvailabilityManager manager = OndagoApplication.sharedInstance().getEngine().featureAvailabilityManager();
        Field purchased = FeatureAvailabilityManager.class.getDeclaredField("purchasedProduct");
        purchased.setAccessible(true);
        purchased.set(manager, IAPManager.Product.PRO_FEATURES_SUBSCRIPTION);
        Method update = FeatureAvailabilityManager.class.getDeclaredMethod("updateEffectiveFeaturesAvailability");
        update.setAccessible(true);
        update.invoke(manager);
    }

    /** The signed-in user's profile screen (hamburger "My profile"), and a tap on one of its rows. */
    public static UserAccountDetailActivity openProfileRow(String key) {
        UserAccountDetailActivity profile = Robolectric.buildActivity(UserAccountDetailActivity.class).setup().get();
        idle();
        clickProfileRow(profile, key);
        return profile;
    }

    public static void clickProfileRow(UserAccountDetailActivity profile, String key) {
        Preference row = ((PreferenceFragment) profile.getFragmentManager().findFragmentById(R.id.signed_in_group)).findPreference(key);
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        idle();
    }

    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    /** Lays a list out on a phone-sized screen so its rows exist. */
    public static <T extends View> T layOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** Every text shown in a view and its children, one per line. */
    public static String textsIn(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(textsIn(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** Taps the view showing the text (a button, or the row holding the label). */
    public static void clickText(View root, String text) {
        View found = find(root, text);
        assertTrue("no view shows " + text, found != null);
        while (!found.isClickable() && found.getParent() instanceof View && found != root) {
            found = (View) found.getParent();
        }
        found.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
