package com.zaltavik.ondago.engine.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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
 * Photo sharing from the legacy map: the legacy map screen's engine shares a photo through
 * SocialManager, which opens the social network choice; the pick signs in and opens the share screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectSocialNetworkActivityTest extends AppTest {

    @Test
    public void sharingAPhotoOffersTheNetworksThenTheShareScreen() {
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

        // Choosing Twitter closes the choice and signs in to Twitter; then the photo-share screen
        // opens with the photo and the message to post.
        select.findViewById(R.id.twitter_button).performClick();
        idle();
        assertTrue(select.isFinishing());
        SharePhotoOnSocialNetworkActivity share = open(legacyMap, SharePhotoOnSocialNetworkActivity.class);
        assertTrue(((EditText) share.findViewById(R.id.message_edit_text)).getText().toString().startsWith("On the summit"));
        assertEquals(View.VISIBLE, share.findViewById(R.id.photo_image_view).getVisibility());
    }
}
