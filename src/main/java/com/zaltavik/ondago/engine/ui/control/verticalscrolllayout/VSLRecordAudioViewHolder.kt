/*
 * Binds a record-audio row to an AudioRecorder control and switches it between recorder and player
 * modes depending on whether the row already holds audio. A recording ends either on a second tap
 * of the record button or when the recorder stops on its own. Both paths stop the controller and
 * store the output file in the row, and delete clears it. Listeners are replaced on every bind, so
 * they act on the row currently bound.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout

import android.view.View

import com.raldelio.ondagocommon.file.GenericFile
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLRecordAudioRow
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.file.GenericFileImpl
import com.zaltavik.ondago.engine.ui.control.AudioRecorderControlImpl
import com.zaltavik.ondago.engine.ui.control.view.AudioRecorder

import java.io.File

class VSLRecordAudioViewHolder(view: View) : VSLAdapter.VSLRowViewHolder<VSLRecordAudioRow?>(
        view) {
    private val controller: AudioRecorderControlImpl = AudioRecorderControlImpl(view.findViewById<AudioRecorder>(R.id.audio_recorder))

    override fun bind(row: VSLRecordAudioRow?) {
        controller.view().recordButton.setClickListener {
            // A tap while recording stops it and keeps the file; a tap while idle starts a new
            // recording.
            if (controller.isRecording()) {
                controller.stopRecording()
                val audioFile = File(controller.getOutputURL())
                if (row != null) {
                    row.value = GenericFileImpl(audioFile)
                }
            } else {
                // Called when the recording stops on its own
                controller.startRecording({
                    controller.stopRecording()
                    val audioFile = File(controller.getOutputURL())
                    if (row != null) {
                        row.value = GenericFileImpl(audioFile)
                    }
                })
            }
        }
        controller.view().playButton.setClickListener {
            if (controller.isPlaying()) {
                controller.pauseAudio()
            } else {
                controller.playAudio()
            }
        }
        controller.view().deleteButton.setClickListener {
            controller.deleteAudioRecording()
            row?.value = null
        }
        // Audio present means player mode, with a non-empty url taking precedence over the local
        // path; a null row or empty value shows the recorder.
        val value: GenericFile? = row?.value
        if (value != null && value.containData()) {
            // We can use either the audio url or path as the audio data source.
            controller.displayAsAudioPlayer()
            if (value.url != null && value.url.length > 0) {
                controller.setAudioDataSource(value.url)
            } else {
                controller.setAudioDataSource(value.path)
            }
        } else {
            controller.displayAsRecorder()
        }
    }

    fun reset() {
        controller.reset()
    }

}
