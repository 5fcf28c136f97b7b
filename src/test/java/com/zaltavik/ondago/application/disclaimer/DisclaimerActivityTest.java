package com.zaltavik.ondago.application.disclaimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.raldelio.ondagocommon.model.Disclaimer;
import com.raldelio.ondagocommon.model.ExternalResource;
import com.raldelio.ondagocommon.model.MultiValue;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.ContentServer;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.activity.AboutActivity;
import com.zaltavik.ondago.engine.navigation.NavigationSystemImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A map's must-accept disclaimer is shown until the user agrees, then not again ("once"). */
@RunWith(RobolectricTestRunner.class)
public class DisclaimerActivityTest extends AppTest {

    @Test
    public void disclaimerShownOnceUntilAccepted() {
        String page = ContentServer.URL + "/bundles/alps/disclaimer.html";
        Disclaimer disclaimer = new Disclaimer();
        disclaimer.setId("safety");
        disclaimer.setFrequency(Disclaimer.FREQUENCY_ONCE);
        disclaimer.setContentUrl(new ExternalResource(ExternalResource.TYPE_URL, page));
        disclaimer.setAgreeExplanation(new MultiValue<>("Trails may close without notice."));
        disclaimer.setAgreeButtonLabel(new MultiValue<>("I agree"));

        // The screen in front (the map, here About) asks for the disclaimer its map spec defines.
        NavigationSystemImpl.getInstance().navigateToAbout();
        AboutActivity screen = open(null, AboutActivity.class);
        assertTrue(engine().navigationManager().navigateToDisclaimerIfNecessary("alps", disclaimer));
        DisclaimerActivity activity = open(screen, DisclaimerActivity.class);
        shadowOf(activity).setIsTaskRoot(false); // it lies over the screen that opened it
        assertEquals(page, shadowOf((WebView) activity.findViewById(R.id.content_web_view)).getLastLoadedUrl());
        TextView explanation = (TextView) activity.findViewById(R.id.agree_explanation);
        assertEquals(View.VISIBLE, explanation.getVisibility());
        assertEquals("Trails may close without notice.", explanation.getText().toString());
        Button agree = (Button) activity.findViewById(R.id.agree_button);
        assertEquals("I agree", agree.getText().toString());

        agree.performClick();
        idle();
        assertTrue(activity.isFinishing());
        // The agreement is stored with the bundle: a "once" disclaimer is not shown again.
        assertFalse(engine().navigationManager().navigateToDisclaimerIfNecessary("alps", disclaimer));
    }
}
