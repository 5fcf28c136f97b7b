/*
 * Native loading indicator showing a float progress, which can be forced hidden.
 */
package com.raldelio.ondagocommon.ui.control;

public interface LoadingIndicatorControl extends NativeControl {

	void setProgress(float progress);
	void forceHide(boolean forceHide);

}
