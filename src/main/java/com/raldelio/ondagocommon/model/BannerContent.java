/*
 * Holds one size variant of banner content, a pixel width and height plus a content URL, and
 * compares instances by value.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.tundra.utils.ObjectUtils;

import java.io.Serializable;

public class BannerContent implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private int widthInPixels;
	private int heightInPixels;
	private MultiValue<NetworkUrl> contentUrl;
	
	
	public int getWidthInPixels() {
		return widthInPixels;
	}
	public void setWidthInPixels(int widthInPixels) {
		this.widthInPixels = widthInPixels;
	}
	public int getHeightInPixels() {
		return heightInPixels;
	}
	public void setHeightInPixels(int heightInPixels) {
		this.heightInPixels = heightInPixels;
	}
	public MultiValue<NetworkUrl> getContentUrl() {
		return contentUrl;
	}
	public void setContentUrl(MultiValue<NetworkUrl> contentUrl) {
		this.contentUrl = contentUrl;
	}

	@Override
	public boolean equals(Object obj) {
		// Two instances are equal when width, height and contentUrl match, the URL compared
		// through ObjectUtils.areValuesEqual; any other kind of object falls through to
		// Object.equals, which returns false because it cannot be this same instance.
		if (obj instanceof BannerContent){
			BannerContent bannerObj = (BannerContent)obj;
			return (this.widthInPixels == bannerObj.widthInPixels &&
					this.heightInPixels == bannerObj.heightInPixels &&
					ObjectUtils.areValuesEqual(this.contentUrl, bannerObj.contentUrl));
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Uses only the two sizes, which equal objects always share; content of 100 by 50 hashes
		// to 31*100+50 = 3150.
		return 31 * widthInPixels + heightInPixels;
	}
}
