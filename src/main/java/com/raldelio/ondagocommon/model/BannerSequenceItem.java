/*
 * Describes one step of a banner sequence, tagged by a type and a transition. The fields for
 * showing a banner by id after a delay, for looping a count over a nested list of items, and for
 * choosing among a list of banner ids all sit side by side. Nothing here checks that only the
 * fields matching the type are set. Because loopThroughItems holds BannerSequenceItem objects,
 * sequences nest into a tree.
 */
package com.raldelio.ondagocommon.model;

import java.util.List;

public class BannerSequenceItem {

	public static enum BannerTransition{
		SCROLL_FROM_RIGHT, //horizontal
		SCROLL_FROM_BOTTOM, //vertical
		DISSOLVE
	}
	
	public static enum BannerSequenceItemType{
		SHOW_BANNER,
		LOOP,
		CHOOSE_RANDOM_BANNER
	}
	
	private BannerSequenceItemType type;
	private BannerTransition transition;
	private String showBannerId;
	private int showBannerDelayInSeconds;
	
	private int loopCount;
	/**
	 * Holds items of this same class, so a loop may contain further loops; the setter stores the
	 * given list reference as is.
	 */
	private List<BannerSequenceItem> loopThroughItems;
	
	private List<String> chooseRandomBannerInIds;

	
	public BannerSequenceItemType getType() {
		return type;
	}
	public void setType(BannerSequenceItemType type) {
		this.type = type;
	}
	public BannerTransition getTransition() {
		return transition;
	}
	public void setTransition(BannerTransition transition) {
		this.transition = transition;
	}
	public String getShowBannerId() {
		return showBannerId;
	}
	public void setShowBannerId(String showBannerId) {
		this.showBannerId = showBannerId;
	}
	public int getShowBannerDelayInSeconds() {
		return showBannerDelayInSeconds;
	}
	public void setShowBannerDelayInSeconds(int showBannerDelayInSeconds) {
		this.showBannerDelayInSeconds = showBannerDelayInSeconds;
	}
	public int getLoopCount() {
		return loopCount;
	}
	public void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
	}
	public List<BannerSequenceItem> getLoopThroughItems() {
		return loopThroughItems;
	}
	public void setLoopThroughItems(List<BannerSequenceItem> loopThrough) {
		this.loopThroughItems = loopThrough;
	}
	public List<String> getChooseRandomBannerInIds() {
		return chooseRandomBannerInIds;
	}
	public void setChooseRandomBannerInIds(List<String> chooseRandomBannerInIds) {
		this.chooseRandomBannerInIds = chooseRandomBannerInIds;
	}
	
	
	

}
