/*
 * Plays a local video file through a separate MediaPlayer that draws onto the VideoView's surface,
 * and reports duration, progress, completion and touches to a VideoListener. loadFromLocalFile
 * starts asynchronous preparation, and surfaceCreated attaches the player to the view's holder.
 * When the player is prepared, the view is rescaled to the video's aspect ratio, the progress bar
 * gets the duration, playback starts and isPrepared becomes true. While playing, a main-thread
 * runnable reports the current second every 13 ms.
 */
package com.zaltavik.ondago.engine.ui.control

import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.SurfaceHolder
import android.widget.VideoView

import com.raldelio.ondagocommon.ui.control.VideoControl

class VideoControlImpl(private val videoView: VideoView) : BaseNativeControl(videoView), VideoControl,
    SurfaceHolder.Callback {

    private var id: String? = null
    override fun getId(): String? = id
    override fun setId(id: String?) { this.id = id }
    private var listener: VideoControl.VideoListener? = null

    /**
     * Decoding goes through this player; the view only supplies the surface it draws on, once
     * surfaceCreated hands it over.
     */
    private var mediaPlayer: MediaPlayer = MediaPlayer()
    /**
     * Bound to the main looper, so progress callbacks run on the UI thread.
     */
    private var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Assigned by playVideo, which replaces it with a new runnable on every call.
     */
    private lateinit var runnable: Runnable

    /**
     * Set only at the end of the prepared callback and never cleared afterwards.
     */
    private var isPrepared: Boolean = false

    init {
        mediaPlayer.setOnCompletionListener {
            listener?.onVideoFinished()
        }

        // Registered in init, so surfaceCreated can attach the display when the surface appears.
        videoView.holder.addCallback(this)

        mediaPlayer.setOnPreparedListener {
            // Scale the VideoView so the video keeps its own aspect ratio
            val intrinsicAspect = mediaPlayer.videoWidth.toFloat() / mediaPlayer.videoHeight.toFloat()
            val screenAspect = videoView.width.toFloat() / videoView.height.toFloat()
            // For example, a 1920x1080 video (1.778) in a 1080x1080 view (1.0) gives 1.778, so
            // scaleX becomes 1.778; a 1080x1920 video there gives 0.5625, so scaleY becomes
            // 1/0.5625 = 1.778.
            val aspectRatio: Float = intrinsicAspect / screenAspect

            // A zero video or view dimension makes the ratio infinite or NaN, and scaling is then
            // skipped.
            if(!(aspectRatio.isInfinite() || aspectRatio.isNaN())) {
                if(aspectRatio >= 1.0f) {
                    videoView.scaleX = aspectRatio
                }
                else {
                    videoView.scaleY = (1f / aspectRatio)
                }
            }

            listener?.initializeProgressBar(getSeconds(mediaPlayer))
            playVideo()
            isPrepared = true
        }

        videoView.setOnTouchListener { _, event ->
            if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                listener?.onVideoTouch()
                true
            } else
                false
        }
    }

    override fun surfaceCreated(p0: SurfaceHolder) {
        mediaPlayer.setDisplay(videoView.holder)
    }

    override fun surfaceChanged(p0: SurfaceHolder, p1: Int, p2: Int, p3: Int) {
    }

    override fun surfaceDestroyed(p0: SurfaceHolder) {
    }

    override fun show(animated: Boolean) {
        videoView.visibility = View.VISIBLE
    }

    override fun hide(animated: Boolean) {
        videoView.visibility = View.GONE
    }

    override fun play() {
        if (!mediaPlayer.isPlaying) {
            playVideo()
        }
    }

    override fun pause() {
        if (mediaPlayer.isPlaying) {
            mediaPlayer.pause()
        }
    }

    override fun reset() {
        // Intentional
    }

    /**
     * prepareAsync returns at once, and the prepared listener set in init continues the work.
     */
    override fun loadFromLocalFile(filePath: String?) {
        mediaPlayer.setDataSource(videoView.context, Uri.parse(filePath))
        mediaPlayer.prepareAsync()
    }

    override fun setVideoListener(videoListener: VideoControl.VideoListener?) {
        listener = videoListener
    }

    override fun isPlaying(): Boolean = mediaPlayer.isPlaying

    /**
     * Integer division truncates milliseconds, so 61500 ms becomes 61.
     */
    private fun getSeconds(player: MediaPlayer) = player.duration / 1000

    private fun getCurrentSeconds(player: MediaPlayer) = player.currentPosition / 1000

    /**
     * The runnable re-posts itself every 13 ms and stops after the first tick where the player is
     * not playing, such as after a pause or on completion.
     */
    private fun playVideo() {
        mediaPlayer.start()
        runnable = Runnable {
            listener?.updateProgressBar(getCurrentSeconds(mediaPlayer))
            if (mediaPlayer.isPlaying) {
                handler.postDelayed(runnable, 13)
            }
        }
        handler.postDelayed(runnable, 13)
    }

    override fun isPrepared(): Boolean {
        return isPrepared
    }
}
