/*
 * A RecyclerView row that plays a video file in a TextureView through its own MediaPlayer, with a
 * seek bar, elapsed and total time labels and a play/pause button. Preparing the player needs both
 * a file path from bind and an available surface texture, so whichever of bind or
 * onSurfaceTextureAvailable runs second does reset, setDataSource and prepareAsync. onPrepared
 * then fills in the duration, enables the button and starts a one-second polling loop on the main
 * looper that copies position and play state into the views. When the surface is destroyed, the
 * player is stopped and the flag that keeps the loop running is cleared.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout

import android.annotation.SuppressLint
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLVideoFileRow
import com.zaltavik.ondago.R

class VSLVideoFileRowViewHolder(view: View):
    VSLAdapter.VSLRowViewHolder<VSLVideoFileRow>(view),
    TextureView.SurfaceTextureListener,
    SeekBar.OnSeekBarChangeListener,
    MediaPlayer.OnPreparedListener {

    private val playButton = view.findViewById<ImageButton>(R.id.play_button)
    private val seekBar = view.findViewById<SeekBar>(R.id.seek_bar)
    private val progressTextView = view.findViewById<TextView>(R.id.text_progress)
    private val totalTimeTextView = view.findViewById<TextView>(R.id.text_total_time)
    private val videoView = view.findViewById<TextureView>(R.id.video_view)
    private val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
    private val mediaPlayer = MediaPlayer()
    /**
     * Bound to the main looper so the polling runnable can touch views directly.
     */
    private var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Gates both preparing the player and rescheduling the polling loop.
     */
    private var surfaceTextureAvailable = false
    private lateinit var runnable: Runnable
    private var filePath: String? = null


    init {
        mediaPlayer.setOnPreparedListener(this)
        videoView.surfaceTextureListener = this
        seekBar.setOnSeekBarChangeListener(this)
        // The button is enabled only after onPrepared, so start and pause are never reached on an
        // unprepared player through this listener.
        playButton.setOnClickListener {
            if (mediaPlayer.isPlaying) {
                mediaPlayer.pause()
                playButton.setImageResource(R.drawable.ic_play_mini_button)
            } else {
                mediaPlayer.start()
                playButton.setImageResource(R.drawable.ic_pause_mini_button)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun bind(row: VSLVideoFileRow) {
        // Stays disabled until initializeSeekBar runs after preparation, and the labels stay blank
        // until then.
        playButton.isEnabled = false
        progressTextView.text = ""
        totalTimeTextView.text = ""
        filePath = row.value
        // Without a surface, the path is only stored, and onSurfaceTextureAvailable prepares it
        // later.
        if (surfaceTextureAvailable) {
            // reset returns a recycled player to the idle state, where setDataSource is allowed
            // again.
            mediaPlayer.reset()
            mediaPlayer.setDataSource(filePath)
            mediaPlayer.prepareAsync() // prepare async to not block main thread
        }
    }

    @SuppressLint("DefaultLocale")
    private fun timeInString(milliseconds:Int): String {
        // Hours are turned into minutes and added to the minute field, so the result is total
        // minutes and seconds. For example, 3,725,000 ms gives 3725 s, minutes 2, hours 60, and
        // the output is "62:05".
        val seconds: Int = milliseconds / SECOND
        val minutes = seconds % 3600 / 60
        val hours = seconds / 3600 * 60
        return String.format("%02d:%02d",(minutes + hours),seconds % 60)
    }

    private fun initializeSeekBar() {
        // With max set to the duration in milliseconds, seek bar progress maps straight to player
        // positions.
        seekBar.max = mediaPlayer.duration
        progressTextView.text = "00:00"
        totalTimeTextView.text = timeInString(mediaPlayer.duration)
        progressBar.visibility = View.GONE
        playButton.isEnabled = true
    }

    private fun updateUI(){
        // The runnable posts itself again each second while the surface exists. After the surface
        // is destroyed, the next tick finds the flag false and the loop ends.
        runnable = Runnable {
            if(surfaceTextureAvailable) {
                progressTextView.text = timeInString(mediaPlayer.currentPosition)
                seekBar.progress = mediaPlayer.currentPosition
                if (mediaPlayer.isPlaying) {
                    playButton.setImageResource(R.drawable.ic_pause_mini_button)
                } else {
                    playButton.setImageResource(R.drawable.ic_play_mini_button)
                }
                handler.postDelayed(runnable, SECOND.toLong())
            }
        }
        handler.postDelayed(runnable, SECOND.toLong())
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        surfaceTextureAvailable = true
        // The data source is set only when a path is known. The surface is attached either way,
        // and bind prepares later once a path arrives.
        filePath?.let {
            mediaPlayer.reset()
            mediaPlayer.setDataSource(it)
        }
        mediaPlayer.setSurface(Surface(surface))
        if (filePath != null) {
            mediaPlayer.prepareAsync() // prepare async to not block main thread
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        mediaPlayer.stop()
        surfaceTextureAvailable = false
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Without this check, the polling loop's own progress updates would seek the player back
        // to its current position every second.
        if (fromUser) {
            // progress is already in milliseconds (max is the duration)
            mediaPlayer.seekTo(progress)
        }
    }

    override fun onPrepared(mediaPlayer: MediaPlayer?) {
        initializeSeekBar()
        updateUI()
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

    companion object{
        /**
         * Milliseconds per second, used both for time conversion and as the polling interval.
         */
        const val SECOND = 1000
    }
}
