/*
 * Runs a full-screen video screen: setup loads a local file, hides the close button and the
 * control bar, and wires listeners for play/pause, close, playback progress, finish and touch.
 * Closing stores the video's seen flag in app state and, for a signed-in non-anonymous user, in
 * their user information, then navigates back. The close button is shown again when playback
 * finishes. The timer field is shared between touch events and the delayed task that hides the
 * controls. onBackButtonPressed pauses playback and shows an alert, then resumes when the alert
 * closes.
 */
package com.raldelio.ondagocommon.application.video;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.model.user.UserInformation;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.AppStateManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LinearLayoutControl;
import com.raldelio.ondagocommon.ui.control.SeekBarControl;
import com.raldelio.ondagocommon.ui.control.VideoControl;
import com.raldelio.ondagocommon.user.UserManager;

import java.util.Timer;
import java.util.TimerTask;

public class VideoController {

    private final AsyncManager asyncManager;
    private final NavigationManager navigationManager;
    private final GenericBitmapRepository genericBitmapRepository;
    private final VideoView view;
    private final UserManager userManager;
    private final AlertManager alertManager;
    private final ResourceManager resourceManager;
    private final AuthenticationManager authenticationManager;
    /**
     * Replaced by each touch that shows the controls, and cancelled when the controls are hidden
     * by a touch or by the delayed task.
     */
    private Timer timer;
    private final AppStateManager appStateManager;

    public VideoController(VideoView view, ResourceManager resourceManager, NavigationManager navMgr,
                           GenericBitmapFactory bitmapFactory, AsyncManager asyncManager, UserManager userManager,
                           AuthenticationManager authMgr, AlertManager alertMgr, AppStateManager appStateManager) {
        this.userManager = userManager;
        this.authenticationManager = authMgr;
        this.asyncManager = asyncManager;
        // Supplies the play and pause images that the button swaps between.
        this.genericBitmapRepository = new GenericBitmapRepository(bitmapFactory);
        this.navigationManager = navMgr;
        this.view = view;
        this.resourceManager = resourceManager;
        this.alertManager = alertMgr;
        this.appStateManager = appStateManager;
    }

    /**
     * idVideo is the key under which the seen flag is stored, both in app state and in the user's
     * information.
     */
    public void setup(final String videoLocalPath, final String idVideo) {
        // The seek bar only reports progress, and the close button stays hidden, so the user
        // cannot skip or leave until the video finishes.
        view.seekBarControl().readOnly();
        view.closeButton().hide(false);
        view.linearLayoutControl().hide(false);

        // The toggle below decides from isPlaying and not from this image, so each click leaves
        // the image showing the opposite action.
        view.playPauseButton().setImage(genericBitmapRepository.getOrCreatePauseButton());

        view.videoControl().loadFromLocalFile(videoLocalPath);

        view.playPauseButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                if(view.videoControl().isPlaying()) {
                    view.videoControl().pause();
                    view.playPauseButton().setImage(genericBitmapRepository.getOrCreateplayButton());
                }
                else {
                    view.videoControl().play();
                    view.playPauseButton().setImage(genericBitmapRepository.getOrCreatePauseButton());
                }
            }
        });

        view.closeButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {


                // A null or anonymous user skips the remote save, but the app-state flag below is
                // still set.
                AuthenticatedUser user = authenticationManager.getAuthenticatedUser();
                if(user != null && !user.isAnonymous()) {
                    userManager.loadUserInformation(user.getUID(), new UserManager.LoadUserInformationCallback() {
                        @Override
                        public void handleSuccess(UserInformation info) {

                            // A user with no stored information gets a fresh object, so the flag
                            // can still be saved.
                            if(info == null) {
                                info = new UserInformation();
                            }

                            info.setAlreadySeenVideoMap(idVideo, true);
                            // The user is read again when the callback runs, and the null callback
                            // means the result of the save is ignored.
                            userManager.saveUserInformation(authenticationManager.getAuthenticatedUser(), info, null);
                        }

                        @Override
                        public void handleFailure(OndagoError error) {

                        }
                    });
                }

                // Runs at once without waiting for the asynchronous load, so navigation is never
                // blocked by it.
                appStateManager.setVideoAlreadySeen(idVideo, true);

                navigationManager.navigateBack(null);
            }
        });

        view.videoControl().setVideoListener(new VideoControl.VideoListener() {
            @Override
            public void onVideoFinished() {
                // Reaching the end sets the seen flag even if the user never touches close.
                appStateManager.setVideoAlreadySeen(idVideo, true);
                view.closeButton().show(false);
            }

            @Override
            public void initializeProgressBar(int duration) {
                // The seek bar's maximum takes the duration reported by the video control, so
                // later positions use the same unit.
                view.seekBarControl().setProgressMax(duration);
            }

            @Override
            public void updateProgressBar(int currentPosition) {
                view.seekBarControl().setProgress(currentPosition);
            }

            @Override
            public void onVideoTouch() {
                // A touch toggles the control bar: it hides the bar if visible, otherwise shows it
                // for three seconds.
                if(view.linearLayoutControl().isVisible()) {
                    view.linearLayoutControl().hide(false);

                    // Cancels the pending hide so it cannot fire after a later show.
                    if(timer != null) {
                        timer.cancel();
                    }
                }

                else {

                    // A new Timer is needed because a cancelled java.util.Timer throws
                    // IllegalStateException when asked to schedule again.
                    timer = new Timer();

                    // Show the controls and hide them again after three seconds
                    view.linearLayoutControl().show(false);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the timer's background thread, so the UI change is
                            // posted to the main thread.
                            asyncManager.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.linearLayoutControl().hide(false);
                                    // Cancelling ends the timer's thread once its single task has
                                    // run.
                                    timer.cancel();
                                }
                            });
                        }
                    }, 3000);
                }
            }
        });
    }

    /**
     * Does not navigate back; it pauses the video and asks the user to keep watching.
     */
    public void onBackButtonPressed() {
        view.videoControl().pause();
        view.playPauseButton().setImage(genericBitmapRepository.getOrCreateplayButton());

        alertManager.showAlertWithOKButton(resourceManager.getString(VideoResources.PLEASE_SEE_THIS_VIDEO_TITLE),
                resourceManager.getString(VideoResources.PLEASE_SEE_THIS_VIDEO_TEXT), new AlertWithOkButtonControl.OnCloseListener() {
                    @Override
                    public void handleClose() {
                        // Closing the alert resumes playback and restores the pause image.
                        view.videoControl().play();
                        view.playPauseButton().setImage(genericBitmapRepository.getOrCreatePauseButton());
                    }
                });
    }

    /**
     * Gives the controller the controls it drives, so it does not depend on a concrete screen.
     */
    public interface VideoView {
        ButtonControl closeButton();
        ButtonControl playPauseButton();
        LinearLayoutControl linearLayoutControl();
        SeekBarControl seekBarControl();
        VideoControl videoControl();
    }

    public interface OnVideoFinishCallback {
        void handleDone();
    }
}
