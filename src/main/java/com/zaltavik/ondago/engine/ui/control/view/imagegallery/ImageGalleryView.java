/*
 * Builds an embeddable image gallery in code: a ScrollGalleryView with a page indicator, add and
 * remove buttons, a no-photo label and a progress bar. Callers push images in through addImage and
 * removeImage. The page indicator's count doubles as the image count, and the medias list mirrors
 * the gallery order; adjustButtonsVisibility uses that list to decide which buttons show. Tapping
 * an image moves the gallery and indicator out of this layout into a black overlay on the current
 * activity's content view, and closeFullscreen moves them back. The add and remove buttons only
 * report taps to the registered listeners and change no images themselves.
 */
package com.zaltavik.ondago.engine.ui.control.view.imagegallery;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.graphics.GenericBitmapImpl;
import com.rd.PageIndicatorView;
import com.veinhorn.scrollgalleryview.MediaInfo;
import com.veinhorn.scrollgalleryview.ScrollGalleryView;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryView extends RelativeLayout {

    private static final String TAG = "ImageGalleryView";

    /**
     * Non-null while the fullscreen overlay exists; addScrollGalleryViewToProperParent picks its
     * layout from this field, not from the parent it is given.
     */
    private RelativeLayout fullscreenView;
    private Button removeButton;
    private ImageButton addButton;
    private ScrollGalleryView scrollGalleryView;
    private PageIndicatorView pageIndicator;
    private TextView noPhotoLabel;
    /**
     * Holds the same MediaInfo entries as the gallery, in the same order, so its size and indexes
     * match the gallery's.
     */
    private List<MediaInfo> medias;
    private boolean canAdd;
    private boolean canRemove;
    /**
     * Records whether the action bar was showing when fullscreen opened, so closing shows it again
     * only in that case.
     */
    private boolean supportActionBarShouldBeVisible = false;
    /**
     * Created anew each time fullscreen opens, so it stays null until the first image tap.
     */
    private Button fullScreenRemoveButton;
    private OnAddListener addListener;
    private OnRemoveListener removeListener;
    /**
     * Zero or less means there is no limit on how many images can be added.
     */
    private int maxAllowedImages;
    private ProgressBar progressBar;

    public ImageGalleryView(Context context) {
        super(context);
        initialize(context, null);
    }

    public ImageGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initialize(context, attrs);
    }

    /**
     * Children are added in drawing order: button container, page indicator, no-photo label and
     * progress bar. The gallery is then inserted at the indicator's index, so the indicator, label
     * and progress bar draw on top of it.
     */
    private void initialize(final Context context, final AttributeSet attrs) {
        medias = new ArrayList<>();

        scrollGalleryView = new ScrollGalleryView(context, attrs);
        scrollGalleryView.setId(View.generateViewId());

        // The fragment manager and a fresh pager id are set only when a current activity exists;
        // without one the gallery keeps its defaults.
        if (OndagoApplication.sharedInstance().getCurrentActivity() != null) {
            scrollGalleryView.setFragmentManager(OndagoApplication.sharedInstance().getCurrentActivity().getSupportFragmentManager());
            scrollGalleryView.getViewPager().setId(View.generateViewId());
        }

        scrollGalleryView.setThumbnailSize(100);

        scrollGalleryView.hideThumbnails();

        scrollGalleryView.addOnImageClickListener(new ScrollGalleryView.OnImageClickListener() {
            @Override
            public void onClick(int position) {
                // The null check stops a second tap from building another overlay while one is
                // open.
                if (fullscreenView == null) {
                    fullscreenView = createFullscreenView(context, attrs);

                    if (OndagoApplication.sharedInstance().getCurrentActivity() != null) {
                        ViewGroup fullScreenContainer = getFullscreenContentView();

                        if (fullScreenContainer != null) {
                            fullScreenContainer.addView(fullscreenView);

                            // A view can have only one parent, so the gallery and indicator must
                            // leave this layout before they are added to the overlay.
                            removeView(scrollGalleryView);
                            removeView(pageIndicator);

                            // fullscreenView is already set at this point, so the gallery is
                            // appended filling the overlay, and the indicator is added after it so
                            // it draws on top.
                            addScrollGalleryViewToProperParent(fullscreenView);
                            addPageIndicatorViewToProperParent(fullscreenView);

                            fullscreenView.setFocusableInTouchMode(true);
                            fullscreenView.requestFocus();
                            fullscreenView.setOnKeyListener(new OnKeyListener() {
                                @Override
                                public boolean onKey(View v, int keyCode, KeyEvent event) {
                                    // Acts only on the key release, so one back press closes the
                                    // overlay once, and returning true keeps the activity from
                                    // handling it too.
                                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                                        closeFullscreen();
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        }
                    }
                }
            }
        });

        scrollGalleryView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the indicator dot in step with the page the user swiped to.
                pageIndicator.setSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        LinearLayout buttonContainer = new LinearLayout(context);
        buttonContainer.setId(R.id.image_gallery_buttons_container);
        buttonContainer.setGravity(Gravity.RIGHT);
        RelativeLayout.LayoutParams buttonContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonContainerParams.addRule(ALIGN_PARENT_TOP);
        buttonContainerParams.addRule(ALIGN_PARENT_RIGHT);
        buttonContainerParams.topMargin = 16;
        // The margin is given in dp and converted to pixels; on a density of 2.0 this is 16 px,
        // while the top margins stay raw pixels.
        buttonContainerParams.rightMargin = Math.round(8 * context.getResources().getDisplayMetrics().density);
        buttonContainer.setLayoutParams(buttonContainerParams);
        addView(buttonContainer);

        removeButton = new Button(context);
        removeButton.setBackgroundColor(Color.TRANSPARENT);
        removeButton.setTextColor(Color.parseColor("#147efb"));
        removeButton.setText(R.string.remove_photo);
        RelativeLayout.LayoutParams removeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        removeParams.addRule(ALIGN_PARENT_RIGHT);
        removeParams.addRule(ALIGN_PARENT_TOP);
        removeParams.topMargin = 16;
        removeParams.rightMargin = Math.round(8 * context.getResources().getDisplayMetrics().density);
        removeButton.setLayoutParams(removeParams);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleRemoveButtonClicked();
            }
        });
        // canAdd and canRemove are still false during construction, so both buttons start hidden
        // until a setter runs adjustButtonsVisibility.
        removeButton.setVisibility(canRemove ? View.VISIBLE : View.GONE);
        buttonContainer.addView(removeButton);

        addButton = new ImageButton(context);
        addButton.setId(R.id.image_gallery_add_button);
        addButton.setBackgroundColor(Color.TRANSPARENT);
        Drawable takePicIcon = getResources().getDrawable(R.drawable.ic_take_picture_icon);
        takePicIcon.setBounds(new Rect(0, 0, 40, 40));
        addButton.setImageDrawable(takePicIcon);
        RelativeLayout.LayoutParams addParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        addParams.addRule(ALIGN_PARENT_TOP);
        addParams.addRule(ALIGN_PARENT_RIGHT);
        addParams.rightMargin = Math.round(8 * context.getResources().getDisplayMetrics().density);
        addButton.setLayoutParams(addParams);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAddButtonClicked();
            }
        });
        addButton.setVisibility(canAdd ? View.VISIBLE : View.GONE);
        buttonContainer.addView(addButton);

        pageIndicator = new PageIndicatorView(context);
        pageIndicator.setCount(0);
        pageIndicator.setSelectedColor(Color.parseColor("#dddddd"));
        pageIndicator.setUnselectedColor(Color.parseColor("#555555"));
        RelativeLayout.LayoutParams pageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pageParams.addRule(CENTER_HORIZONTAL);
        pageParams.addRule(ALIGN_PARENT_BOTTOM);
        pageParams.bottomMargin = 40;
        pageIndicator.setLayoutParams(pageParams);
        addPageIndicatorViewToProperParent(this);

        noPhotoLabel = new TextView(context);
        noPhotoLabel.setText(R.string.no_photo);
        noPhotoLabel.setTextSize(24);
        noPhotoLabel.setTypeface(Typeface.DEFAULT_BOLD);
        noPhotoLabel.setTextColor(Color.parseColor("#DDDDDD"));
        RelativeLayout.LayoutParams noPhotoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        noPhotoParams.addRule(CENTER_IN_PARENT);
        noPhotoLabel.setLayoutParams(noPhotoParams);
        noPhotoLabel.setVisibility(VISIBLE);
        addView(noPhotoLabel);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
        progressBar.setVisibility(GONE);
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarParams.addRule(CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressBarParams);
        addView(progressBar);

        // Runs last because the gallery is inserted at pageIndicator's index, which must already
        // be in this layout.
        addScrollGalleryViewToProperParent(this);
    }

    private void addScrollGalleryViewToProperParent(ViewGroup parent) {
        if (fullscreenView != null) {
            RelativeLayout.LayoutParams galleryParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            galleryParams.addRule(ALIGN_PARENT_TOP);
            galleryParams.addRule(ALIGN_PARENT_LEFT);
            galleryParams.addRule(ALIGN_PARENT_RIGHT);
            galleryParams.addRule(ALIGN_PARENT_BOTTOM);
            scrollGalleryView.setLayoutParams(galleryParams);
            parent.addView(scrollGalleryView);
        } else {
            // In the embedded layout the gallery sits below the button row and stretches to the
            // left, right and bottom edges.
            RelativeLayout.LayoutParams galleryParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            galleryParams.addRule(BELOW, R.id.image_gallery_buttons_container);
            galleryParams.addRule(ALIGN_PARENT_LEFT);
            galleryParams.addRule(ALIGN_PARENT_RIGHT);
            galleryParams.addRule(ALIGN_PARENT_BOTTOM);
            galleryParams.topMargin = 16;
            scrollGalleryView.setLayoutParams(galleryParams);
            // Inserting at the indicator's index places the gallery just before it, so the
            // indicator stays drawn above the gallery.
            parent.addView(scrollGalleryView, parent.indexOfChild(pageIndicator));
        }
    }

    private void addPageIndicatorViewToProperParent(ViewGroup parent) {
        parent.addView(pageIndicator);
    }

    private ViewGroup getFullscreenContentView() {
        if (OndagoApplication.sharedInstance().getCurrentActivity() != null) {
            return (ViewGroup) OndagoApplication.sharedInstance().getCurrentActivity().findViewById(android.R.id.content);
        } else {
            return null;
        }
    }

    private RelativeLayout createFullscreenView(Context context, AttributeSet attrs) {
        final RelativeLayout fullscreenView = new RelativeLayout(context);

        // The action bar's current state is saved before it is hidden so closeFullscreen can
        // restore it.
        if (OndagoApplication.sharedInstance().getCurrentActivity() != null &&
                OndagoApplication.sharedInstance().getCurrentActivity().getSupportActionBar() != null) {
            supportActionBarShouldBeVisible = OndagoApplication.sharedInstance().getCurrentActivity().getSupportActionBar().isShowing();
            OndagoApplication.sharedInstance().getCurrentActivity().getSupportActionBar().hide();
        }

        fullscreenView.setBackgroundColor(Color.BLACK);
        fullscreenView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        Button closeButton = new Button(context);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setText(R.string.close_gallery);
        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeButtonParams.addRule(ALIGN_PARENT_LEFT);
        closeButtonParams.addRule(ALIGN_PARENT_TOP);
        closeButtonParams.topMargin = 16;
        closeButtonParams.leftMargin = 16;
        closeButton.setLayoutParams(closeButtonParams);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFullscreen();
            }
        });
        fullscreenView.addView(closeButton);

        fullScreenRemoveButton = new Button(context);
        fullScreenRemoveButton.setBackgroundColor(Color.TRANSPARENT);
        fullScreenRemoveButton.setTextColor(Color.WHITE);
        fullScreenRemoveButton.setText(R.string.remove_photo);
        RelativeLayout.LayoutParams removeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        removeParams.addRule(ALIGN_PARENT_RIGHT);
        removeParams.addRule(ALIGN_PARENT_TOP);
        removeParams.topMargin = 16;
        removeParams.rightMargin = 16;
        fullScreenRemoveButton.setLayoutParams(removeParams);
        fullScreenRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleRemoveButtonClicked();
            }
        });
        // Set from canRemove only, matching the rule in adjustButtonsVisibility.
        fullScreenRemoveButton.setVisibility(canRemove ? View.VISIBLE : View.GONE);
        fullscreenView.addView(fullScreenRemoveButton);

        //at this point the fullscreenView needs to be put in a parent
        return fullscreenView;
    }

    /**
     * Reverses the image-tap handler: detaches the gallery and indicator, removes the overlay,
     * then re-adds both to this layout.
     */
    private void closeFullscreen() {
        if (fullscreenView != null) {
            fullscreenView.removeView(scrollGalleryView);
            fullscreenView.removeView(pageIndicator);

            if (OndagoApplication.sharedInstance().getCurrentActivity() != null) {
                ViewGroup fullscreenContentView = getFullscreenContentView();
                if (fullscreenContentView != null) {
                    fullscreenContentView.removeView(fullscreenView);
                }
            }
            // Must be cleared before addScrollGalleryViewToProperParent runs, or it would lay the
            // gallery out as fullscreen again.
            fullscreenView = null;

            // The indicator goes back just before the no-photo label, and the gallery is then
            // inserted before the indicator, which restores the original drawing order.
            addView(pageIndicator, indexOfChild(noPhotoLabel));
            addScrollGalleryViewToProperParent(this);

            if (OndagoApplication.sharedInstance().getCurrentActivity() != null &&
                    OndagoApplication.sharedInstance().getCurrentActivity().getSupportActionBar() != null) {
                if (supportActionBarShouldBeVisible) {
                    OndagoApplication.sharedInstance().getCurrentActivity().getSupportActionBar().show();
                }
            }
        }
    }

    private void handleAddButtonClicked() {
        if (addListener != null) {
            addListener.handleAddTouched();
        }
    }

    private void handleRemoveButtonClicked() {
        if (removeListener != null) {
            // Passes the index of the page currently shown; the image stays until removeImage is
            // called with an index.
            removeListener.handleRemoveTouched(scrollGalleryView.getCurrentItem());
        }
    }

    /**
     * Only GenericBitmapImpl images are added; any other image adds nothing but still updates the
     * label and buttons.
     */
    public void addImage(GenericBitmap image) {
        if (image instanceof GenericBitmapImpl) {
            MediaInfo mediaInfo = MediaInfo.mediaLoader(new GenericBitmapImageLoader(image));
            scrollGalleryView.addMedia(mediaInfo);
            // The indicator count serves as the image count, so it must rise with every media
            // added to the gallery.
            pageIndicator.setCount(pageIndicator.getCount() + 1);
            medias.add(mediaInfo);
        }

        if (pageIndicator.getCount() > 0) {
            noPhotoLabel.setVisibility(GONE);
        }

        adjustButtonsVisibility();
    }

    /**
     * index must be within 0 to count - 1, since it is passed straight to the gallery and to
     * medias.remove. When the last image is removed while fullscreen is open, the overlay is
     * closed so an empty black screen is not left up.
     */
    public void removeImage(int index) {
        scrollGalleryView.removeMedia(index);
        pageIndicator.setCount(pageIndicator.getCount() - 1);
        if (fullscreenView != null && pageIndicator.getCount() == 0) {
            closeFullscreen();
        }

        if (pageIndicator.getCount() <= 0) {
            noPhotoLabel.setVisibility(VISIBLE);
        }

        medias.remove(index);

        adjustButtonsVisibility();
    }

    public void removeAllImages() {
        // Each removeImage call removes index 0 and lowers the count by one, so the loop ends when
        // the count reaches 0; medias is empty by then, and clear only makes sure of it.
        while (pageIndicator.getCount() > 0) {
            removeImage(0);
        }
        medias.clear();
        if (pageIndicator.getCount() <= 0) {
            noPhotoLabel.setVisibility(VISIBLE);
        }

        adjustButtonsVisibility();
    }

    public void setCanAdd(boolean canAdd) {
        this.canAdd = canAdd;

        adjustButtonsVisibility();
    }

    public void setCanRemove(boolean canRemove) {
        this.canRemove = canRemove;

        adjustButtonsVisibility();
    }

    public void setMaxAllowedImages(int maxAllowedImages) {
        this.maxAllowedImages = maxAllowedImages;

        adjustButtonsVisibility();
    }

    public void setOnAddListener(OnAddListener addListener) {
        this.addListener = addListener;
    }

    public void setOnRemoveListener(OnRemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    public void selectImage(int index) {
        scrollGalleryView.setCurrentItem(index);
    }

    public int getImageCount() {
        return pageIndicator.getCount();
    }

    /**
     * Listeners are detached first, then every image is removed before the gallery itself is
     * cleared.
     */
    public void reset() {
        addListener = null;
        removeListener = null;
        removeAllImages();
        scrollGalleryView.clearGallery();
    }

    /**
     * progress is a fraction that is scaled to the bar's 0-100 range: 0.375 gives Math.round(37.5)
     * = 38. The bar becomes visible on each call and stays so until hideProgress runs.
     */
    public void showProgress(double progress) {
        Log.d(TAG, "Progress: " + progress);
        progressBar.setVisibility(VISIBLE);
        progressBar.setProgress((int) Math.round(progress * 100), true);
    }

    public void hideProgress() {
        progressBar.setVisibility(GONE);
    }

    /**
     * Called after every change to the images or to the add and remove settings so that the
     * buttons follow the current state.
     */
    private void adjustButtonsVisibility() {
        if (addButton != null) {
            //if we can add and we haven't reached the limit
            if (canAdd && (maxAllowedImages <= 0 || medias.size() < maxAllowedImages)) {
                if (canAdd) {
                    addButton.setVisibility(View.VISIBLE);
                }
            } else {
                addButton.setVisibility(View.GONE);
            }
        }

        if (removeButton != null) {
            // The embedded remove button also needs at least one image, so it is hidden in an
            // empty gallery.
            if (canRemove && medias.size() != 0) {
                removeButton.setVisibility(View.VISIBLE);
            } else {
                removeButton.setVisibility(View.GONE);
            }
        }

        // The fullscreen remove button does not look at the image count. It is shown when
        // canRemove is true and hidden otherwise.
        if (fullScreenRemoveButton != null) {
            if (canRemove) {
                fullScreenRemoveButton.setVisibility(View.VISIBLE);
            } else {
                fullScreenRemoveButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Notified when the add button is tapped; adding the image is left to the listener.
     */
    public interface OnAddListener {
        void handleAddTouched();
    }

    /**
     * Receives the index of the page shown when remove was tapped.
     */
    public interface OnRemoveListener {
        void handleRemoveTouched(int index);
    }
}
