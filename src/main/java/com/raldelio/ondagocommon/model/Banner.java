/*
 * Describes one banner: its type, a list of sized content entries, a display duration and a tap
 * action with a target and either a URL or alternate content. It also carries a weight, a
 * visibility center and radius, a date window, access codes, a premium-removal flag, and a
 * provider with an ad unit id. Each field has a plain getter/setter pair. The class is
 * Serializable but keeps Object's identity-based equals and hashCode.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.utils.EnumUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Banner implements Serializable {

	public static enum Type {
		IMAGE,
		HTML,
		VIDEO;

		/**
		 * Maps a string to a constant through EnumUtils.getEnumFromString; ActionTarget and
		 * Provider use the same helper, so all three enums parse names by one rule.
		 */
		public static Type fromString(String name){
			return EnumUtils.getEnumFromString(Type.class, name);
		}
	}
	public static enum ActionTarget {
		INTERNALBROWSER,
		EXTERNALBROWSER,
		POPOVER;

		public static ActionTarget fromString(String name){
			return EnumUtils.getEnumFromString(ActionTarget.class, name);
		}
	}
	
	public static enum Provider {
		PROPRIETARY,
		ADMOB;

		public static Provider fromString(String name){
			return EnumUtils.getEnumFromString(Provider.class, name);
		}
	}

	
	/**
	 * Declared explicitly, so Java serialization checks this value instead of one computed from
	 * the class shape; a stream written with a different value fails to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private Type type;
	private int durationInSeconds;
	/**
	 * Serialized along with the banner, which is why BannerContent is Serializable too; it is
	 * exposed through getContent and setContent.
	 */
	private List<BannerContent> bannerContent;
	
	private ActionTarget actionTarget;
	private MultiValue<NetworkUrl> actionUrl;
	private MultiValue<String> actionAlternateContent;
	
	private int weight;
	
	/**
	 * The center and the radius are stored separately; with no center set, the getter returns null
	 * and the radius stays 0.
	 */
	private Location visibilityLocationCenter;
	private int visibilityRadiusInMeters;
	
	private Date startDate;
	private Date endDate;

	private List<String> accessCodes;
	
	private boolean removeableByPremium;

	/**
	 * Delegates to Banner(String) with a null id, so every other field starts at its default of
	 * null, 0 or false.
	 */
	public Banner(){
		this(null);
	}
	public Banner(String id){
		this.id = id;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Type getType() {
		return type;
	}
	public void setType(Type type) {
		this.type = type;
	}
	public List<BannerContent> getContent() {
		return bannerContent;
	}
	public void setContent(List<BannerContent> content) {
		this.bannerContent = content;
	}
	public ActionTarget getActionTarget() {
		return actionTarget;
	}
	public void setActionTarget(ActionTarget actionTarget) {
		this.actionTarget = actionTarget;
	}
	public MultiValue<NetworkUrl> getActionUrl() {
		return actionUrl;
	}
	public void setActionUrl(MultiValue<NetworkUrl> actionUrl) {
		this.actionUrl = actionUrl;
	}
	
	public MultiValue<String> getActionAlternateContent() {
		return actionAlternateContent;
	}
	public void setActionAlternateContent(MultiValue<String> actionAlternateContent) {
		this.actionAlternateContent = actionAlternateContent;
	}
	public int getDurationInSeconds() {
		return durationInSeconds;
	}
	public void setDurationInSeconds(int durationInSeconds) {
		this.durationInSeconds = durationInSeconds;
	}
	public int getWeight() {
		return weight;
	}
	public void setWeight(int weight) {
		this.weight = weight;
	}
	public Location getVisibilityLocationCenter() {
		return visibilityLocationCenter;
	}
	public void setVisibilityLocationCenter(Location visibilityLocationCenter) {
		this.visibilityLocationCenter = visibilityLocationCenter;
	}
	public int getVisibilityRadiusInMeters() {
		return visibilityRadiusInMeters;
	}
	public void setVisibilityRadiusInMeters(int visibilityRadiusInMeters) {
		this.visibilityRadiusInMeters = visibilityRadiusInMeters;
	}
	public Date getStartDate() {
		return startDate;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public Date getEndDate() {
		return endDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public List<String> getAccessCodes() {
		return accessCodes;
	}
	public void setAccessCodes(List<String> accessCodes) {
		this.accessCodes = accessCodes;
	}
	public boolean isRemoveableByPremium() {
		return removeableByPremium;
	}
	public void setRemoveableByPremium(boolean removeableByPremium) {
		this.removeableByPremium = removeableByPremium;
	}
	
	/**
	 * Declared after the other accessors, but provider and adUnitId are ordinary instance fields
	 * and are serialized like the rest.
	 */
	private Provider provider;
	public Provider getProvider() {
		return provider;
	}
	public void setProvider(Provider provider) {
		this.provider = provider;
	}
	
	private String adUnitId;
	public String getAdUnitId() {
		return adUnitId;
	}
	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}
}
