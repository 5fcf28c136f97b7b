/*
 * A FrameLayout that inflates an audio recorder layout and exposes its children lazily. On first
 * access, each button or label getter finds its child view and registers it with a
 * NativeControlImplManager under its resource id. It then returns the manager's wrapper cast to
 * ButtonControl or LabelControl. The seek bar is the exception: it is only looked up and returned
 * as the raw view. mode is just stored here.
 */
package com.zaltavik.ondago.engine.ui.control.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import com.raldelio.ondagocommon.ui.control.ButtonControl
import com.raldelio.ondagocommon.ui.control.LabelControl
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager

@SuppressLint("ViewConstructor")
class AudioRecorder : FrameLayout {
    enum class Mode {
        AUDIO_RECORDER, AUDIO_PLAYER
    }

    /**
     * Per-instance registry that maps child view ids to control wrappers; the getters below read
     * from it.
     */
    private val controlManager = NativeControlImplManager()

    private var recordButtonView: ImageButton? = null
    private var playButtonView: ImageButton? = null
    private var deleteButtonView: ImageButton? = null
    private var seekBarView: SeekBar? = null
    private var durationLabelView: TextView? = null
    private var currentDurationView: TextView? = null
    private var addAudioLabelView: TextView? = null
    /**
     * Not read anywhere in this class.
     */
    var mode = Mode.AUDIO_RECORDER

    /**
     * All three constructors call init, so the layout is inflated whichever constructor is used.
     */
    constructor(context: Context): super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        init()
    }

    private fun init() {
        // Inflating with this as root attaches the children, which the getters' findViewById calls
        // depend on.
        inflate(context, R.layout.view_audio_recorder_control, this)
    }


    val recordButton: ButtonControl
        get() {
            // The cached view makes registration happen once. If the lookup returns null, it is
            // retried on the next access.
            if (recordButtonView == null) {
                recordButtonView = findViewById(R.id.record_button)
                controlManager.addControl(R.id.record_button, recordButtonView)
            }
            // The non-null cast throws if the manager returns null or a control of another type.
            return controlManager.buttonControl(recordButtonView?.id) as ButtonControl
        }

    val playButton: ButtonControl
        get() {
            if (playButtonView == null) {
                playButtonView = findViewById(R.id.play_button)
                controlManager.addControl(R.id.play_button, playButtonView)
            }
            return controlManager.buttonControl(playButtonView?.id) as ButtonControl
        }

    /**
     * Not registered with the manager, so callers get the plain SeekBar, or null if the layout
     * lacks it.
     */
    val seekBar: SeekBar?
        get() {
            if (seekBarView == null) {
                seekBarView = findViewById(R.id.seek_bar)
            }
            return seekBarView
        }

    val currentDurationLabel: LabelControl
        get() {
            if (currentDurationView == null) {
                currentDurationView = findViewById(R.id.current_time_label)
                controlManager.addControl(R.id.current_time_label, currentDurationView)
            }
            // Same lazy find-register-cast pattern as the buttons, but resolved through
            // labelControl.
            return controlManager.labelControl(currentDurationView?.id) as LabelControl
        }

    val durationLabel: LabelControl
        get() {
            if (durationLabelView == null) {
                durationLabelView = findViewById(R.id.duration_label)
                controlManager.addControl(R.id.duration_label, durationLabelView)
            }
            return controlManager.labelControl(durationLabelView?.id) as LabelControl
        }

    val addAudioLabel: LabelControl
        get() {
            if (addAudioLabelView == null) {
                addAudioLabelView = findViewById(R.id.add_audio_record_label)
                controlManager.addControl(R.id.add_audio_record_label, addAudioLabelView)
            }
            return controlManager.labelControl(addAudioLabelView?.id) as LabelControl
        }

    val deleteButton: ButtonControl
        get() {
            if (deleteButtonView == null) {
                deleteButtonView = findViewById(R.id.remove_button)
                controlManager.addControl(R.id.remove_button, deleteButtonView)
            }
            return controlManager.buttonControl(deleteButtonView?.id) as ButtonControl
        }

}
