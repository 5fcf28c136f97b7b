/*
 * Wraps an Android button. Clicks and touch-downs on the view are passed to listener lists, and
 * the setters pass title, color, size, enabled state and background through to the view. The first
 * showBadge creates a badge image view in the button's parent and places it with the button's
 * relative-layout rules. Each showBadge scales the badge in, and half a second later a spring
 * bounces it. hideBadge scales it back to zero.
 */
package com.zaltavik.shared.mobile.ui.control

import android.animation.Animator
import android.graphics.Color
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

import cn.nekocode.badge.BadgeDrawable

import com.zaltavik.models.utils.executeOnMainThread
import com.zaltavik.shared.mobile.graphics.GenericBitmapImpl

import java.util.Timer
import java.util.TimerTask

import kotlin.math.roundToInt

class ButtonControl(control: Button?) : NativeControl(control) {

    interface OnClickListener {
        fun onClick(button: ButtonControl)
    }

    interface OnTouchDownListener {
        fun onTouchDown(button: ButtonControl)
    }

    var control: Button? = control

    /**
     * Listeners run in insertion order on every click. The list is public, so it can also be
     * changed directly.
     */
    val clickListeners = mutableListOf<OnClickListener>()
    val touchDownListeners = mutableListOf<OnTouchDownListener>()
    /**
     * Created by the first showBadge and reused afterwards, so later badges replace the drawable
     * instead of adding views.
     */
    internal var badgeContainer: ImageView? = null

    init {
        control?.setOnClickListener {
            clickListeners.forEach { it.onClick(this) }
        }

        control?.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                touchDownListeners.forEach { it.onTouchDown(this) }
            }
            // Returning false leaves the event unconsumed, so the button still handles it and the
            // click listener still fires.
            false
        }
    }

    fun setTitle(text: String?) {
        control?.text = text
    }

    fun setTitleColor(hexColor: String?) {
        control?.setTextColor(Color.parseColor(hexColor))
    }

    fun setTitleSize(size: Int) {
        control?.textSize = size.toFloat()
    }

    fun setImage(imageBitmap: GenericBitmapImpl?) {
    }

    /**
     * Null is ignored, and a listener already present is not added again, so it runs once per
     * click.
     */
    fun addClickListener(listener: OnClickListener?) {
        if (listener == null)
            return

        if (!clickListeners.contains(listener))
            clickListeners.add(listener)
    }

    /**
     * Replaces all registered click listeners with this one. Null leaves the current ones in
     * place.
     */
    fun setClickListener(listener: OnClickListener?) {
        if (listener == null)
            return

        clickListeners.clear()
        addClickListener(listener)
    }

    fun setTouchDownListener(listener: OnTouchDownListener?) {
        if (listener == null)
            return

        touchDownListeners.clear()
        touchDownListeners.add(listener)
    }

    fun enable() {
        control?.isEnabled = true
    }

    fun disable() {
        control?.isEnabled = false
    }

    fun showBadge(content: String?, animated: Boolean) {
        val drawable = BadgeDrawable.Builder()
            .type(2)
            .text1(content)
            .padding(16f, 5f, 16f, 5f, 0f)
            .cornerRadius(30f)
            .build()

        val buttonLayoutParams = control?.layoutParams
        val rightMargin = 0
        val bottomMargin = 25
        var width = 30
        var height = 30
        // The copy takes only the button's width and height. When the button is not in a relative
        // layout, the badge keeps that size and gets no rules or margins.
        val badgeLayoutParams = RelativeLayout.LayoutParams(control?.layoutParams)

        if (buttonLayoutParams is RelativeLayout.LayoutParams) {
            // Rule indices are the RelativeLayout verbs, so copying each slot anchors the badge
            // exactly like the button.
            for (i in buttonLayoutParams.rules.indices) {
                badgeLayoutParams.addRule(i, buttonLayoutParams.rules[i])
            }
            // Margins and size are in dp scaled by density. For example, at density 2.0 the badge
            // is 60 by 60 px with a 50 px bottom margin.
            control?.context?.resources?.displayMetrics?.density?.let {
                badgeLayoutParams.rightMargin = (rightMargin * it).roundToInt()
                badgeLayoutParams.bottomMargin = (bottomMargin * it).roundToInt()
                width = (width * it).roundToInt()
                height = (height * it).roundToInt()
                badgeLayoutParams.width = width
                badgeLayoutParams.height = height
            }
        }

        if (badgeContainer == null) {
            badgeContainer = ImageView(control?.context)
            ((control?.parent as ViewGroup)).addView(badgeContainer)
        }
        badgeContainer?.let {
            it.setImageDrawable(drawable)
            it.layoutParams = badgeLayoutParams
            // Starting at zero scale makes the badge grow in over 300 ms each time it is shown.
            it.scaleX = 0f
            it.scaleY = 0f
            it.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setInterpolator(AccelerateInterpolator())
                .setDuration(300)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // After a short pause, bounce the badge with a spring on the main thread
                        val timer = Timer()
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                // Cancelling ends the one-shot timer's thread. The spring is
                                // posted to the main thread because this task runs on the timer
                                // thread.
                                timer.cancel()
                                executeOnMainThread {
                                    // The badge gets an upward start velocity of 2000 dp per
                                    // second, converted to px. The low-stiffness, bouncy spring
                                    // then pulls its vertical translation back to 0.
                                    val flyAnimation = SpringAnimation(badgeContainer, DynamicAnimation.TRANSLATION_Y, 0f)
                                    flyAnimation.setStartVelocity(
                                        TypedValue.applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP,
                                            -2000f,
                                            badgeContainer!!.context.getResources().getDisplayMetrics()
                                        )
                                    )
                                    flyAnimation.spring.dampingRatio = SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY
                                    flyAnimation.spring.stiffness = SpringForce.STIFFNESS_LOW
                                    flyAnimation.start()
                                }
                            }
                        }, 500)
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }
                })
        }
    }

    /**
     * A null color leaves the background unchanged. Otherwise the channels are packed into an
     * Android color int.
     */
    fun setBackgroundColor(color: com.zaltavik.models.graphics.Color?) {
        color?.let {
            control?.setBackgroundColor(android.graphics.Color.argb(it.alpha, it.red, it.green, it.blue))
        }
    }

    /**
     * The badge view stays attached and is only scaled to zero, so a later showBadge reuses it.
     */
    fun hideBadge(animated: Boolean) {
        badgeContainer?.let {
            if (animated) {
                // Clearing the listener keeps the show animation's end callback, and its bounce,
                // from firing when this hide ends.
                it.animate()
                    .scaleX(0f)
                    .scaleY(0f)
                    .setInterpolator(AccelerateInterpolator())
                    .setDuration(300)
                    .setListener(null)
            } else {
                it.scaleX = 0f
                it.scaleY = 0f
            }
        }
    }

    /**
     * Only the lists are emptied. The view handlers set in init remain, so later events reach no
     * listeners.
     */
    override fun reset() {
        clickListeners.clear()
        touchDownListeners.clear()
    }
}
