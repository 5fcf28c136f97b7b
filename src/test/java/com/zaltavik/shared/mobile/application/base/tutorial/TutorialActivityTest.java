/*
 * Robolectric tests of the opening tutorial. A @Before step uses reflection to put the current
 * NavigationSystemImpl into the engine's NavigationManager, so that navigateToOpeningTutorial
 * starts TutorialActivity in this test's application. The tests read the ViewPager's current page
 * fragment and compare its labels with strings from the engine's ResourceManager. One test pages
 * with the next button through all four pages and checks that the last click starts
 * StartupActivity with backFromTutorial set; the other taps the welcome page's sign-in button and
 * expects the login screen.
 */
package com.zaltavik.shared.mobile.application.base.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.raldelio.ondagocommon.application.resource.tutorial.OpeningTutorialResources;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.application.StartupActivity;
import com.zaltavik.ondago.application.authentication.UserLoginActivity;
import com.zaltavik.ondago.engine.navigation.NavigationSystemImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The opening tutorial, started the way NavigationManager starts it (the configuration has no
 * white-label tutorial, so the app's own opening tutorial), paged through with "next" up to "close",
 * which goes back to the startup screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest extends AppTest {

    /**
     * The engine outlives each test's application and keeps the NavigationSystemImpl made for the
     * first one, whose context is gone: its NavigationManager gets this application's.
     */
    @Before
    public void navigateInThisApplication() throws Exception {
        // Reflection reaches the private navigationSystem field declared on NavigationManager. If
        // the field is renamed, NoSuchFieldException fails the setup, and it runs before each test
        // because each test has its own application.
        java.lang.reflect.Field system = NavigationManager.class.getDeclaredField("navigationSystem");
        system.setAccessible(true);
        system.set(engine().navigationManager(), NavigationSystemImpl.getInstance());
    }

    @Test
    public void openingTutorialPagesThroughToCloseAndReturnsToStartup() {
        engine().navigationManager().navigateToOpeningTutorial(null);
        TutorialActivity tutorial = open(null, TutorialActivity.class);
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.view_pager);
        Button next = (Button) tutorial.findViewById(R.id.next_button);
        // Four pages, indexes 0 to 3; on the last one the next button's label becomes the close
        // label.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(text(OpeningTutorialResources.WELCOME_PAGE_TITLE), pageTitle(pager));

        next.performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(text(OpeningTutorialResources.WORKS_OFFLINE_TITLE), pageTitle(pager));

        // Two clicks move from page 1 to page 3, the last page, before a single idle lets the
        // pager settle.
        next.performClick();
        next.performClick();
        idle();
        assertEquals(text(OpeningTutorialResources.FOLLOW_US_TITLE), pageTitle(pager));
        assertEquals(tutorial.getString(R.string.tutorial_close_button), next.getText().toString());

        // On the last page the same button closes the tutorial instead of paging on.
        next.performClick();
        idle();
        Intent startup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), startup.getComponent().getClassName());
        // false is the default, so a missing extra fails the check rather than passing.
        assertTrue(startup.getBooleanExtra("backFromTutorial", false));
    }

    @Test
    public void welcomePageOffersSignInThatOpensTheLogin() {
        engine().navigationManager().navigateToOpeningTutorial(null);
        TutorialActivity tutorial = open(null, TutorialActivity.class);
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.view_pager);
        Button signIn = (Button) currentPage(pager).findViewById(R.id.main_action_button);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertEquals(text(OpeningTutorialResources.WELCOME_PAGE_ACTION_BUTTON), signIn.getText().toString());

        signIn.performClick();
        open(tutorial, UserLoginActivity.class);
    }

    private static View currentPage(ViewPager pager) {
        // The cast relies on the adapter's pages being fragments; getView is that page's root view
        // and is null if the fragment's view has not been created.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private static String pageTitle(ViewPager pager) {
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        // Same page lookup as currentPage, then the text of that page's title label.
        return ((TextView) page.getView().findViewById(R.id.title_label)).getText().toString();
    }

    private static String text(TextResource resource) {
        // Expected texts resolve through the engine's ResourceManager, so they follow the
        // localized strings the app loads rather than fixed English.
        return engine().resourceManager().getString(resource);
    }
}
