/*
 * Displays a trail-condition summary: counts of open, caution and closed trails, an
 * open-out-of-total line, a percentage, a scrolling alert line, a large general status icon and
 * three small legend icons. An outside controller drives it through the
 * TrailHubActivitySummaryView interface, setting texts, counts, status and button visibility.
 * Clicks on the logo, more-info and close buttons go back out through the delegate. Images are
 * fetched asynchronously with the application's shared Volley ImageLoader and set on their
 * ImageViews when each response arrives; the small icons are requested once at construction, the
 * large one on each status change.
 */
package com.zaltavik.ondago.engine.ui.trailhub;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.raldelio.ondagocommon.ui.UIControl;
import com.raldelio.ondagocommon.ui.trailhub.TrailHubActivitySummaryControl;
import com.raldelio.ondagocommon.ui.trailhub.TrailHubActivitySummaryView;
import com.raldelio.ondagocommon.ui.trailhub.TrailHubActivitySummaryViewDelegate;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;

public class TrailHubActivitySummaryViewImpl extends LinearLayout implements TrailHubActivitySummaryView {

    /**
     * Large icon addresses, one per status group, chosen by setOrganizationStatus for the general
     * icon.
     */
    private static final String OPEN_LARGE_ICON_URL    = "https://www.trailhub.org/img/embed/status-active-large.png";
    private static final String CAUTION_LARGE_ICON_URL = "https://www.trailhub.org/img/embed/status-caution-large.png";
    private static final String CLOSED_LARGE_ICON_URL  = "https://www.trailhub.org/img/embed/closed-trail-large.png";
    /**
     * Small legend icon addresses, each loaded once into its own ImageView by loadSmallIcons.
     */
    private static final String OPEN_SMALL_ICON_URL    = "https://www.trailhub.org/img/new/status-active.png";
    private static final String CAUTION_SMALL_ICON_URL = "https://www.trailhub.org/img/new/status-caution.png";
    private static final String CLOSED_SMALL_ICON_URL  = "https://www.trailhub.org/img/new/status-closed.png";

    private static final String TAG = "TrailHub Summary";

    /**
     * Kept only so getControl can hand it back; nothing else in this view reads it.
     */
    private TrailHubActivitySummaryControl      control;
    /**
     * May stay null; every click handler checks it, so clicks before setDelegate are ignored.
     */
    private TrailHubActivitySummaryViewDelegate delegate;

    /**
     * These views are looked up once in init() and reused by the setters; they are null until
     * inflate has run.
     */
    private TextView  openedTextView;
    private TextView  cautionTextView;
    private TextView  closedTextView;
    private TextView  percentageTextView;
    private TextView  openedOnTotalTextView;
    private TextView  alertInfoMarqueeTextView;
    private Button    moreInfoLinkButton;
    private Button    closeButton;
    private ImageView trailHubLogoImageView;
    private ImageView generalIcon;
    private ImageView openSmallIcon;
    private ImageView cautionSmallIcon;
    private ImageView closedSmallIcon;

    public TrailHubActivitySummaryViewImpl(Context context) {
        super(context);
        init();
    }

    public TrailHubActivitySummaryViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrailHubActivitySummaryViewImpl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflates into this layout itself, so the findViewById calls below search the inflated
        // children.
        inflate(getContext(), R.layout.view_trailhub_activity_summary, this);

