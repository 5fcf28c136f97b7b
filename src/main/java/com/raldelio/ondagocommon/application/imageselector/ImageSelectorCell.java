package com.raldelio.ondagocommon.application.imageselector;

import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.ListControl;

/**
 * Represents a cell that is used in the list of a {@link ImageSelectorController.ImageSelectorView}, which only
 * exposes one field (an image view).
 */
public interface ImageSelectorCell extends ListControl.ListControlCell {
	/**
	 * The only control a cell exposes. The cell controller sets each row's bitmap on it.
	 */
	ImageControl imageControl();
}
