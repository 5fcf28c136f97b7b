/*
 * Wraps a FrameButton view as an engine button control, which supports a narrower set of calls
 * than the other buttons. Title text and colour are forwarded to the view, while title size,
 * badge, image and background calls do nothing. A press notifies both the touch-down and the click
 * listeners, and the view's own click handler notifies the click listeners again.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.zaltavik.ondago.engine.ui.view.FrameButton;

import java.util.ArrayList;
import java.util.List;

public class FrameButtonControlImpl
		extends BaseNativeControl
		implements ButtonControl {
    private FrameButton button;
    private String id;
    /**
     * Holds each click listener at most once. The lists are filled through the add and set methods
     * and emptied by reset.
     */
    private List<OnClickListener> clickListeners = new ArrayList<>();
    private List<OnTouchDownListener> touchDownListeners = new ArrayList<>();

    public FrameButtonControlImpl(FrameButton buttonView) {
        super(buttonView);
        button = buttonView;
        // Runs on the View's normal click, which follows the press that is handled in the touch
        // listener below.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (OnClickListener listener : clickListeners) {
                    listener.onClick(FrameButtonControlImpl.this);
                }
            }
        });
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // On ACTION_DOWN the touch-down listeners run first and the click listeners run
                // after them, both at press time.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    for (OnTouchDownListener listener : touchDownListeners) {
                        listener.onTouchDown(FrameButtonControlImpl.this);
                    }
                    for (OnClickListener listener : clickListeners) {
                        listener.onClick(FrameButtonControlImpl.this);
                    }
                }
                // Returning false lets the View go on to its own click handling.
                return false;
            }
        });
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String identifier) {
        id = identifier;
    }

    @Override
    public void setTitle(String title) {
        button.setText(title);
    }

    /**
     * Title size, badge, image and background have empty bodies for this view.
     */
    @Override
    public void setTitleSize(int titleSize) {

    }

    @Override
    public void setTitleColor(String hexColor) {
        // The parsed colour goes to FrameButton.setColor, not to a text-colour call. parseColor
        // throws on text it cannot parse.
        button.setColor(Color.parseColor(hexColor));
    }

    @Override
    public void addClickListener(OnClickListener clickListener) {
        if (!clickListeners.contains(clickListener)) {
            clickListeners.add(clickListener);
        }
    }

    @Override
    public void setClickListener(OnClickListener onClickListener) {
        // Replaces all click listeners with just this one.
        clickListeners.clear();
        addClickListener(onClickListener);
    }

    @Override
    public void setTouchDownListener(OnTouchDownListener onTouchDownListener) {
        touchDownListeners.clear();
        // Leaves exactly one touch-down listener.
        touchDownListeners.add(onTouchDownListener);
    }

    @Override
    public void show(boolean animated) {
        button.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide(boolean animated) {
        // INVISIBLE hides the button but keeps its space in the layout, unlike the GONE used by
        // the other button controls.
        button.setVisibility(View.INVISIBLE);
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
    public void reset() {
        // Only the listener lists are emptied. The title and visibility remain.
        clickListeners.clear();
        touchDownListeners.clear();
    }

    @Override
    public void showBadge(String text, boolean animated) {

    }

    @Override
    public void hideBadge(boolean animated) {

    }

    @Override
    public void setImage(GenericBitmap imageBitmap) {

    }

    @Override
    public void setBackgroundColor(com.raldelio.ondagocommon.model.Color color) {

    }
}
