/*
 * Native control contract for recording audio, with a callback on reaching the recording limit,
 * and for playing audio from a data source, switching between recorder and player displays.
 */
package com.raldelio.ondagocommon.ui.control;

public interface AudioRecordControl extends NativeControl {
	void startRecording(RecordingListener listener);
	void stopRecording();
	void deleteAudioRecording();
	void playAudio();
	void pauseAudio();
	void displayAsRecorder();
	void displayAsAudioPlayer();
	String getOutputURL();
	void setOutputURL(String outputUrl);
	void setAudioDataSource(String dataSource);
    boolean isRecording();
    boolean isPlaying();
    boolean isMediaPlayerPrepared();
    
    interface RecordingListener {
        void onReachRecordingLimit();
    }
}
