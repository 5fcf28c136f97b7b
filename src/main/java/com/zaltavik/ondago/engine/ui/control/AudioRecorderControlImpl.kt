/*
 * Drives a single audio widget that switches between recording a clip and playing one back, using
 * a MediaRecorder and a MediaPlayer obtained from RecordingSystemImpl. Recording starts only when
 * the RECORD_AUDIO permission is held; otherwise the current activity asks for it. Stopping a
 * recording passes the new file to setAudioDataSource and switches the view to player mode.
 * Playback state lives in isPaused, isPrepared and mCurrent, which playAudio, pauseAudio and
 * deleteAudioRecording keep in step, while a main-looper Handler keeps reposting updateSeekBar to
 * move the bar and the time label. show picks the layout from the view's stored mode, and each
 * display method writes that mode back.
 */
package com.zaltavik.ondago.engine.ui.control

import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import androidx.core.app.ActivityCompat
import com.raldelio.ondagocommon.file.FileLocator
import com.raldelio.ondagocommon.resource.AudioRecorderResources
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl
import com.raldelio.ondagocommon.ui.control.AudioRecordControl
import com.zaltavik.models.error.OndagoError
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.engine.audio.RecordingSystemImpl
import com.zaltavik.ondago.engine.file.FileSystemImpl
import com.zaltavik.ondago.engine.ui.control.view.AudioRecorder
import com.zaltavik.shared.mobile.engine.activity.ActivityEx
import java.io.File
import java.util.UUID

/**
 * audioRecorder is nullable and every view access uses safe calls, so with a null view the UI
 * updates do nothing, while view() asserts it is non-null.
 */
class AudioRecorderControlImpl(private var audioRecorder: AudioRecorder?) : BaseNativeControl(audioRecorder), AudioRecordControl {
    private var mediaPlayer: MediaPlayer? = null
    private var mediaRecorder: MediaRecorder? = null
    private var currentPlayURL: String? = null
    private var outputFileURL: String? = null
    /**
     * Tells playAudio to resume the existing player instead of fetching a new one; only pauseAudio
     * sets it, and it is cleared on resume and on delete.
     */
    private var isPaused = false
    private var isRecording = false
    /**
     * Last playback position in milliseconds, either accepted by updateSeekBar or set by a user
     * drag; it keeps the bar from moving backwards.
     */
    private var mCurrent : Int = 0
    /**
     * Set by the prepared callback and cleared on delete; once it is true, playAudio starts a
     * fetched player at once instead of waiting for the callback.
     */
    private var isPrepared = false
    private var mediaProvided = false
    /**
     * True from the user's touch start to touch stop on the seek bar; during that time
     * updateSeekBar leaves the bar and label alone so the drag is not overwritten.
     */
    private var isTrackingSeekBar = false

    /**
     * Bound to the main looper, so polls posted by updateSeekBar run on the UI thread;
     * removeCallbacksAndMessages(null) on it cancels any pending poll.
     */
    private val seekBarHandle: Handler = Handler(Looper.getMainLooper())


    private val engine = OndagoApplication.sharedInstance().engine
    private val bitmapFactory = engine.genericBitmapFactory()
    private val fileLocatorImpl: FileLocator = engine.fileLocator()
    private val alertManager = engine.alertManager()
    private val networkManager = engine.networkManager()
    private val resourceManager = engine.resourceManager()
    private val fileSystemImpl = FileSystemImpl(OndagoApplication.sharedInstance().applicationContext)
    /**
     * setActive on this shared instance is set true when recording or playback starts and false on
     * stop, pause and delete.
     */
    private var recordingSystemImpl: RecordingSystemImpl = RecordingSystemImpl.getInstance(alertManager, resourceManager)

    private var id: String? = null
    override fun getId(): String? {
        return id
    }

    override fun setId(id: String?) {
        this.id = id
    }

    override fun reset() {}

