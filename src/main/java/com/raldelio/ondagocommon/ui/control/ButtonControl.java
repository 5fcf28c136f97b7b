/*
 * Native button contract covering title, colour, image and badge styling, enabling and disabling,
 * and click and touch-down callbacks. Each callback receives the button itself, so one listener
 * can tell apart the several buttons it serves.
 */
package com.raldelio.ondagocommon.ui.control;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.Color;

public interface ButtonControl extends NativeControl {
	
	interface OnClickListener {
		void onClick(ButtonControl button);
	}

	interface OnTouchDownListener {
		void onTouchDown(ButtonControl button);
	}
	
	void setTitle(String title);

    void setBackgroundColor(Color color);
    
    void setTitleSize(int size);

    void setTitleColor(String title);

    void setImage(GenericBitmap bitmap);
    
    void setClickListener(OnClickListener listener);

	void setTouchDownListener(OnTouchDownListener listener);

    void disable();

    void enable();

	void showBadge(String text, boolean animated);

	void hideBadge(boolean animated);

	void addClickListener(OnClickListener listener);
}
