/*
 * Robolectric test that seeds Firestore with a catalog bundle and a booking configuration for its
 * publisher, then opens the bundle's detail link. It checks that the booking button shows the
 * configured label and opens the configured page in TundraWebBrowserActivity.
 */
package com.zaltavik.ondago.application.catalog.bundledetail;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.ContentServer;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.activity.tundra.TundraWebBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A bundle whose publisher has an active booking configuration offers its booking button;
 * the button opens the booking page.
 */
@RunWith(RobolectricTestRunner.class)
public class MapBundleDetailBookingTest extends AppTest {

    @Test
    public void bookingButtonOpensThePublishersBookingPage() {
        FirebaseFirestore.getInstance().document("catalogMapBundles/pine-valley").set(new SimpleJSONMap(
                "id", "pine-valley", "publisherId", "parks", "name", new SimpleJSONMap("en", "Pine Valley"),
                "description", new SimpleJSONMap("en", "Trails of the Pine Valley park")).toMap());
        // Stored under publishers/parks, matching the publisherId written on the bundle above. The
        // active flag, the serviceUrl and the English inAppButtonLabel are the values the
        // assertions below check.
        FirebaseFirestore.getInstance().document("publishers/parks/bookingConfigurations/reservotron").set(new SimpleJSONMap(
                "id", "reservotron", "active", true, "serviceUrl", ContentServer.URL + "/booking.html",
                "inAppButtonLabel", new SimpleJSONMap("en", "Buy your tickets")).toMap());

        MapBundleDetailActivity detail = openLink("ondago://bundles/pine-valley", MapBundleDetailActivity.class);
        TextView booking = detail.findViewById(R.id.booking_button);
        // Visibility of the booking button is the signal that the active configuration has been
        // picked up.
        waitUntil("the booking button", () -> booking.getVisibility() == View.VISIBLE, 10000);
        assertEquals("Buy your tickets", booking.getText().toString());

        booking.performClick();
        TundraWebBrowserActivity page = open(detail, TundraWebBrowserActivity.class);
        // The page receives the configured serviceUrl unchanged as its PARAM_URL extra.
        assertEquals(ContentServer.URL + "/booking.html", page.getIntent().getStringExtra(TundraWebBrowserActivity.PARAM_URL));
    }
}