    override fun show(animated: Boolean) {
        // The mode is read from the view, so the layout shown is whichever one the last display
        // call recorded there.
        if(audioRecorder?.mode == AudioRecorder.Mode.AUDIO_RECORDER){
            displayAsRecorder()
        }else{
            displayAsAudioPlayer()
        }
    }

    override fun hide(animated: Boolean) {
        audioRecorder?.setVisibility(View.GONE)
    }

    override fun startRecording(listener: AudioRecordControl.RecordingListener?) {
        if ( OndagoApplication.sharedInstance().applicationContext.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            outputFileURL = getOutputFilePath().absolutePath
            // The recorder gets the path just generated, so each recording goes to a new
            // UUID-named .m4a file.
            mediaRecorder = recordingSystemImpl.getMediaRecorder(outputFileURL, this)
            // Only info code 800 is forwarded, as onReachRecordingLimit; other codes are ignored.
            mediaRecorder?.setOnInfoListener{ _, what, _ ->
                if(what == 800){
                    listener?.onReachRecordingLimit()
                }
            }
            // If no recorder comes back, nothing starts and isRecording stays false.
            mediaRecorder?.let {
                isRecording = true
                it.start()
                recordingSystemImpl.setActive(true)
                audioRecorder?.recordButton?.setImage(bitmapFactory.stopAudioRecordButton())
                audioRecorder?.addAudioLabel?.setText(resourceManager.getString(AudioRecorderResources.CLICK_TO_STOP_RECORDING_LABEL))
            }
        } else {
            // A grant re-enters startRecording, which then passes the permission check; a refusal
            // shows a popup that leads to the app settings. requestPermission never calls
            // handleFailure.
            requestPermission(object : AskForPermissionCallback {
                override fun handleSuccess(grantedPermission: Boolean) {
                    if (grantedPermission) {
                        startRecording(listener)
                    } else {
                       showMicrophonePermissionPopup()
                    }
                }

                override fun handleFailure(error: OndagoError) {}
            })
        }
    }

    private fun showMicrophonePermissionPopup(){
        alertManager.showAlertWithButtons(resourceManager.getString(AudioRecorderResources.USER_DID_NOT_GRANT_MICROPHONE_PERMISSION_TITLE),
            resourceManager.getString(AudioRecorderResources.USER_DID_NOT_GRANT_MICROPHONE_PERMISSION_MESSAGE), resourceManager.getString(AudioRecorderResources.SETTING_BUTTON), null, resourceManager.getString(AudioRecorderResources.CANCEL_BUTTON),
            object : AlertWithButtonsControl.OnCloseListener {
                // The positive button is the one labelled with SETTING_BUTTON.
                override fun onCloseWithPositiveActionButton() {
                    OndagoApplication.sharedInstance().engine.navigationManager().navigateToApplicationPermissions()
                }

                override fun onCloseWithCancelButton() {}
                override fun onCloseWithNeutralActionButton() {}
            })
    }

    override fun stopRecording() {
        isRecording = false
        // The recorder is stopped and released, so a later startRecording must get a new one from
        // recordingSystemImpl.
        mediaRecorder?.stop()
        mediaRecorder?.release()
        recordingSystemImpl.setActive(false)

        // Passing the new file reuses the offline check and play-button wiring in
        // setAudioDataSource; that call sets mediaProvided to true, which the next line clears.
        setAudioDataSource(outputFileURL)
        mediaProvided = false
        displayAsAudioPlayer()
    }

    override fun setOutputURL(url: String?) {
        outputFileURL = url
        // Only reaches a recorder that already exists; before startRecording it just stores the
        // path, which startRecording then replaces with a generated one.
        mediaRecorder?.setOutputFile(url)
    }

    override fun getOutputURL(): String {
        // Throws if no recording has run and setOutputURL has not set a path.
        return outputFileURL!!
    }

