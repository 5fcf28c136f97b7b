package com.zaltavik.ondago.engine.ui.banner;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.ContentServer;
import com.zaltavik.ondago.activity.tundra.TundraWebBrowserActivity;
import com.zaltavik.ondago.application.settings.AppSettingsActivity;
import com.zaltavik.shared.mobile.engine.EngineMobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A banner carousel (the one a screen's bannerCarouselWidgetItem asks for) loads the promo
 * banners of its banners.json; for a user without Pro the ad banner stays in the rotation (the ads
 * stand-in fills it with nothing), and a touched promo banner opens its page.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerCarouselViewImplTest extends AppTest {

    @Test
    public void carouselShowsThePromoBannersAndATouchedOneOpensItsPage() {
        AppSettingsActivity screen = openLink("ondago://settings", AppSettingsActivity.class);
        View section = EngineMobile.INSTANCE.bannerCarouselBridge()
                .createBannerCarouselView(ContentServer.URL + "/banners/banners.json", false);
        screen.addContentView(section, new ViewGroup.LayoutParams(1080, 200));

        waitUntil("the banners loaded", () -> carousel(section) != null && carousel(section).getAdapter() != null, 10000);
        BannerCarouselViewImpl carousel = carousel(section);
        assertEquals(3, carousel.getAdapter().getItemCount()); // two promo banners and the ad
        carousel.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        carousel.layout(0, 0, 1080, 200);
        assertEquals(BannerImageView.class, carousel.getChildAt(0).getClass());

        carousel.getChildAt(0).performClick();
        TundraWebBrowserActivity page = open(screen, TundraWebBrowserActivity.class);
        assertEquals(ContentServer.URL + "/news.html", page.getIntent().getStringExtra(TundraWebBrowserActivity.PARAM_URL));
    }

    private static BannerCarouselViewImpl carousel(View view) {
        if (view instanceof BannerCarouselViewImpl) {
            return (BannerCarouselViewImpl) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BannerCarouselViewImpl found = carousel(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
