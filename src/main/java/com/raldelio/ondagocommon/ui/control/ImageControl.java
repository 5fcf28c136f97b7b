/*
 * Native image view fed from a network URL, a string or a bitmap; the network form also takes a
 * rectangle to apply after loading. Click listeners receive the image.
 */
package com.raldelio.ondagocommon.ui.control;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.Rect;
import com.raldelio.ondagocommon.network.NetworkUrl;

public interface ImageControl extends NativeControl {
	
	void setSource(NetworkUrl source, Rect rectAfterLoad);
	void setSource(String source);
	void setSource(GenericBitmap source);
	void setOnClickListener(OnClickListener listener);
    void setHeight(int height);
    void setWidth(int width);

    interface OnClickListener {
		void onClick(ImageControl image);
	}
}