    override fun playAudio() {
        recordingSystemImpl.setActive(true)
        // Resume path: the existing player continues from where pause left it and keeps its
        // earlier completion listener.
        if (isPaused) {
            mediaPlayer?.start()
            isPaused = false
            setupSeekBar()
            return
        }

        // A new player is fetched for currentPlayURL on every call that is not a resume.
        mediaPlayer = recordingSystemImpl.getMediaPlayer(OndagoApplication.sharedInstance().applicationContext, currentPlayURL, this)

        // On the first play, the start waits for the prepared callback, which also rewinds to 0;
        // later plays start at once.
        if (!isPrepared) {
            mediaPlayer?.setOnPreparedListener {
                isPrepared = true
                mediaPlayer?.seekTo(0)
                mediaPlayer?.start()
                setupSeekBar()
            }
        } else {
            mediaPlayer?.start()
            setupSeekBar()
        }

        // On completion the bar, mCurrent and the label go back to zero and polling stops, so a
        // later updateSeekBar does not seek back to the old mCurrent.
        mediaPlayer?.setOnCompletionListener {
            audioRecorder?.seekBar?.progress = 0
            mCurrent = 0
            audioRecorder?.currentDurationLabel?.setText(durationFormatting(0))
            audioRecorder?.playButton?.setImage(bitmapFactory.playAudioButton())
            seekBarHandle.removeCallbacksAndMessages(null)
        }
    }

