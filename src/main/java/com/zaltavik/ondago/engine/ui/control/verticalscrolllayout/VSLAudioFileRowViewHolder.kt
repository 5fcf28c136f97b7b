/*
 * Shows a playable audio file in a vertical scroll layout row, using one MediaPlayer per view
 * holder. bind resets the player, prepares it synchronously for the row's source and wires the
 * play and pause buttons. Play starts a Timer that once a second posts the current position to the
 * label and progress bar on the main thread. Pause and stopAudio cancel that timer.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout

import android.media.MediaPlayer
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLAudioFileRow
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.utils.AsyncUtils

import java.util.Timer
import java.util.TimerTask

class VSLAudioFileRowViewHolder(view: View) : VSLAdapter.VSLRowViewHolder<VSLAudioFileRow>(view) {

    private var timer: Timer? = null
    var progressBar : ProgressBar = view.findViewById(R.id.progress_bar)
    private val playButton: ImageButton = view.findViewById(R.id.play_button)
    private val pauseButton: ImageButton = view.findViewById(R.id.pause_button)

    var currentTimeTextView: TextView = view.findViewById(R.id.current_time_label)
    private val durationTextView: TextView = view.findViewById(R.id.duration_label)

    /**
     * Created once per holder and reused across binds, which is why bind stops and resets it
     * before setting a new data source.
     */
    val mediaPlayer : MediaPlayer

    init {
        mediaPlayer = MediaPlayer()
    }


    /**
     * After stop the player must go through bind's reset and prepare before it can play again.
     */
    fun stopAudio() {
        mediaPlayer.stop()
        timer?.cancel()
    }

    override fun bind(row: VSLAudioFileRow) {
        mediaPlayer.stop()
        mediaPlayer.reset()
        mediaPlayer.setDataSource(row.value)
        mediaPlayer.prepare()
        playButton.visibility = View.VISIBLE
        playButton.setOnClickListener {
            // The bar works in milliseconds, so a 95000 ms clip gives a range of 0 to 95000, and
            // progress is set straight from currentPosition.
            progressBar!!.min = 0
            progressBar!!.max = mediaPlayer.duration
            mediaPlayer.start()
            playButton.visibility = View.GONE
            pauseButton.visibility = View.VISIBLE
            val duration: String = OndagoApplication.sharedInstance().engine.resourceManager()
                    .formatMillisecondsToColumnDuration(mediaPlayer.duration.toLong())
            durationTextView.text = duration
            // A new Timer on each play, because pause cancels the previous one and a cancelled
            // Timer cannot schedule again.
            timer = Timer()
            // Runs at once and then every 1000 ms on the timer's own thread, so view changes are
            // posted to the main thread.
            timer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    val time: String = OndagoApplication.sharedInstance().engine.resourceManager()
                            .formatMillisecondsToColumnDuration(mediaPlayer.currentPosition.toLong())
                    AsyncUtils.runOnMainThread({
                        currentTimeTextView.text = time
                        progressBar!!.progress = mediaPlayer.currentPosition
                    }, itemView.context)
                }
            }, 0, 1000)
        }
        pauseButton.visibility = View.GONE
        pauseButton.setOnClickListener {
            mediaPlayer.pause()
            timer?.cancel()
            playButton.visibility = View.VISIBLE
            pauseButton.visibility = View.GONE
        }
        // Labels stay empty until play fills them, so a recycled holder shows no times from its
        // previous row.
        currentTimeTextView!!.text = ""
        durationTextView.text = ""
    }
}
