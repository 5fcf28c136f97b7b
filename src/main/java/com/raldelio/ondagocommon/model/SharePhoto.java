/*
 * Mutable holder for sharing a photo: default messages for Facebook and Twitter, an overlay image
 * given by file name and by URL, and an origin point for that overlay. Setters store references as
 * passed, and equals and hashCode compare all five fields by value.
 */
package com.raldelio.ondagocommon.model;

public class SharePhoto {

	private MultiValue<String> facebookDefaultMessage;
	private MultiValue<String> twitterDefaultMessage;
	private MultiValue<String> overlayImageFileName;
	private MultiValue<String> overlayImageUrl;
	/**
	 * The only field that is not a MultiValue.
	 */
	private Point overlayImageOrigin;
	
	/**
	 * Leaves every field null until it is set.
	 */
	public SharePhoto(){}

	public MultiValue<String> getFacebookDefaultMessage() {
		return facebookDefaultMessage;
	}

	public void setFacebookDefaultMessage(MultiValue<String> facebookDefaultMessage) {
		this.facebookDefaultMessage = facebookDefaultMessage;
	}

	public MultiValue<String> getTwitterDefaultMessage() {
		return twitterDefaultMessage;
	}

	public void setTwitterDefaultMessage(MultiValue<String> twitterDefaultMessage) {
		this.twitterDefaultMessage = twitterDefaultMessage;
	}

	public MultiValue<String> getOverlayImageFileName() {
		return overlayImageFileName;
	}

	public void setOverlayImageFileName(MultiValue<String> overlayImageFileName) {
		this.overlayImageFileName = overlayImageFileName;
	}

	public MultiValue<String> getOverlayImageUrl() {
		return overlayImageUrl;
	}

	public void setOverlayImageUrl(MultiValue<String> overlayImageUrl) {
		this.overlayImageUrl = overlayImageUrl;
	}

	public Point getOverlayImageOrigin() {
		return overlayImageOrigin;
	}

	public void setOverlayImageOrigin(Point overlayImageOrigin) {
		this.overlayImageOrigin = overlayImageOrigin;
	}

	/**
	 * Combines the five fields in a fixed order with prime 31, with a null field adding 0, so
	 * objects that equals accepts get the same hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((facebookDefaultMessage == null) ? 0 : facebookDefaultMessage.hashCode());
		result = prime * result + ((overlayImageFileName == null) ? 0 : overlayImageFileName.hashCode());
		result = prime * result + ((overlayImageOrigin == null) ? 0 : overlayImageOrigin.hashCode());
		result = prime * result + ((overlayImageUrl == null) ? 0 : overlayImageUrl.hashCode());
		result = prime * result + ((twitterDefaultMessage == null) ? 0 : twitterDefaultMessage.hashCode());
		return result;
	}

	/**
	 * Requires the exact same class, so a subclass instance never equals a SharePhoto; each field
	 * matches when both are null or when equals holds.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		SharePhoto other = (SharePhoto) obj;
		if (facebookDefaultMessage == null) {
			if (other.facebookDefaultMessage != null) return false;
		} else if (!facebookDefaultMessage.equals(other.facebookDefaultMessage)) return false;
		if (overlayImageFileName == null) {
			if (other.overlayImageFileName != null) return false;
		} else if (!overlayImageFileName.equals(other.overlayImageFileName)) return false;
		if (overlayImageOrigin == null) {
			if (other.overlayImageOrigin != null) return false;
		} else if (!overlayImageOrigin.equals(other.overlayImageOrigin)) return false;
		if (overlayImageUrl == null) {
			if (other.overlayImageUrl != null) return false;
		} else if (!overlayImageUrl.equals(other.overlayImageUrl)) return false;
		if (twitterDefaultMessage == null) {
			if (other.twitterDefaultMessage != null) return false;
		} else if (!twitterDefaultMessage.equals(other.twitterDefaultMessage)) return false;
		return true;
	}
}
