/*
 * Fills a status view from a list of map object statuses: the summary label gets a combined text
 * of the distinct statuses, coloured after the most recently updated status, and the last-update
 * label gets that status's age. setup stores the list, so containsStatuses reflects whatever was
 * passed last; a null or empty list clears and hides both labels. buildStatusString reads the
 * content language from the settings, and distances and dates are formatted through the resource
 * manager.
 */
package com.raldelio.ondagocommon.application.mapobject;

import com.raldelio.ondagocommon.controller.map.MapObjectPopoverResources;
import com.raldelio.ondagocommon.model.MapObjectStatusTemplate;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.control.LabelControl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MapObjectStatusController {
	
	public interface MapObjectStatusView {
		// short information
		LabelControl summaryLabel();
		// last update date/time
		LabelControl lastUpdateLabel();
		// max length of summary before scrolling
		public int maxLengthBeforeScroll();
	}

	private final MapObjectStatusView view;
	private final ResourceManager resourceManager;
	private final SettingsManager settingsManager;
	private List<MapObjectStatus> statusList;

	public MapObjectStatusController(MapObjectStatusView view, ResourceManager resourceManager, SettingsManager settingsManager) {
		this.view = view;
		this.resourceManager = resourceManager;
		this.settingsManager = settingsManager;
	}
	
	public void setup(List<MapObjectStatus> statusList) {
		this.statusList = statusList;
		if(statusList != null && statusList.size() > 0) {
			// Get most recent status
			MapObjectStatus lastStatus = null;
			for(MapObjectStatus status: statusList) {
				// The strict comparison keeps the first of several statuses that share the same
				// update time.
				if(lastStatus == null || lastStatus.getLastUpdate() < status.getLastUpdate()) {
					lastStatus = status;
				}
			}
			
			String statusListStr = buildStatusString(statusList);
			view.summaryLabel().setText(statusListStr);
			view.summaryLabel().show(false);
			
			if(lastStatus != null) {
				MapObjectStatusTemplate statusTemplate = lastStatus.getMapObjectStatusTemplate();
				if(statusTemplate != null) {
					view.summaryLabel().setBackgroundColor(statusTemplate.getColor().toRGBString());
				}
				
				if(lastStatus.getLastUpdate() > 0) {
					String formattedDateString;
					long elapsedSinceLastSync = System.currentTimeMillis() - lastStatus.getLastUpdate();
					// 1000*60*60*24 is one day in milliseconds: updates older than that show a
					// full date, newer ones a count of minutes.
					if(elapsedSinceLastSync > (1000*60*60*24)) {
						formattedDateString = resourceManager.getFormattedString(MapObjectPopoverResources.LAST_UPDATE_WITH_DATE, resourceManager.formatDateTime(new Date(lastStatus.getLastUpdate())));
					} else {
						// Integer division turns milliseconds into whole minutes, e.g. 150,000 ms
						// gives 2.
						formattedDateString = resourceManager.getFormattedString(MapObjectPopoverResources.LAST_UPDATE_X_MINUTES_AGO, resourceManager.formatDuration(elapsedSinceLastSync/60/1000));
					}
	
					if(formattedDateString != null) {
						view.lastUpdateLabel().setText(formattedDateString);
						view.lastUpdateLabel().show(false);
					} else {
						view.lastUpdateLabel().setText(null);
					}
				} else {
					// A last-update value of zero or less is treated as unknown and clears the
					// label.
					view.lastUpdateLabel().setText(null);
				}
			}
		} else {
			view.summaryLabel().setText(null);
			view.lastUpdateLabel().setText(null);
			view.summaryLabel().hide(false);
			view.lastUpdateLabel().hide(false);
		}
		
	}
	
	/**
	 * Groups statuses by their title-and-status text and sums each group's covered length (end
	 * minus start, in meters); the side list keeps groups in first-seen order, since the HashMap
	 * has no order.
	 */
	private String buildStatusString(List<MapObjectStatus> mapObjectStatusList) {
		HashMap<String, Integer> mapObjectStatusDistinctStrings = new HashMap<String, Integer>();
		List<String> mapObjectStatusDistinctStringsInserted = new ArrayList<String>();
		String language = settingsManager.getContentDisplayLanguage();
		for(MapObjectStatus mapObjectStatus : mapObjectStatusList) {
			String distinctString = null;
			StringBuilder sb = new StringBuilder();
			MapObjectStatusTemplate mapObjectStatusTemplate = mapObjectStatus.getMapObjectStatusTemplate();
			if(mapObjectStatusTemplate != null && mapObjectStatusTemplate.getTitle() != null) {
				sb.append(mapObjectStatusTemplate.getTitle().get(language));
			}
			if(mapObjectStatus.getStatusString() != null) {
				if(sb.length() > 0) {
					sb.append(" - ");
				}
				String statusStr = mapObjectStatus.getStatusString().get(language);
				if(statusStr != null) {
					sb.append(statusStr);
				}
			}
			if(sb.length() > 0) {
				distinctString = sb.toString();
			}
			if(distinctString != null) {
				// Compute length
				Integer length = mapObjectStatusDistinctStrings.get(distinctString);
				if(length == null) {
					length = 0;
				}
				
				if(!mapObjectStatusDistinctStringsInserted.contains(distinctString)) {
					mapObjectStatusDistinctStringsInserted.add(distinctString);
				}
				int statusLength = mapObjectStatus.getEndPointInMeters() - mapObjectStatus.getStartPointInMeters();
				mapObjectStatusDistinctStrings.put(distinctString, length + statusLength);
			}
		}
		
		StringBuilder sb = new StringBuilder();
		// With several distinct texts, groups totalling 100 m or less are left out, while a lone
		// text is always shown. Example: Open covering 150 and Closed covering 60 gives the
		// formatted 150 followed by Open; if both were 100 or less the result would be empty.
		for(String distinctString : mapObjectStatusDistinctStringsInserted) {
			Integer length = mapObjectStatusDistinctStrings.get(distinctString);
			if(length != null && length <= 100 && mapObjectStatusDistinctStringsInserted.size() != 1) {
				continue;
			}
			if(sb.length() > 0) {
				sb.append(" - ");
			}
			// Only groups over 100 m get their formatted distance as a prefix.
			if(length != null && length > 100) {
				sb.append(resourceManager.formatDistance(length));
				sb.append(" ");
			}
			sb.append(distinctString);
		}
		
		// The size test counts every distinct text, including ones skipped above.
		if(mapObjectStatusDistinctStringsInserted.size() > 1 && sb.length() > view.maxLengthBeforeScroll()) {
			sb.append(" - ");
		}
		return sb.toString();
	}
	
	/**
	 * False before setup is first called or after it gets a null or empty list.
	 */
	public boolean containsStatuses() {
		return statusList != null && statusList.size() > 0;
	}
}
