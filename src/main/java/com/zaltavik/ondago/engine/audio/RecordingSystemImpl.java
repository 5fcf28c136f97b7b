/*
 * Shares one MediaPlayer and one MediaRecorder between audio recorder controls and tracks the
 * control that last took them as previousOwner. When another control asks for them, the previous
 * owner's playback is stopped and its view is restored with displayAsAudioPlayer. getMediaPlayer
 * refuses with an alert while the owner is recording; otherwise it creates, replaces or reuses the
 * player depending on the owner and the datasource. getMediaRecorder stops playback that is
 * active, applies the same recording check and configures a fresh recorder. reset releases both
 * objects and clears the shared state so the next request starts from scratch.
 */
package com.zaltavik.ondago.engine.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;

import com.raldelio.ondagocommon.audio.RecordingSystem;
import com.raldelio.ondagocommon.resource.AudioRecorderResources;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.ui.control.AudioRecorderControlImpl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RecordingSystemImpl implements RecordingSystem {

    /**
     * In milliseconds, 300000 / 60000 = 5 minutes, and passed to setMaxDuration.
     */
    public static final int MAX_RECORDING_SESSION = 300000; //5min

    /**
     * Whichever getInstance overload runs first decides whether the alert and resource managers
     * are set. Later calls return that instance and ignore their arguments.
     */
    private static volatile RecordingSystemImpl instance;
    private MediaPlayer mediaPlayer;
    private MediaRecorder mediaRecorder;
    private String datasource;
    /**
     * The control that last obtained the player or recorder. Its isRecording result blocks new
     * requests, and it gets displayAsAudioPlayer when it is displaced.
     */
    private AudioRecorderControlImpl previousOwner;
    /**
     * Set only through setActive. It is read by getMediaPlayer, getMediaRecorder and reset to
     * decide whether to refuse, stop playback or restore the owner's view.
     */
    private boolean active = false;
    private AlertManager alertManager;
    private ResourceManager resourceManager;

    private RecordingSystemImpl() {
    }

    private RecordingSystemImpl(AlertManager _alertManager, ResourceManager _resourceManager) {
        this.alertManager = _alertManager;
        this.resourceManager = _resourceManager;
    }

    public static RecordingSystemImpl getInstance() {
        if (instance == null) {
            instance = new RecordingSystemImpl();
        }
        return instance;
    }

    public static RecordingSystemImpl getInstance(AlertManager _alertManager, ResourceManager _resourceManager) {
        if (instance == null) {
            instance = new RecordingSystemImpl(_alertManager, _resourceManager);
        }
        return instance;
    }

    public MediaPlayer getMediaPlayer(Context context, String _datasource, AudioRecorderControlImpl _previousOwner) {

        // grab JWT token
        String JWTToken = OndagoApplication.sharedInstance().getEngine().authenticationManager().getAuthenticatedUser().getEvoualaJWTToken();

        // place JWT token into proper header format
        Map<String, String> headers = new HashMap<>();
        // The authenticated user's token travels as a "token" request header when the player
        // fetches the data source.
        headers.put("token", JWTToken);

        // Playback is refused while the current owner is recording, and the null return must be
        // handled by callers.
        if (active && previousOwner != null && previousOwner.isRecording()) {

            alertManager.showAlertWithOKButton(
                    resourceManager.getString(AudioRecorderResources.RECORDING_SYSTEM_IS_ACTIVELY_RECORDING_TITLE),
                    resourceManager.getString(AudioRecorderResources.RECORDING_SYSTEM_IS_ACTIVELY_RECORDING_MESSAGE),
                    null);

            return null;

        } else {

            // First request: the owner and source are stored, and prepareAsync means the player is
            // not ready to play until its preparation completes. An IOException from setDataSource
            // is rethrown unchecked.
            if (mediaPlayer == null) {

                previousOwner = _previousOwner;
                datasource = _datasource;

                mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(context, Uri.parse(datasource), headers);
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                return mediaPlayer;

            } else if (previousOwner != _previousOwner) {

                // release current mediaPlayer
                mediaPlayer.seekTo(0);
                mediaPlayer.stop();
                mediaPlayer.release();
                // The displaced owner switches back to its player display before the replacement
                // player is built.
                previousOwner.displayAsAudioPlayer();

                // create a new MediaPlayer for the new previousOwner
                mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(context, Uri.parse(_datasource), headers);
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                previousOwner = _previousOwner;
                datasource = _datasource;

                return mediaPlayer;

            } else {

                // Same owner with the same source falls through and returns the existing player
                // untouched. A new source releases the old player and builds one with
                // MediaPlayer.create, which prepares synchronously, unlike the prepareAsync paths
                // above.
                if (datasource.equals(_datasource)) {

                    // do nothing
                } else {

                    //  set new datasource
                    mediaPlayer.release();
                    mediaPlayer = MediaPlayer.create(context, Uri.parse(_datasource));
                    previousOwner = _previousOwner;
                    datasource = _datasource;

                    return mediaPlayer;
                }
            }
        }
        return mediaPlayer;
    }

    public MediaRecorder getMediaRecorder(String datasource, AudioRecorderControlImpl _previousOwner) throws IOException {

        // Playback is stopped only when the flag is active and the player is actually playing. The
        // player reference is cleared so a later getMediaPlayer call creates a new one.
        if (active && this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {

            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            previousOwner.displayAsAudioPlayer();
        }

        // This check runs after playback is stopped. A refusal still leaves that playback stopped.
        if (previousOwner != null && previousOwner.isRecording()) {

            alertManager.showAlertWithOKButton(
                    resourceManager.getString(AudioRecorderResources.RECORDING_SYSTEM_IS_ACTIVELY_RECORDING_TITLE),
                    resourceManager.getString(AudioRecorderResources.RECORDING_SYSTEM_IS_ACTIVELY_RECORDING_MESSAGE),
                    null);

            return null;
        }

        this.mediaRecorder = new MediaRecorder();

        // MediaRecorder requires this order: audio source, output format, encoder and parameters,
        // and output file, all before prepare. A different order throws IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioChannels(1);
        // Mono AAC at 12000 Hz in an MPEG-4 container.
        mediaRecorder.setAudioSamplingRate(12000);
        mediaRecorder.setMaxDuration(MAX_RECORDING_SESSION);
        // Here datasource is the parameter, the recording's output path. The field used for
        // playback stays unchanged.
        mediaRecorder.setOutputFile(datasource);
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            mediaRecorder.release();
            mediaRecorder = null;
            throw e;
        }

        // Ownership moves only after prepare succeeds, so a failed setup leaves the previous owner
        // in place.
        this.previousOwner = _previousOwner;

        return mediaRecorder;
    }

    @Override
    public boolean canRecord() {
        // Same check and alert as the getters. A false result means the current owner is still
        // recording.
        if (previousOwner != null && previousOwner.isRecording()) {

            alertManager.showAlertWithOKButton(
                    resourceManager.getString(AudioRecorderResources.RECORDING_SYSTEM_IS_ACTIVELY_RECORDING_TITLE),
                    resourceManager.getString(AudioRecorderResources.RECORDING_SYSTEM_IS_ACTIVELY_RECORDING_MESSAGE),
                    null);

            return false;
        }
        return true;
    }

    public void setActive(boolean _active) {
        this.active = _active;
    }

    public boolean isActive() {
        return this.active;
    }

    @Override
    public void reset() {
        // A playing player is stopped and released and the flag cleared. An idle player is only
        // released and the flag kept for the recorder check below.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            this.active = false;
        } else if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        // Reached only while still active, which means no player was playing. The owner's player
        // display is restored when a recorder exists and it is not recording.
        if (this.active) {
            if (mediaRecorder != null && !previousOwner.isRecording()) {
                previousOwner.displayAsAudioPlayer();
                this.active = false;
            }
        }

        // Clearing every reference sends the next getMediaPlayer call down the fresh-creation
        // path.
        mediaPlayer = null;
        mediaRecorder = null;
        previousOwner = null;
        datasource = null;

    }
}
