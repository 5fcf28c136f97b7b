package com.raldelio.ondagocommon.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Contact details of a place: address and location, web site, e-mail, phones, social pages and
 * whether it is accessible. The details can also be read and written by name (see FIELDS); the id
 * is not among them, so it never shadows the map object's own id.
 */
public class PlaceInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final List<String> FIELDS = Arrays.asList("email", "url", "address", "location", "twitter",
			"phoneTollFree", "phoneAlternate", "facebook", "accessible", "linkedIn", "phone");

	private String id;
	private String email;
	private String url;
	private String address;
	private Location location;
	private String twitter;
	private String phoneTollFree;
	private String phoneAlternate;
	private String facebook;
	private boolean accessible;
	private String linkedIn;
	private String phone;

	public PlaceInformation() {}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public String getTwitter() {
		return twitter;
	}

	public void setTwitter(String twitter) {
		this.twitter = twitter;
	}

	public String getPhoneTollFree() {
		return phoneTollFree;
	}

	public void setPhoneTollFree(String phoneTollFree) {
		this.phoneTollFree = phoneTollFree;
	}

	public String getPhoneAlternate() {
		return phoneAlternate;
	}

	public void setPhoneAlternate(String phoneAlternate) {
		this.phoneAlternate = phoneAlternate;
	}

	public String getFacebook() {
		return facebook;
	}

	public void setFacebook(String facebook) {
		this.facebook = facebook;
	}

	public boolean isAccessible() {
		return accessible;
	}

	public void setAccessible(boolean accessible) {
		this.accessible = accessible;
	}

	public String getLinkedIn() {
		return linkedIn;
	}

	public void setLinkedIn(String linkedIn) {
		this.linkedIn = linkedIn;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * True for the names of the details this information holds, whatever their values.
	 */
	public boolean hasField(String field) {
		return FIELDS.contains(field);
	}

	/**
	 * The value of a detail by name, null for an unknown name.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String field) {
		Object value = null;
		if ("email".equals(field)) value = email;
		else if ("url".equals(field)) value = url;
		else if ("address".equals(field)) value = address;
		else if ("location".equals(field)) value = location;
		else if ("twitter".equals(field)) value = twitter;
		else if ("phoneTollFree".equals(field)) value = phoneTollFree;
		else if ("phoneAlternate".equals(field)) value = phoneAlternate;
		else if ("facebook".equals(field)) value = facebook;
		else if ("accessible".equals(field)) value = accessible;
		else if ("linkedIn".equals(field)) value = linkedIn;
		else if ("phone".equals(field)) value = phone;
		return (T) value;
	}

	/**
	 * Sets a detail by name; a null accessible flag gives false. An unknown name changes nothing.
	 */
	public void set(String field, Object value) {
		if ("email".equals(field)) email = (String) value;
		else if ("url".equals(field)) url = (String) value;
		else if ("address".equals(field)) address = (String) value;
		else if ("location".equals(field)) location = (Location) value;
		else if ("twitter".equals(field)) twitter = (String) value;
		else if ("phoneTollFree".equals(field)) phoneTollFree = (String) value;
		else if ("phoneAlternate".equals(field)) phoneAlternate = (String) value;
		else if ("facebook".equals(field)) facebook = (String) value;
		else if ("accessible".equals(field)) accessible = Boolean.TRUE.equals(value);
		else if ("linkedIn".equals(field)) linkedIn = (String) value;
		else if ("phone".equals(field)) phone = (String) value;
	}

}