        trailHubLogoImageView = (ImageView) findViewById(R.id.trailHubLogoImageView);
        // Each listener reads the delegate at click time, so a delegate set later still receives
        // clicks.
        trailHubLogoImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.handleTrailHubLogoClicked();
                }
            }
        });

        percentageTextView        = (TextView) findViewById(R.id.trailHubPercentageTextView);
        openedOnTotalTextView     = (TextView) findViewById(R.id.trailHubOpenedOnTotalTextView);
        openedTextView            = (TextView) findViewById(R.id.trailHubOpenedTextView);
        cautionTextView           = (TextView) findViewById(R.id.trailHubCautionTextView);
        closedTextView            = (TextView) findViewById(R.id.trailHubClosedTextView);
        alertInfoMarqueeTextView  = (TextView) findViewById(R.id.alertInfoMarqueeTextView);

        moreInfoLinkButton = (Button) findViewById(R.id.more_info_button);
        moreInfoLinkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.handleMoreInfoLinkClicked();
                }
            }
        });

        closeButton = (Button) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.handleCloseButtonClicked();
                }
            }
        });

        generalIcon      = (ImageView) findViewById(R.id.trailsConditionsGeneralIcon);
        openSmallIcon    = (ImageView) findViewById(R.id.trailHubOpenSmallIcon);
        cautionSmallIcon = (ImageView) findViewById(R.id.trailHubCautionSmallIcon);
        closedSmallIcon  = (ImageView) findViewById(R.id.trailHubClosedSmallIcon);

        // Started at the end of init(), after the small icon fields are assigned, because the
        // Volley callbacks write into them.
        loadSmallIcons();
    }

    private void loadSmallIcons(){
        OndagoEngine.newInstance(getContext()).networkManager();
        // All image requests in this view go through the application's single ImageLoader
        // instance.
        ImageLoader    sharedInstanceImgLoader= OndagoApplication.sharedInstance().getImageLoader();

        sharedInstanceImgLoader.get(OPEN_SMALL_ICON_URL, new com.android.volley.toolbox.ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley may call this first with isImmediate true and a null bitmap before the
                // download finishes, which leaves the icon blank until the later call carries the
                // image.
                openSmallIcon.setImageBitmap(response.getBitmap());
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        sharedInstanceImgLoader.get(CAUTION_SMALL_ICON_URL, new com.android.volley.toolbox.ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                cautionSmallIcon.setImageBitmap(response.getBitmap());
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        sharedInstanceImgLoader.get(CLOSED_SMALL_ICON_URL, new com.android.volley.toolbox.ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                closedSmallIcon.setImageBitmap(response.getBitmap());
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    @Override
    public TrailHubActivitySummaryControl getControl() {
        return control;
    }

    @Override
    public void setControl(UIControl control) {
        // Throws ClassCastException unless given a TrailHubActivitySummaryControl.
        this.control = (TrailHubActivitySummaryControl) control;
    }

    @Override
    public void setDelegate(TrailHubActivitySummaryViewDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setOrganizationStatus(OrganizationStatus status) {
        String iconURL = null;
        // Switching on a null status throws NullPointerException. ACTIVE falls through to OPEN, so
        // both show the open icon; any value not listed here leaves iconURL null and the general
        // icon unchanged.
        switch(status){
            case ACTIVE:
            case OPEN: iconURL = OPEN_LARGE_ICON_URL;
                break;
            case CAUTION: iconURL = CAUTION_LARGE_ICON_URL;
                break;
            case CLOSED: iconURL = CLOSED_LARGE_ICON_URL;
                break;
        }
        if(iconURL != null) {
            ImageLoader sharedInstanceImgLoader= OndagoApplication.sharedInstance().getImageLoader();
            // The image is set from the callback, so the icon updates only once the response
            // arrives, not when this method returns.
            sharedInstanceImgLoader.get(iconURL, new com.android.volley.toolbox.ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    generalIcon.setImageBitmap(response.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }
    }

    @Override
    public void setAlertInfoMarquee(String alertInfos) {
        // Texts longer than 100 characters get ten leading spaces; a 150-character alert becomes
        // 160 characters, while one of exactly 100 is left as is. A null text skips the check and
        // goes straight to setText.
        if(alertInfos != null && alertInfos.length() > 100 )
            alertInfos = "          "+alertInfos;
        alertInfoMarqueeTextView.setText(alertInfos);
        // Selection is what lets the TextView marquee run, and it is reapplied after every text
        // change.
        alertInfoMarqueeTextView.setSelected(true);
    }

    @Override
    public void setAlertInfoMarqueeVisible(boolean visible) {
        // GONE, not INVISIBLE, so a hidden alert line takes no space in the layout.
        alertInfoMarqueeTextView.setVisibility(
                visible ? View.VISIBLE : View.GONE
        );
    }

    @Override
    public void setPercentageOpenedString(String theString) {
        // Shown exactly as given; any formatting of the percentage is done by the caller.
        percentageTextView.setText(theString);
    }

    @Override
    public void setNbOpenedTrails(int nbOpenedTrails) {
        Resources resources = getResources();

        // The localized resource string is the format pattern and the count its only argument, so
        // the pattern decides where the number appears; String.format uses the default locale.
        openedTextView.setText(
                String.format(
                        resources.getString(R.string.trailHub_open),
                        nbOpenedTrails
                )
        );
    }

    @Override
    public void setNbCautionTrails(int nbCautionTrails) {
        Resources resources = getResources();
        cautionTextView.setText(
                String.format(
                        resources.getString(R.string.trailHub_caution),
                        nbCautionTrails
                )
        );
    }

    @Override
    public void setNbClosedTrails(int nbClosedTrails) {
        Resources resources = getResources();
        closedTextView.setText(
                String.format(
                        resources.getString(R.string.trailHub_closed),
                        nbClosedTrails
                )
        );
    }

    @Override
    public void setNbTotalTrails(int nbOpenedTrails, int nbTotalTrails) {
        Resources resources = getResources();
        // Arguments are passed in order opened, then total, so the pattern's first specifier gets
        // the opened count; for 12 of 30 trails the pattern receives 12 then 30.
        openedOnTotalTextView.setText(
                String.format(
                        resources.getString(R.string.trailHub_openedOnTotal),
                        nbOpenedTrails,
                        nbTotalTrails
                )
        );
    }

    @Override
    public void setMoreInfoLinkVisible(boolean visible) {
        // Hidden buttons are GONE and take no space; a hidden button cannot be clicked, so its
        // delegate call cannot fire.
        moreInfoLinkButton.setVisibility(
                visible ? View.VISIBLE : View.GONE
        );
    }

    @Override
    public void setCloseButtonVisible(boolean visible) {
        closeButton.setVisibility(
                visible ? View.VISIBLE : View.GONE
        );
    }



}
