/*
 * Wraps an ImageButton as a button control. Android click and touch callbacks are fanned out to
 * listener lists held here, and images are applied asynchronously from a GenericBitmap. showBadge
 * builds a text badge drawable and lazily adds one ImageView to the button's parent, placed with
 * the button's own RelativeLayout rules. It then scales the badge in and, half a second after that
 * ends, gives it a spring bounce on the main thread. hideBadge only scales that view back to zero,
 * so the view stays in the parent and the next showBadge reuses it.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;

import cn.nekocode.badge.BadgeDrawable;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.zaltavik.ondago.engine.graphics.GenericBitmapImpl;
import com.zaltavik.ondago.engine.utils.AsyncUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ImageButtonControlImpl extends BaseNativeControl implements ButtonControl {

    /**
     * Holds click listeners without duplicates (see addClickListener). They are called in the
     * order they were added.
     */
    private final List<OnClickListener> clickListeners = new ArrayList<OnClickListener>();
    /**
     * After setTouchDownListener this list holds exactly one listener, because it is cleared
     * before each add.
     */
    private final List<OnTouchDownListener> touchDownListeners = new ArrayList<OnTouchDownListener>();

    private final ImageButton button;
    /**
     * Created on the first showBadge call and kept afterwards. It is null until then, which
     * hideBadge checks.
     */
    private ImageView badgeContainer;
    private String id;

    public ImageButtonControlImpl(ImageButton button) {
        super(button);

        this.button = button;

        // Forward click events to the registered listeners
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each listener receives this wrapper, not the Android view.
                for (OnClickListener listener : clickListeners) {
                    listener.onClick(ImageButtonControlImpl.this);
                }
            }
        });

        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Only ACTION_DOWN is handled. Moves, ups and cancels pass through untouched.
                switch (e.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        for (OnTouchDownListener listener : touchDownListeners) {
                            listener.onTouchDown(ImageButtonControlImpl.this);
                        }

                        break;
                }

                // Returning false leaves the event unconsumed. The ImageButton therefore still
                // runs its own pressed state and click detection, so the click listeners also
                // fire.
                return false;
            }
        });

    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void addClickListener(OnClickListener listener) {
        // contains compares with equals, so adding the same listener twice registers it only once.
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    @Override
    public void setClickListener(OnClickListener listener) {
        // Clears all earlier listeners first, leaving exactly the given one.
        clickListeners.clear();

        addClickListener(listener);
    }

    @Override
    public void setTouchDownListener(OnTouchDownListener listener) {
        touchDownListeners.clear();
        touchDownListeners.add(listener);
    }

    @Override
    public void enable() {
        button.setEnabled(true);
    }

    @Override
    public void disable() {
        button.setEnabled(false);
    }

    @Override
    public void show(boolean animated) {
        button.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide(boolean animated) {
        button.setVisibility(View.GONE);
    }

    @Override
    public void reset() {
        // Only the listener lists are emptied. The Android callbacks installed in the constructor
        // stay in place and simply find empty lists afterwards.
        clickListeners.clear();
        touchDownListeners.clear();
    }

    @Override
    public void showBadge(String text, boolean animated) {

        float textBadgePadding = 16.0f;

        Drawable badgeDrawable = new BadgeDrawable.Builder()
            .type(2)
            .text1(text)
            .padding(textBadgePadding, 5, textBadgePadding, 5, 0)
            .cornerRadius(30)
            .build();

        ViewGroup.LayoutParams buttonParams = button.getLayoutParams();
        // The new params start as a copy of the button's width and height. If the button is not
        // inside a RelativeLayout, the badge keeps that size and gets no positioning rules.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(button.getLayoutParams());

        if (buttonParams instanceof RelativeLayout.LayoutParams) {

            RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) buttonParams);

            int[] rules = layoutParams.getRules();


            // getRules is indexed by rule verb, so copying each entry back with addRule(i, rule)
            // gives the badge the same anchors as the button. The badge therefore sits over the
            // button's position in the parent.
            for (int i = 0; i < rules.length; ++i) {
                int rule = rules[i];
                params.addRule(i, rule);
            }

            Context context = button.getContext();

            // to convert dp to px
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float rightDelta = 0f;
            float bottomDelta = 25f;
            float badgeSize = 30f;

            // Offsets are in dp. On a density-3.0 screen the badge becomes a 30 dp → 90 px square,
            // with a 25 dp → 75 px bottom margin and no right margin.
            params.rightMargin = Math.round(rightDelta * metrics.density);
            params.bottomMargin = Math.round(bottomDelta * metrics.density);

            params.width = Math.round(badgeSize * metrics.density);
            params.height = Math.round(badgeSize * metrics.density);

        }

        if (badgeContainer == null) {
            badgeContainer = new ImageView(button.getContext());

            // The button must already be attached to a ViewGroup parent when showBadge runs,
            // because the parent is cast and used directly.
            ViewGroup parent = (ViewGroup) button.getParent();
            parent.addView(badgeContainer);
        }

        badgeContainer.setImageDrawable(badgeDrawable);
        badgeContainer.setLayoutParams(params);

        // Scale restarts from zero on every call, so a repeated showBadge replays the grow-in even
        // if the badge is already visible.
        badgeContainer.setScaleX(0.0f);
        badgeContainer.setScaleY(0.0f);

        badgeContainer
            .animate()
            .scaleX(1)
            .scaleY(1)
            .setInterpolator(new AccelerateInterpolator())
            .setDuration(300)
            .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // A fresh Timer is created per animation. Cancelling it inside its only task
                    // lets the timer's thread end after that single run.
                    final Timer timer = new Timer();

                    timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                // Timer tasks run on a background thread, and SpringAnimation must
                                // be started on the main thread, so the work is posted there.
                                AsyncUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The spring's final position is 0 and it starts with an
                                        // upward velocity, so the badge is kicked up and springs
                                        // back to rest.
                                        SpringAnimation animation = new SpringAnimation(badgeContainer, DynamicAnimation.TRANSLATION_Y, 0);

                                        // Convert the start velocity from dp to px.
                                        float velocity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -2000, badgeContainer.getContext().getResources().getDisplayMetrics());
                                        animation.setStartVelocity(velocity);

                                        // A damping ratio of 0.5 is underdamped, so the badge
                                        // overshoots and oscillates before settling. A stiffness
                                        // of 200 equals SpringForce.STIFFNESS_LOW.
                                        animation.getSpring().setDampingRatio(0.5f);
                                        animation.getSpring().setStiffness(200);

                                        animation.start();
                                    }
                                }, badgeContainer.getContext());

                            }
                        },
                        500);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

    }

    @Override
    public void hideBadge(boolean animated) {

        if (badgeContainer != null) {
            // The animated hide shrinks over 300 ms. setListener(null) removes the listener left
            // by showBadge, so no spring bounce follows the shrink.
            if (animated) {
                badgeContainer
                    .animate()
                    .scaleX(0)
                    .scaleY(0)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(300)
                    .setListener(null);
            } else {
                // A scale of zero hides the badge visually, but the view stays in the layout with
                // its size.
                badgeContainer.setScaleX(0);
                badgeContainer.setScaleY(0);
            }
        }

    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public void setTitleSize(int titleSize) {

    }

    @Override
    public void setTitleColor(String titleColor) {

    }

    @Override
    public void setImage(final GenericBitmap imageBitmap) {

        // The image is applied only after asyncLoad reports success. A failure leaves the current
        // image as it is.
        imageBitmap.asyncLoad(new GenericBitmap.LoadedCallback() {
            @Override
            public void handleSuccess() {

                // Any GenericBitmap that is not a GenericBitmapImpl throws ClassCastException
                // here. A bitmap is preferred and a drawable is the fallback; if neither is set,
                // nothing changes.
                GenericBitmapImpl bitmapImpl = (GenericBitmapImpl) imageBitmap;

                if (bitmapImpl.getBitmap() != null) {
                    button.setImageBitmap(bitmapImpl.getBitmap());
                } else if (bitmapImpl.getDrawable() != null) {
                    button.setImageDrawable(bitmapImpl.getDrawable());
                }

            }

            @Override
            public void handleFailure(OndagoError ondagoError) {

            }
        });

    }

    @Override
    public void setBackgroundColor(Color color) {
        button.setBackgroundColor(android.graphics.Color.argb(color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue()));
    }

}
