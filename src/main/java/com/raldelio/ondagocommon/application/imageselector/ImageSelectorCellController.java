package com.raldelio.ondagocommon.application.imageselector;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.ui.control.ListControl;

/**
 * Controller for {@link ImageSelectorCell}, which simply update the image view with the
 * data passed in argument.
 */
public class ImageSelectorCellController implements ListControl.ListControlCellController<GenericBitmap, ImageSelectorCell> {
	@Override
	public void update(ImageSelectorCell cell, GenericBitmap data) {
		cell.imageControl().setSource(data);
	}
}
