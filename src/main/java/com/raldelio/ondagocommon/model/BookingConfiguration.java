/*
 * Holds one booking setup, made of an id, a service URL and an in-app button label, and compares
 * instances by those three values.
 */
package com.raldelio.ondagocommon.model;

public class BookingConfiguration {

	private String id;
	private String serviceUrl;
	private MultiValue<String> inAppButtonLabel;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getServiceUrl() {
		return serviceUrl;
	}
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}
	public MultiValue<String> getInAppButtonLabel() {
		return inAppButtonLabel;
	}
	public void setInAppButtonLabel(MultiValue<String> inAppButtonLabel) {
		this.inAppButtonLabel = inAppButtonLabel;
	}
	
	@Override
	public int hashCode() {
		// Combines id, button label and service URL with the multiplier 31, counting null as 0;
		// with all three null the result is 31*31*31 = 29791.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((inAppButtonLabel == null) ? 0 : inAppButtonLabel.hashCode());
		result = prime * result + ((serviceUrl == null) ? 0 : serviceUrl
				.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		// Demands exactly the same class, so a subclass instance never equals a
		// BookingConfiguration, then compares the three fields pairwise, with two nulls counting
		// as equal.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BookingConfiguration other = (BookingConfiguration) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (inAppButtonLabel == null) {
			if (other.inAppButtonLabel != null)
				return false;
		} else if (!inAppButtonLabel.equals(other.inAppButtonLabel))
			return false;
		if (serviceUrl == null) {
			if (other.serviceUrl != null)
				return false;
		} else if (!serviceUrl.equals(other.serviceUrl))
			return false;
		return true;
	}
}
