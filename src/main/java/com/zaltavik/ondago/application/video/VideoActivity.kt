/*
 * Plays a video full screen. onCreate hides the title and action bar and registers the video view,
 * the play/pause and close buttons, the seek bar and the linear layout with a
 * NativeControlImplManager. It then reads the file to play from intent extras. Unless the fromOMB
 * extra is true, the path is treated as the name of a raw resource: it is checked with the file
 * manager and turned into an android.resource URI. A missing file shows an alert whose OK finishes
 * the activity, and no controller is built. Otherwise a VideoController is built from the shared
 * engine and given the path and id. Lifecycle hooks pause and resume playback and keep the button
 * icon in step, and back presses go to the controller.
 */
package com.zaltavik.ondago.application.video

import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import com.raldelio.ondagocommon.application.video.VideoController
import com.raldelio.ondagocommon.application.video.VideoResources
import com.raldelio.ondagocommon.async.AsyncManager
import com.raldelio.ondagocommon.authentication.AuthenticationManager
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory
import com.raldelio.ondagocommon.navigation.NavigationManager
import com.raldelio.ondagocommon.resource.ResourceManager
import com.raldelio.ondagocommon.settings.AppStateManager
import com.raldelio.ondagocommon.ui.alert.AlertManager
import com.raldelio.ondagocommon.ui.control.ButtonControl
import com.raldelio.ondagocommon.ui.control.LinearLayoutControl
import com.raldelio.ondagocommon.ui.control.SeekBarControl
import com.raldelio.ondagocommon.ui.control.VideoControl
import com.raldelio.ondagocommon.user.UserManager
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.OndagoEngine
import com.zaltavik.ondago.engine.activity.OndagoActivity
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager

class VideoActivity : OndagoActivity(), VideoController.VideoView {
    private val controlManager = NativeControlImplManager()
    private lateinit var playPauseVideoButton: ImageButton
    /**
     * Stays null when the file check fails, which is why onBackPressed checks it before use.
     */
    private var videoController: VideoController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AppCompat requires window features to be requested before setContentView adds content,
        // so this order must be kept.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_video)
        val ondagoEngine: OndagoEngine = OndagoApplication.sharedInstance().getEngine()
        if (supportActionBar != null) {
            supportActionBar!!.hide()
        }
        controlManager.addControl(R.id.videoView, findViewById(R.id.videoView))
        playPauseVideoButton = findViewById(R.id.play_pause_video_button)
        controlManager.addControl(
            R.id.play_pause_video_button,
            playPauseVideoButton
        )
        controlManager.addControl(
            R.id.close_video_button,
            findViewById(R.id.close_video_button)
        )
        controlManager.addControl(R.id.seekBar_video, findViewById(R.id.seekBar_video))
        controlManager.addLinearLayoutControl(
            R.id.linear_layout_video,
            findViewById<LinearLayout>(R.id.linear_layout_video)
        )
        // getStringExtra returns null when the extra is absent, so both values can be null.
        var filePath = intent.getStringExtra(Constants.PARAM_VIDEO_FILEPATH)
        var videoId = intent.getStringExtra(Constants.PARAM_VIDEO_ID)
        var filePathExists = true
        // When the flag is absent it defaults to false, so the raw-resource branch is taken unless
        // the caller sets it.
        if (!intent.getBooleanExtra(Constants.PARAM_VIDEO_FROMOMB, false)) {
            // Checking the file is included in the build (for referenced file)
            if (!ondagoEngine.fileManager().isFileIncludedInBuild(filePath, "mp4")) {
                // The alert's callback calls finish(), so confirming it closes the screen.
                ondagoEngine.alertManager()
                    .showAlertWithOKButton(
                        ondagoEngine.resourceManager()
                            .getString(VideoResources.FILE_DOESNT_EXIST_TITLE), ""
                    ) { finish() }
                filePathExists = false
            }
            if (filePathExists) {
                val id = getResources().getIdentifier(filePath, "raw", getPackageName())
                filePath = "android.resource://" + getPackageName() + "/" + id
            }
        }
        // Skipped when the check above failed, leaving videoController null and the screen waiting
        // on the alert.
        if (filePathExists) {
            val navigationManager: NavigationManager = ondagoEngine.navigationManager()
            val resourceManager: ResourceManager = ondagoEngine.resourceManager()
            val genericBitmapFactory: GenericBitmapFactory =
                ondagoEngine.genericBitmapFactory()
            val asyncManager: AsyncManager = ondagoEngine.asyncManager()
            val userManager: UserManager = ondagoEngine.userManager()
            val authenticationManager: AuthenticationManager =
                ondagoEngine.authenticationManager()
            val alertManager: AlertManager = ondagoEngine.alertManager()
            val appStateManager: AppStateManager = ondagoEngine.appStateManager()
            videoController = VideoController(
                this,
                resourceManager,
                navigationManager,
                genericBitmapFactory,
                asyncManager,
                userManager,
                authenticationManager,
                alertManager,
                appStateManager
            )
            videoController!!.setup(filePath, videoId)
        }
    }

    /**
     * The video control is registered in onCreate whether or not a controller was built, so this
     * lookup works in both cases. After pausing, the play icon is shown so the button matches the
     * stopped state.
     */
    override fun onPause() {
        super.onPause()
        videoControl().pause()
        playPauseVideoButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play))
    }

    override fun onResume() {
        super.onResume()
        // On the first resume after onCreate, playback only starts here if the control already
        // reports that it is prepared; otherwise nothing happens.
        if (videoControl().isPrepared()) {
            videoControl().play()
            playPauseVideoButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_pause))
        }
    }

    /**
     * These getters hand the controller the controls registered in onCreate, matched by view id.
     */
    override fun closeButton(): ButtonControl {
        return controlManager.buttonControl(R.id.close_video_button)
    }

    override fun playPauseButton(): ButtonControl {
        return controlManager.buttonControl(R.id.play_pause_video_button)
    }

    override fun videoControl(): VideoControl {
        return controlManager.videoControl(R.id.videoView)
    }

    override fun seekBarControl(): SeekBarControl {
        return controlManager.seekBarControl(R.id.seekBar_video)
    }

    override fun linearLayoutControl(): LinearLayoutControl {
        return controlManager.linearLayoutControl(R.id.linear_layout_video)
    }

    /**
     * super is not called, so the system does not close the activity here. Closing is left to the
     * controller, and with no controller a back press does nothing.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (videoController != null) {
            videoController!!.onBackButtonPressed()
        }
    }

    /**
     * These are the intent extra keys read in onCreate, so any caller starting this activity must
     * use these same keys.
     */
    object Constants {
        const val PARAM_VIDEO_ID = "videoId"
        const val PARAM_VIDEO_FILEPATH = "filepath"
        const val PARAM_VIDEO_FROMOMB = "fromOMB"
    }
}