    override fun pauseAudio() {
        // Does nothing unless the player is playing, so isPaused is never set for a stopped or
        // missing player.
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.pause()
            isPaused = true
            recordingSystemImpl.setActive(false)
            audioRecorder?.playButton?.setImage(bitmapFactory.playAudioButton())
            seekBarHandle.removeCallbacksAndMessages(null)
        }
    }

    override fun setAudioDataSource(url: String?) {

        // A null url keeps the previous currentPlayURL, so the check below applies to the last
        // source given.
        url?.let {
            currentPlayURL = it
            mediaProvided = true
        }

        val anyNetworkConnectionAvailable = networkManager.isAnyNetworkConnectionAvailable

        // Offline, only local recordings (.m4a) can be played
        if (!anyNetworkConnectionAvailable && currentPlayURL?.substring(currentPlayURL!!.lastIndexOf('.')) != ".m4a") {
            // A null currentPlayURL compares as null against ".m4a", so while offline a missing
            // source is also treated as unplayable.
            audioRecorder?.playButton?.setClickListener{ _ ->
                alertManager.showAlertWithOKButton(resourceManager.getString(AudioRecorderResources.CANT_PLAY_AUDIO_WHILE_OFFLINE_TITLE),
                    resourceManager.getString(AudioRecorderResources.CANT_PLAY_AUDIO_WHILE_OFFLINE_MESSAGE), null)
            }

            audioRecorder?.seekBar?.setEnabled(false)
            audioRecorder?.playButton?.setImage(bitmapFactory.disabledAudioButton())
            return
        }

        audioRecorder?.seekBar?.setEnabled(true)
        // The button toggles on isPlaying, which reads false for a missing player, so the first
        // tap always plays.
        audioRecorder?.playButton?.setClickListener{ _ ->
            if (isPlaying()) {
                pauseAudio()
            } else {
                playAudio()
            }
        }
    }

    override fun deleteAudioRecording() {
        alertManager.showAlertWithYesNoButton(resourceManager.getString(AudioRecorderResources.DELETE_AUDIO_FILE_TITLE), resourceManager.getString(AudioRecorderResources.DELETE_AUDIO_FILE_MESSAGE), object : AlertWithYesNoButtonControl.OnCloseListener {
            override fun onYes() {
                if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                    mediaPlayer?.stop()
                }
                mCurrent = 0
                // Resetting the player and clearing isPaused and isPrepared make the next
                // playAudio fetch a player and wait for the prepared callback again.
                mediaPlayer?.reset()
                isPaused = false
                isPrepared = false
                recordingSystemImpl.setActive(false)
                // The file deleted is currentPlayURL, which after stopRecording is the file just
                // recorded.
                fileSystemImpl.deleteFile(currentPlayURL)
                displayAsRecorder()
            }

            override fun onNo() {}
        })
    }

    override fun isRecording(): Boolean {
        return isRecording
    }

    override fun isPlaying(): Boolean {
        return try {
            // Any exception, including the one a null player throws here, is reported as not
            // playing.
            mediaPlayer!!.isPlaying
        } catch (e: Exception) {
            false
        }
    }

    override fun isMediaPlayerPrepared(): Boolean {
        return isPrepared
    }

    override fun displayAsRecorder() {
        audioRecorder?.playButton?.hide(false)
        audioRecorder?.deleteButton?.hide(false)
        audioRecorder?.seekBar?.visibility = View.GONE
        audioRecorder?.durationLabel?.hide(false)
        audioRecorder?.currentDurationLabel?.hide(false)
        audioRecorder?.recordButton?.show(false)
        // The record button and label follow isRecording, so entering recorder mode during a
        // recording still offers the stop action.
        if (!isRecording) {
            audioRecorder?.recordButton?.setImage(bitmapFactory.startAudioRecordButton())
            audioRecorder?.addAudioLabel?.setText(resourceManager.getString(AudioRecorderResources.CLICK_TO_START_RECORDING_LABEL))
        } else {
            audioRecorder?.recordButton?.setImage(bitmapFactory.stopAudioRecordButton())
            audioRecorder?.addAudioLabel?.setText(resourceManager.getString(AudioRecorderResources.CLICK_TO_STOP_RECORDING_LABEL))
        }
        audioRecorder?.addAudioLabel?.show(false)
        audioRecorder?.mode = AudioRecorder.Mode.AUDIO_RECORDER
    }

    override fun displayAsAudioPlayer() {
        // Pending polls are cancelled first; if playback is still running, setupSeekBar below
        // starts them again.
        seekBarHandle.removeCallbacksAndMessages(null) // reset all

        audioRecorder?.deleteButton?.show(false)
        audioRecorder?.playButton?.show(false)
        audioRecorder?.currentDurationLabel?.show(false)
        audioRecorder?.durationLabel?.show(false)

        audioRecorder?.recordButton?.hide(false)
        audioRecorder?.addAudioLabel?.hide(false)
        audioRecorder?.seekBar?.visibility = View.VISIBLE

        audioRecorder?.deleteButton?.setImage(bitmapFactory.deleteAudioButton())
        // When idle, the bar and labels are cleared; the duration label gets its text again only
        // from setupSeekBar.
        if (!isPlaying()) {
            audioRecorder?.playButton?.setImage(bitmapFactory.playAudioButton())
            audioRecorder?.seekBar?.progress = 0
            audioRecorder?.currentDurationLabel?.setText("")
            audioRecorder?.durationLabel?.setText("")
        } else {
            setupSeekBar()
        }
        audioRecorder?.mode = AudioRecorder.Mode.AUDIO_PLAYER
    }

    private fun setupSeekBar() {
        audioRecorder?.playButton?.setImage(bitmapFactory.pauseAudioButton())
        // Needs a non-null player; the bar's max is the duration in milliseconds, so progress and
        // mCurrent use the same unit.
        audioRecorder?.seekBar?.max = mediaPlayer!!.duration
        audioRecorder?.durationLabel?.setText(durationFormatting(mediaPlayer!!.duration))

        // Starts the polling chain at once; the listener below is replaced on every call.
        updateSeekBar()

        audioRecorder?.seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags seek, so the progress writes in updateSeekBar do not feed back
                // into seekTo.
                if (fromUser) {
                    mCurrent = progress
                    mediaPlayer?.seekTo(progress)
                }
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
                isTrackingSeekBar = true
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
                isTrackingSeekBar = false
            }
        })
    }

    private fun updateSeekBar() {
        // Locks on the class object, so the lock is shared by every instance.
        synchronized(AudioRecorderControlImpl::class) {
            try {
                val current = mediaPlayer!!.currentPosition
                // If the player reports a position behind the last known one, it is sought forward
                // instead of letting the bar jump back. mCurrent is reset to 0 on completion and
                // delete.
                if (current < mCurrent) { //Prevent SeekBar Reset back to beginning
                    mediaPlayer?.seekTo(mCurrent)
                } else {
                    mCurrent = mediaPlayer!!.currentPosition
                }
                if (!isTrackingSeekBar) {
                    audioRecorder?.seekBar?.progress = mediaPlayer!!.currentPosition
                    audioRecorder?.currentDurationLabel?.setText(durationFormatting(mediaPlayer!!.currentPosition))
                }
                // Reposts only while playing, so a pause, completion or stopped player ends the
                // chain. The delay is duration / 5000 ms: a 60000 ms clip polls every 12 ms, and a
                // clip shorter than 5000 ms gets a delay of 0.
                if (mediaPlayer!!.isPlaying) {
                    val runnable = Runnable { updateSeekBar() }
                    seekBarHandle.postDelayed(runnable, mediaPlayer!!.duration / 5000.toLong())
                }
            } catch (e: Exception) {
                // Any failure here, such as a null player, resets the view, and the reset cancels
                // pending polls.
                displayAsAudioPlayer() // reset all
            }
        }
    }

    fun view(): AudioRecorder {
        return audioRecorder!!
    }

    /**
     * Hours are dropped: 3725000 ms gives minute 125000 / 60000 = 2 and second 5000 / 1000 = 5,
     * which formats as "02:05".
     */
    private fun durationFormatting(millis: Int): String {
        val buffer = StringBuffer()
        val minute = millis % (1000 * 60 * 60) / (1000 * 60)
        val second = millis % (1000 * 60 * 60) % (1000 * 60) / 1000
        buffer
            .append(String.format("%02d", minute))
            .append(":")
            .append(String.format("%02d", second))
        return buffer.toString()
    }

    /**
     * The folder and the file both come from recordsFolder(); the folder is created if it is
     * missing, and outputFileURL is set here as well as by the caller.
     */
    private fun getOutputFilePath(): File {
        val folder = File(fileLocatorImpl.recordsFolder())
        val outputFile = File(fileLocatorImpl.recordsFolder(), UUID.randomUUID().toString() + ".m4a")
        outputFileURL = outputFile.absolutePath
        if (!folder.exists()) {
            folder.mkdirs()
        }
        return outputFile
    }

    private fun requestPermission(callback: AskForPermissionCallback) {
        // The callback is registered before the request, under the same request code
        // ACCESS_MICROPHONE_REQUEST_CODE, so the result can find it.
        OndagoApplication.sharedInstance().addActivityResultCallback(ActivityEx.ACCESS_MICROPHONE_REQUEST_CODE) { resultCode ->
            if (resultCode == PackageManager.PERMISSION_GRANTED) {
                callback.handleSuccess(true)
            } else {
                callback.handleSuccess(false)
            }
        }
        val currentActivity = OndagoApplication.sharedInstance().currentActivity
        // Needs a current activity; the answer comes back through the callback registered above.
        ActivityCompat.requestPermissions(currentActivity!!, arrayOf(android.Manifest.permission.RECORD_AUDIO), ActivityEx.ACCESS_MICROPHONE_REQUEST_CODE)
    }

    /**
     * Within this class only handleSuccess is called, with the grant result; handleFailure is
     * implemented but never called.
     */
    interface AskForPermissionCallback {
        fun handleSuccess(grantedPermission: Boolean)
        fun handleFailure(error: OndagoError)
    }
}
