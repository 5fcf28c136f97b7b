/*
 * Native text label styled by string colours, size, style and line count, with a click listener
 * that receives the label itself.
 */
package com.raldelio.ondagocommon.ui.control;

public interface LabelControl extends NativeControl {

	interface OnClickListener {
		void onClick(LabelControl label);
	}

	void setText(String text);
    void setBackgroundColor(String backgroundColor);
    void setNbLines(int nbLines);
    void setTextColor(String textColor);
    void setTextSize(int textSize);
    void setStyle(String style);
    void setOnClickListener(OnClickListener listener);
}
