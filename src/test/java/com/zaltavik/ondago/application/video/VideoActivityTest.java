package com.zaltavik.ondago.application.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;

import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.ContentServer;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.activity.AboutActivity;
import com.zaltavik.ondago.engine.navigation.NavigationSystemImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/** A must-watch video can only be closed once it has played to the end, which marks it seen. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest extends AppTest {

    @Test
    public void videoClosesOnlyAfterPlayingToTheEnd() {
        String url = ContentServer.URL + "/videos/intro.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(2000, 0));

        // The screen in front (the map, here About) plays the video its map spec requires.
        NavigationSystemImpl.getInstance().navigateToAbout();
        AboutActivity screen = open(null, AboutActivity.class);
        engine().navigationManager().navigateToVideo(url, "intro", true, null);
        VideoActivity activity = open(screen, VideoActivity.class);
        shadowOf(activity).setIsTaskRoot(false); // it lies over the screen that opened it
        View close = activity.findViewById(R.id.close_video_button);
        assertEquals(View.GONE, close.getVisibility());
        assertFalse(engine().appStateManager().isVideoAlreadySeen("intro"));

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertTrue(engine().appStateManager().isVideoAlreadySeen("intro"));

        close.performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
