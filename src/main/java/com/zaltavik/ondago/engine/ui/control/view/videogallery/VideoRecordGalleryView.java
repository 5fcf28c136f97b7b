/*
 * A single-video gallery widget: a RelativeLayout that shows at most one video in a VideoView with
 * a custom media controller, a one-dot page indicator, add and remove buttons, a "no video" label
 * and a progress spinner. addVideo and removeVideo set videoPath and the indicator count, and
 * adjustButtonsVisibility derives the inline buttons, label and video visibility from videoPath
 * together with the canAdd and canRemove flags. The controller's fullscreen button moves the
 * VideoView and indicator out of this layout into an overlay placed in the activity's content
 * view, and closeFullscreen moves them back. timeElapsed carries the playback position across each
 * move and each prepare, so playback resumes where it stopped.
 */
package com.zaltavik.ondago.engine.ui.control.view.videogallery;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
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
import android.widget.VideoView;

import com.raldelio.ondagocommon.file.GenericFile;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.rd.PageIndicatorView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Every child is built in code by initialize, which both constructors call. canAdd and canRemove
 * are still false at that point, so the add and remove buttons start hidden until setCanAdd or
 * setCanRemove is called.
 */
public class VideoRecordGalleryView extends RelativeLayout{

    private static final String TAG = "VideoRecordGalleryView";
    private boolean isFullScreen = false;
    private VideoView videoView;
    private RelativeLayout fullscreenView;
    private PageIndicatorView pageIndicator;
    private Button removeButton;
    private Button fullScreenRemoveButton;
    private ImageButton addButton;
    /**
     * Owner-set flags; visibility combines them with whether videoPath is set.
     */
    private boolean canAdd, canRemove;
    private VideoRecordGalleryView.OnAddListener addListener;
    private VideoRecordGalleryView.OnRemoveListener removeListener;
    private TextView noVideoLabel;
    private ProgressBar progressBar;
    /**
     * Params the VideoView gets during initialize; addScrollGalleryViewToProperParent replaces
     * them with its own each time it attaches the view.
     */
    RelativeLayout.LayoutParams videoLabelLayoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

    /**
     * Playback position in milliseconds, as returned by VideoView.getCurrentPosition. It is saved
     * before each move between parents, reapplied by seekTo after reattaching and in onPrepared,
     * and reset to 0 by removeVideo.
     */
    int timeElapsed = 0;
    /**
     * Either the remote URL or the local path of the current video. Null means no video is loaded,
     * which is the state adjustButtonsVisibility keys on.
     */
    private String videoPath = null;
    private CustomMediaController customMediaController;

