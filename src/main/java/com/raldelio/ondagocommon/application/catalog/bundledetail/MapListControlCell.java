package com.raldelio.ondagocommon.application.catalog.bundledetail;

import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;

/**
 * Control cell used to present a map in the list of map bundle maps
 *
 */
public interface MapListControlCell extends ListControl.ListControlCell {
    /**
     * Controls each cell must expose so the list can fill in a map's name, open label and banner.
     */
    LabelControl mapNameLabel();
    LabelControl openMapLabel();
    ImageControl mapBannerImage();
}
