package com.zaltavik.ondago.engine.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.widget.Button;

import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.activity.map.MapActivity;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.graphics.GenericBitmapImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 45 (legacy map, photo sharing): the legacy map screen's engine shares a photo through
 * SocialManager, which opens the social network choice; the pick asks the network for sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectSocialNetworkActivityTest extends AppTest {

    @Test
    public void sharingAPhotoOffersTheNetworksAndAsksTheChosenOneForSignIn() {
        // The legacy map screen builds its engine on itself (MapActivity.onResume), which makes it
        // the screen the social screens start from.
        MapActivity legacyMap = Robolectric.buildActivity(MapActivity.class).get();
        GenericBitmapImpl photo = new GenericBitmapImpl("photo", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        OndagoEngine.newInstance(legacyMap).socialManager()
                .selectSocialNetworkAndSharePhoto("On the summit", "On the summit #valley", photo, null, null);

        SelectSocialNetworkActivity select = open(legacyMap, SelectSocialNetworkActivity.class);
        assertEquals("Share on", select.getTitle().toString());
        assertEquals("Facebook", ((Button) select.findViewById(R.id.facebook_button)).getText().toString());
        assertEquals("Twitter", ((Button) select.findViewById(R.id.twitter_button)).getText().toString());
        assertEquals("Cancel", ((Button) select.findViewById(R.id.cancel_button)).getText().toString());

        // Choosing Twitter closes the choice and asks Twitter to sign the user in; the sign-in
        // service refuses here, so the photo-share screen does not open.
        select.findViewById(R.id.twitter_button).performClick();
        idle();
        assertTrue(select.isFinishing());
        assertNull(shadowOf(legacyMap).getNextStartedActivity());
    }
}
