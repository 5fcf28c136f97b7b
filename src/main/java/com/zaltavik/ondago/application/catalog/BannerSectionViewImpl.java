/*
 * Shows a banner section in one of three exclusive states: a progress bar while loading, a message
 * label on error, or a banner carousel once one is supplied. init inflates the layout, looks up
 * the progress bar and label, and starts in the loading state. setBannerCarouselView later moves
 * the supplied carousel into the inner LinearLayout and switches to the banner state. The dp
 * height from setHeight is converted to pixels twice: once for the carousel's layout params when
 * it is set, and again in onMeasure. A setHeight call made after the carousel is set therefore
 * changes only the measured height.
 */
package com.zaltavik.ondago.application.catalog;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldelio.ondagocommon.application.catalog.BannerSectionView;
import com.raldelio.ondagocommon.application.catalog.BannerSectionViewDelegate;
import com.raldelio.ondagocommon.ui.UIControl;
import com.raldelio.ondagocommon.ui.banner.BannerCarouselView;
import com.zaltavik.ondago.R;

public class BannerSectionViewImpl extends FrameLayout implements BannerSectionView {

    public BannerSectionViewImpl(Context context) {
        super(context);
        init();
    }

    public BannerSectionViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BannerSectionViewImpl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Held as a plain View so visibility and layout calls apply directly. It stays null until
     * setBannerCarouselView accepts a carousel, which is why every mode switch checks it.
     */
    private View bannerCarouselView;
    private ProgressBar progressBar;
    private TextView messageTextView;

    /**
     * Banner height in dp. It is 0 until setHeight is called, and getHeightFromDPI replaces only
     * negative values with 150 dp.
     */
    private int height;

    private UIControl control;

    private BannerSectionViewDelegate delegate;

    private void init() {

        inflate(getContext(), R.layout.view_banner_section, this);

        progressBar = this.findViewById(R.id.progressBar);
        messageTextView = this.findViewById(R.id.messageTextView);

        // The carousel is still null here, so only the progress bar and label change, and the
        // progress bar shows until a carousel or an error arrives.
        this.switchToLoadingMode();

        // Only logs the new system UI visibility flags; it changes no state.
        this.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                Log.d("BannerSectionViewImpl", Integer.toString(visibility));
            }
        });
    }

    /**
     * Each mode switch sets all three children, so at most one of them is visible. The null checks
     * let it run before a carousel exists.
     */
    private void switchToLoadingMode() {
        if (progressBar != null) progressBar.setVisibility(VISIBLE);
        if (messageTextView != null) messageTextView.setVisibility(GONE);

        if(bannerCarouselView != null) bannerCarouselView.setVisibility(GONE);
    }

    private void switchToBannerMode() {
        //Intended to be called in setBannerCarouselView
        if (progressBar != null) progressBar.setVisibility(GONE);
        if (messageTextView != null) messageTextView.setVisibility(GONE);

        if(bannerCarouselView != null) bannerCarouselView.setVisibility(VISIBLE);
    }

    private void switchToErrorMode() {
        //Intended to be called in displayErrorLoadingBannerMessage.
        if (progressBar != null) progressBar.setVisibility(GONE);
        if (messageTextView != null) messageTextView.setVisibility(VISIBLE);

        if(bannerCarouselView != null) bannerCarouselView.setVisibility(GONE);
    }

    /**
     * Scales the dp height by the screen density and rounds to the nearest pixel. For example, 100
     * on a 2.0 density screen gives 200 px, and -1 falls back to 150 dp, which is 300 px there.
     */
    private int getHeightFromDPI() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height >= 0 ? height : 150, metrics);
        int heightPixels = Math.round(px);
        return heightPixels;
    }

    @Override
    public void setDelegate(BannerSectionViewDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure measures the children first, and only the height is then replaced, so
        // the parent's height spec is ignored.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(getMeasuredWidth(), getHeightFromDPI());
    }

    @Override
    public UIControl getControl() {
        return control;
    }

    @Override
    public void setControl(UIControl control) {
        this.control = control;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public BannerCarouselView getBannerCarouselView() {
        return (BannerCarouselView) this.bannerCarouselView;
    }

    @Override
    public void setBannerCarouselView(BannerCarouselView bannerCarouselView) {
        // Silently ignores null and any carousel that is not an Android View, since it has to be
        // added to the view tree.
        if(bannerCarouselView == null || !(bannerCarouselView instanceof View)) return;


        this.bannerCarouselView = (View) bannerCarouselView;


        //Set the size of the Banner
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                getHeightFromDPI());

        // LinearLayout params because the carousel goes into the LinearLayout found below. The
        // height is the dp value current at this call.
        this.bannerCarouselView.setLayoutParams(params);

        //Remove bannerView from its current parent
        ViewParent parent = this.bannerCarouselView.getParent();
        // A View can have only one parent and addView throws if it already has one, so the
        // carousel is detached first. This also lets a carousel shown elsewhere be moved here.
        if(parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this.bannerCarouselView);
        }
        ((LinearLayout) findViewById(R.id.viewBannerSectionLayout)).addView(this.bannerCarouselView);

        this.switchToBannerMode();
    }

    @Override
    public void displayLoadingMessage(String message) {
        // The text is set first, then the mode is switched.
        if (messageTextView != null) messageTextView.setText(message);
        this.switchToLoadingMode();
    }

    @Override
    public void displayErrorLoadingBannerMessage(String message) {
        if (messageTextView != null) messageTextView.setText(message);
        this.switchToErrorMode();
    }
}