    /**
     * Children are added in this order: button container, page indicator, no-video label, then the
     * video view and progress bar through addScrollGalleryViewToProperParent. Later children draw
     * above earlier ones.
     */
    private void initialize(Context context, AttributeSet attrs) {


     /*
        video view instance
       */
        videoView = new VideoView(context);
        videoView.setBackgroundColor(Color.WHITE);
        customMediaController = new CustomMediaController(context);
        customMediaController.setAnchorView(videoView);
        videoView.setMediaController(customMediaController);




    /*
    container for add, remove, fullscreen buttons
     */
        LinearLayout buttonContainerLayout = new LinearLayout(context);
        // The id lets the video view be placed BELOW this container through RelativeLayout rules.
        buttonContainerLayout.setId(R.id.image_gallery_buttons_container);
        buttonContainerLayout.setGravity(Gravity.RIGHT);
        RelativeLayout.LayoutParams buttonContainerLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonContainerLayoutParams.topMargin  = 16;
        // 8 dp converted to pixels: at density 2.0 this is Math.round(16.0) = 16 px, whereas
        // topMargin on the previous line is 16 raw pixels at any density.
        buttonContainerLayoutParams.rightMargin  = Math.round(8 * context.getResources().getDisplayMetrics().density);
        buttonContainerLayout.setLayoutParams(buttonContainerLayoutParams);
        addView(buttonContainerLayout);



    /*
    remove button
     */
        removeButton = new Button(context);
        removeButton.setBackgroundColor(Color.TRANSPARENT);
        removeButton.setTextColor(Color.parseColor("#147efb"));
        removeButton.setText(R.string.remove_photo);
        RelativeLayout.LayoutParams removeButtonLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        removeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        removeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        removeButtonLayoutParams.topMargin  = 16;
        removeButtonLayoutParams.rightMargin  = Math.round(8 * context.getResources().getDisplayMetrics().density);
        removeButton.setLayoutParams(removeButtonLayoutParams);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleRemoveButtonClicked();
            }
        });
        // canRemove is false during construction, so this yields GONE; later changes go through
        // adjustButtonsVisibility.
        removeButton.setVisibility(canRemove ? View.VISIBLE : View.GONE);
        buttonContainerLayout.addView(removeButton);



    /*
    add button
     */
        addButton = new ImageButton(context);
        addButton.setId(R.id.image_gallery_add_button);
        addButton.setBackgroundColor(Color.TRANSPARENT);
        Drawable d = getResources().getDrawable(R.drawable.ic_add_video);
        d.setBounds(new Rect(0, 0, 40, 40));
        addButton.setImageDrawable(d);
        RelativeLayout.LayoutParams addButtonLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        addButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addButtonLayoutParams.rightMargin = Math.round(8 * context.getResources().getDisplayMetrics().density);
        addButton.setLayoutParams(addButtonLayoutParams);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleAddButtonClicked();
            }
        });
        addButton.setVisibility(canAdd ? View.VISIBLE : View.GONE);
        buttonContainerLayout.addView(addButton);



    /*
    page indicator
    */
        pageIndicator = new PageIndicatorView(context);
        // The count doubles as the gallery's video count: 0 with no video, set to 1 by addVideo,
        // decremented by removeVideo, and read back by getVideoCount.
        pageIndicator.setCount(0);
        pageIndicator.setSelectedColor(Color.parseColor("#dddddd"));
        pageIndicator.setUnselectedColor(Color.parseColor("#555555"));
        RelativeLayout.LayoutParams pageIndicatorViewLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pageIndicatorViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        pageIndicatorViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        pageIndicatorViewLayoutParams.bottomMargin = 40;
        pageIndicator.setLayoutParams(pageIndicatorViewLayoutParams);
        // Appended to this layout now; fullscreen mode moves it to the overlay and back with the
        // same helper.
        addPageIndicatorViewToProperParent(this);



        /*
         no videos yet label
         */
        noVideoLabel = new TextView(context);
        noVideoLabel.setText(R.string.no_video);
        noVideoLabel.setTextSize(24);
        noVideoLabel.setTypeface(Typeface.DEFAULT_BOLD);
        noVideoLabel.setTextColor(Color.parseColor("#DDDDDD"));
        RelativeLayout.LayoutParams noVideoLabelLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        noVideoLabelLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        noVideoLabel.setLayoutParams(noVideoLabelLayoutParams);
        // Visible at start because no video is loaded yet.
        noVideoLabel.setVisibility(VISIBLE);
        addView(noVideoLabel);

        /*
        progress bar
         */
        progressBar = new ProgressBar(context);
        // Starts hidden and is attached later by addScrollGalleryViewToProperParent, after the
        // video view, so it draws above it.
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressBarParams);

        customMediaController.setFullscreenClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // The position is saved before the VideoView is detached, so the reattach in the
                // overlay can seek back to it.
                timeElapsed = videoView.getCurrentPosition();
                //Play video in full screen
                if (fullscreenView == null){
                fullscreenView = VideoRecordGalleryView.this.createFullscreenView(context, attrs);
                    if (OndagoApplication.sharedInstance().getCurrentActivity() != null) {
                        ViewGroup parent = getFullscreenContentView();
                        if (parent != null) {
                            parent.addView(fullscreenView);
                            // The video view and indicator must leave this layout before being
                            // added to the overlay, because Android throws IllegalStateException
                            // when adding a view that still has a parent.
                            VideoRecordGalleryView.this.removeView(videoView);
                            VideoRecordGalleryView.this.removeView(pageIndicator);
                            // fullscreenView is already non-null here, so the helper takes its
                            // fullscreen branch and fills the overlay.
                            addScrollGalleryViewToProperParent(fullscreenView);
                            addPageIndicatorViewToProperParent(fullscreenView);

                            // The overlay takes focus so its key listener receives the back key.
                            fullscreenView.setFocusableInTouchMode(true);
                            fullscreenView.requestFocus();
                            fullscreenView.setOnKeyListener(new OnKeyListener() {
                                @Override
                                public boolean onKey(View v, int keyCode, KeyEvent event) {
                                    // Acting only on ACTION_UP handles each back press once rather
                                    // than on both down and up; returning true consumes it.
                                    if (event.getAction() == KeyEvent.ACTION_UP) {
                                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                            closeFullscreen();
                                            return true;
                                        }
                                    }
                                    return false;
                                }
                            });
                        }
                    }
                }
            }
        });

     /*
        params for the video view
       */
        videoLabelLayoutParams.addRule(CENTER_IN_PARENT);
        videoLabelLayoutParams.addRule(RelativeLayout.BELOW, R.id.image_gallery_buttons_container);
        videoLabelLayoutParams.rightMargin = 30;
        videoLabelLayoutParams.leftMargin= 30;

        videoView.setLayoutParams(videoLabelLayoutParams);
        videoView.setVisibility(VISIBLE);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Runs each time a source finishes preparing. It clears the spinner that addVideo
                // showed, drops the white placeholder background so frames show, and leaves the
                // video paused at timeElapsed rather than playing.
                hideProgress();
                videoView.setBackgroundColor(Color.TRANSPARENT);
                videoView.seekTo(timeElapsed);
                videoView.pause();

            }
        });

        // At this point the children are container 0, indicator 1 and label 2, so the video view
        // goes to index 3 and the progress bar is appended above it; start is also called with
        // timeElapsed still 0.
        addScrollGalleryViewToProperParent(this);
    }


    public VideoRecordGalleryView(final Context context) {
        super(context);
        initialize(context,null);
    }

    public VideoRecordGalleryView(final Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initialize(context,attrs);
    }


    private void handleAddButtonClicked() {
        if (addListener != null) {
            addListener.handleAddTouched();
        }
    }

    /**
     * Both the inline and fullscreen remove buttons route here. The listener receives the current
     * playback position in milliseconds; nothing is removed here, so removal happens only if the
     * listener calls removeVideo.
     */
    private void handleRemoveButtonClicked() {
        if (removeListener != null) {
            int videoPosition = videoView.getCurrentPosition() ;
            removeListener.handleRemoveTouched(videoPosition) ;
        }
    }


    /**
     * A remote URL takes precedence over a local path. For a URL, the authenticated user's JWT
     * goes into the header map passed to setVideoURI under the key "token"; the token is fetched
     * even when only the local path is used.
     */
    public void addVideo(GenericFile file){
        String token = OndagoApplication.sharedInstance().getEngine().authenticationManager().getAuthenticatedUser().getEvoualaJWTToken();
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        if (file.getUrl() != null)
        {
            videoView.setVideoURI(Uri.parse(file.getUrl()),params);
        videoPath = file.getUrl();}
        else
        {
            videoView.setVideoPath(file.getPath());
            videoPath = file.getPath();
        }

        // Set to 1, not incremented, so adding again replaces the video and the count stays 1.
        pageIndicator.setCount(1);
        noVideoLabel.setVisibility(GONE);
        // The spinner stays up until onPrepared hides it.
        showProgress(0);

        // With videoPath now set, the add button hides and the remove button shows if canRemove is
        // true.
        adjustButtonsVisibility();
    }

    /**
     * Expects a loaded video: the count goes from 1 to 0 and videoPath is handed to File. Playback
     * stops, the source is cleared, and the saved position returns to 0 so the next video starts
     * at the beginning.
     */
    public void removeVideo() {
        videoView.stopPlayback();
        videoView.setVideoURI(null);
        timeElapsed = 0;
        pageIndicator.setCount(pageIndicator.getCount()-1);

        // With no video left, an open overlay is closed so the user returns to the inline layout.
        if (fullscreenView != null && pageIndicator.getCount() == 0) {
            closeFullscreen();
        }
        pageIndicator.getCount();

        // For a local path this removes the recording from storage; File.delete reports failure by
        // returning false rather than throwing.
        File f = new File(videoPath);
        f.delete();
        videoPath = null;
        // Returns to the no-video state: label visible, video view invisible, spinner hidden, and
        // the add button shown if canAdd is true.
        adjustButtonsVisibility();
    }

    public void selecVideo(int index)
    {

    }


    /**
     * Each setter reapplies visibility at once, so the flags can change while a video is loaded.
     */
    public void setCanAdd(boolean b) {
        this.canAdd = b;
        adjustButtonsVisibility();
    }

    public void setCanRemove(boolean b) {
        this.canRemove = b;
        adjustButtonsVisibility();
    }

    public void setOnAddListener(VideoRecordGalleryView.OnAddListener l) {
        this.addListener = l;
    }

    public void setOnRemoveListener(VideoRecordGalleryView.OnRemoveListener l) {
        this.removeListener = l;
    }

    /**
     * Reads the indicator's count, which addVideo sets to 1 and removeVideo lowers by 1.
     */
    public int getVideoCount() {
        return pageIndicator.getCount();
    }

    /**
     * Detaches both listeners only. The loaded video, videoPath and the can flags stay as they
     * were, and visibility is recomputed from them.
     */
    public void reset() {

        this.addListener = null;
        this.removeListener = null;

        adjustButtonsVisibility();

    }

    public void showProgress(double val) {

        progressBar.setVisibility(VISIBLE);

    }

    public void hideProgress() {
        progressBar.setVisibility(GONE);
    }

    /**
     * Worked case: with canAdd and canRemove both true and a video loaded, add is GONE and remove
     * is VISIBLE; after removeVideo, add is VISIBLE and remove is GONE. fullScreenRemoveButton
     * stays null until the overlay is first built, hence its null check.
     */
    private void adjustButtonsVisibility() {

        if (addButton != null) {
            if (!canAdd || videoPath != null) {
                addButton.setVisibility(GONE);
            } else if (canAdd) {
                addButton.setVisibility(VISIBLE);
            }
        }

        if (removeButton != null) {
            if (!canRemove || videoPath == null) {
                removeButton.setVisibility(GONE);
            } else {
                removeButton.setVisibility(VISIBLE);
            }
        }

        // The fullscreen remove button ignores videoPath: it shows only when canRemove is set.
        if (fullScreenRemoveButton != null) {
            if (canRemove) {
                fullScreenRemoveButton.setVisibility(VISIBLE);
            } else {
                fullScreenRemoveButton.setVisibility(GONE);
            }
        }

        // addVideo shows the progress bar while a new source prepares; onPrepared hides it.
        if (videoPath != null){
            noVideoLabel.setVisibility(INVISIBLE);
            videoView.setVisibility(VISIBLE);

        }
        else {
            noVideoLabel.setVisibility(VISIBLE);
            videoView.setVisibility(INVISIBLE);
            hideProgress();
        }
    }


    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if(visibility == VISIBLE){
            videoView.setVisibility(videoPath != null ? VISIBLE : INVISIBLE);
        }
        else{
            videoView.stopPlayback();
            videoView.setVisibility(GONE);
        }
    }

    /**
     * Adds the video view as a child of the specified parent and resumes playback
     */
    private void addScrollGalleryViewToProperParent(ViewGroup parent) {
        // Fullscreen branch: the video fills the overlay, centred.
        if (fullscreenView != null) {
            RelativeLayout.LayoutParams viewLabelLayoutParamsFullScreen = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            viewLabelLayoutParamsFullScreen.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoView.setLayoutParams(viewLabelLayoutParamsFullScreen);
            parent.addView(videoView);

        } else {
            RelativeLayout.LayoutParams viewLabelLayoutParamsFullScreen = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            viewLabelLayoutParamsFullScreen.addRule(RelativeLayout.BELOW, R.id.image_gallery_buttons_container);
            viewLabelLayoutParamsFullScreen.addRule(RelativeLayout.CENTER_IN_PARENT);

            viewLabelLayoutParamsFullScreen.rightMargin = 16;
            viewLabelLayoutParamsFullScreen.leftMargin= 16;
            viewLabelLayoutParamsFullScreen.topMargin = 16;
            videoView.setLayoutParams(viewLabelLayoutParamsFullScreen);
            // Inserted just after noVideoLabel so it draws above the label but below later
            // children. After closing fullscreen the children are container 0, label 1 and
            // progress bar 2, so the video goes to index 2 and the spinner, now at 3, stays on
            // top. If the label is not a child, indexOfChild gives -1, and index 0 is used.
            parent.addView(videoView, parent.indexOfChild(noVideoLabel) + 1);
        }
        // the progress bar stays attached to this view once added
        if (progressBar.getParent() == null) {
            addView(progressBar);
        }
        // Resumes from the saved position on every attach, including the first one in initialize,
        // where timeElapsed is 0.
        videoView.seekTo(timeElapsed);
        videoView.start();
    }

    /**
     * Adds a page indicator View as a child of the specified parent
     */
    private void addPageIndicatorViewToProperParent(ViewGroup parent) {
        // Appended last, so after closing fullscreen the indicator sits above the other children.
        parent.addView(pageIndicator);

    }

    /**
     * Creates a background RelativeLayout for the video view
     * in full screen mode
     */
    private RelativeLayout createFullscreenView(Context context, AttributeSet attrs) {
        RelativeLayout fullScreenView = new RelativeLayout(context);
        if (OndagoApplication.sharedInstance().getCurrentActivity() != null &&
                OndagoApplication.sharedInstance().getCurrentActivity().getSupportActionBar() != null) {
            OndagoApplication.sharedInstance().getCurrentActivity().getSupportActionBar().hide();
        }
        fullScreenView.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams fullScreenLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        fullScreenView.setLayoutParams(fullScreenLayoutParams);

        /**
         * Close fullscreen button
         */
        Button closeFullscreenButton = new Button(context);
        closeFullscreenButton.setBackgroundColor(Color.TRANSPARENT);
        closeFullscreenButton.setTextColor(Color.WHITE);
        closeFullscreenButton.setText(R.string.close_gallery);
        RelativeLayout.LayoutParams closeFullscreenButtonLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeFullscreenButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        closeFullscreenButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeFullscreenButtonLayoutParams.topMargin  = 16;
        closeFullscreenButtonLayoutParams.leftMargin  = 16;
        closeFullscreenButton.setLayoutParams(closeFullscreenButtonLayoutParams);
        closeFullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFullscreen();
            }
        });
        fullScreenView.addView(closeFullscreenButton);

        /**
         * Full Screen remove button
         */
        fullScreenRemoveButton = new Button(context);
        fullScreenRemoveButton.setBackgroundColor(Color.TRANSPARENT);
        fullScreenRemoveButton.setTextColor(Color.WHITE);
        fullScreenRemoveButton.setText(R.string.remove_photo);
        RelativeLayout.LayoutParams removeButtonLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        removeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        removeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        removeButtonLayoutParams.topMargin  = 16;
        removeButtonLayoutParams.rightMargin  = 16;
        fullScreenRemoveButton.setLayoutParams(removeButtonLayoutParams);
        fullScreenRemoveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handleRemoveButtonClicked();
            }
        });
        fullScreenRemoveButton.setVisibility(canRemove ? View.VISIBLE : View.GONE);
        fullScreenView.addView(fullScreenRemoveButton);

        return fullScreenView;
    }

    /**
     * Returns the ViewGroup that will contain the fullscreenView
     */
    private ViewGroup getFullscreenContentView() {
        if (OndagoApplication.sharedInstance().getCurrentActivity() != null) {
            return (ViewGroup) (OndagoApplication.sharedInstance().getCurrentActivity().findViewById(android.R.id.content));
        } else {
            return null;
        }
    }

    /**
     * Closes the gallery fullscreen View
     */
    private void closeFullscreen() {

        // The position is saved before the video view leaves the overlay, so the inline reattach
        // can seek back to it.
        timeElapsed = videoView.getCurrentPosition();

        if (fullscreenView != null) {

            // Removed from the overlay first, for the same single-parent rule as when opening.
            fullscreenView.removeView(videoView);
            fullscreenView.removeView(pageIndicator);
            if (OndagoApplication.sharedInstance().getCurrentActivity() != null) {
                ViewGroup parent = getFullscreenContentView();
                if (parent != null) {
                    parent.removeView(fullscreenView);
                }
            }
            // Must be cleared before the next call, which takes its inline branch only when
            // fullscreenView is null; it also lets the fullscreen button build a fresh overlay
            // next time.
            fullscreenView = null;
            addScrollGalleryViewToProperParent(VideoRecordGalleryView.this);
            addPageIndicatorViewToProperParent(VideoRecordGalleryView.this);
            if (OndagoApplication.sharedInstance().getCurrentActivity() != null &&
                    OndagoApplication.sharedInstance().getCurrentActivity().getSupportActionBar() != null) {
                OndagoApplication.sharedInstance().getCurrentActivity().getSupportActionBar().show();
            }
        }
    }
    /* Listeners' interfaces */
    public interface OnAddListener {
        /**
         * Called from the inline add button only; no video is added by this view itself.
         */
        void handleAddTouched();
    }
    public interface OnRemoveListener {
        /**
         * position is the playback position in milliseconds from getCurrentPosition, not a list
         * index.
         */
        void handleRemoveTouched(int position);
    }

}
