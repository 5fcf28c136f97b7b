/*
 * Strategy for picking one of a banner's contents for a requested name, type and maximum pixel
 * width and height.
 */
package com.raldelio.ondagocommon.ui.banner.content;

import com.raldelio.ondagocommon.model.Banner;
import com.raldelio.ondagocommon.model.BannerContent;

public interface BannerCarouselContentChooser {
    BannerContent chooseContent(Banner banner, String contentName, String contentType,
                             int maxWidth, int maxHeight);
}
