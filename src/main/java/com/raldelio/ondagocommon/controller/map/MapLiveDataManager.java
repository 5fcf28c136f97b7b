/*
 * Keeps one live-data session bound to a map and a callback: start records both and runs
 * startFetch, stop clears them and halts the TimeoutTrigger, and isStarted is true while a map is
 * set. Access codes are loaded lazily from AccessCodeManager and cached for the manager's
 * lifetime, since stop does not clear them. isAllowedToUpdateLiveData matches those codes against
 * the map object ids in the current live data.
 */
package com.raldelio.ondagocommon.controller.map;

import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.datasource.LiveDataDatasource;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapLiveData;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.utils.TimeoutTrigger;

import java.util.List;

@Deprecated
public class MapLiveDataManager {
	/**
	 * Used when the live data reports a refresh interval of 0: 5 * 60 = 300 seconds.
	 */
	private static final int DEFAULT_LIVE_DATA_DELAY_IN_SECONDS = 5 * 60;

	private final LiveDataDatasource datasource;
	private final FileManager fileManager;
	private final AccessCodeManager accessCodeManager;
	private final TimeoutTrigger timer;

	private Map map;
	private MapLiveData liveData;
	private MapLiveDataManagerCallback callback;
	/**
	 * True until the first startFetch after construction or a stop; that first call schedules
	 * nothing.
	 */
	private boolean firstStart = true;
	private List<String> accessCodes;


	public MapLiveDataManager(LiveDataDatasource datasource, AsyncManager asyncManager, FileManager fileManager, AccessCodeManager accessCodeManager) {
		this.datasource = datasource;
		this.fileManager = fileManager;
		this.accessCodeManager = accessCodeManager;

		this.timer = new TimeoutTrigger(asyncManager);
	}
	
	public void start(Map map, MapLiveDataManagerCallback callback) {
		// A start without stop, e.g. when switching maps, ends the previous session first, so the
		// new one begins with its first fetch.
		if (isStarted()) {
			stop();
		}
		this.map = map;
		this.callback = callback;

		startFetch(map, callback);
	}
	
	public void stop() {
		map = null;
		callback = null;
		liveData = null;
		firstStart = true;

		if (timer != null) {
			timer.stop();
		}
	}

	public boolean isStarted() {
		return map != null;
	}

	/**
	 * False when there is no live data or no access code; otherwise true as soon as one map object
	 * id appears among the codes.
	 */
	public boolean isAllowedToUpdateLiveData() {
		if (liveData == null) {
			return false;
		}

		List<String> accessCodes = getAccessCodes();

		if (accessCodes != null && accessCodes.size() > 0) {
			for (MapObject mapObject : liveData.getMapObjects()) {
				if (accessCodes.contains(mapObject.getId())) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean isAllowedToUpdateMapObject(String mapObjectId) {
		return getAccessCodes().contains(mapObjectId);
	}

	/**
	 * Caches only a non-null result, so a null from loadActiveAccessCodes makes the next call load
	 * again.
	 */
	private List<String> getAccessCodes() {
		return accessCodes == null
				? (accessCodes = accessCodeManager.loadActiveAccessCodes(true))
				: accessCodes;
	}

	public void updateLocation(Location location) {
		// Returns early when not started or when no live data is held.
		if (location == null || map == null || liveData == null) {
			return;
		}

		List<MapObject> newLiveData = liveData.getMapObjects();

		if (newLiveData != null) {
			for (MapObject mapObject : newLiveData) {
				isAllowedToUpdateMapObject(mapObject.getId());
			}
		}
	}

	private void startFetch(Map map, MapLiveDataManagerCallback callback) {
		if (map == null || callback == null) {
			return;
		} else if (firstStart) {
			firstStart = false;
		} else if (liveData != null) {
			int delay = liveData.getRefreshIntervalInSeconds();

			// A negative interval schedules no refresh; zero falls back to the default, e.g. 0
			// becomes 300 seconds and a 300000 ms timer.
			if (delay >= 0) {
				if (delay == 0) {
					delay = DEFAULT_LIVE_DATA_DELAY_IN_SECONDS;
				}

				timer.reset();
				timer.start(delay * 1000, new TimerCallback());
			}
		} else {
			// Past the first start with no live data held, the session is ended.
			stop();
		}
	}

	private class TimerCallback implements TimeoutTrigger.TimeoutTriggerCallback {
		@Override
		public void handleTimedOut() {
		}

		@Override
		public boolean isTriggerStillValid() {
			return true;
		}
	}

	public interface MapLiveDataManagerCallback {
		public void handleLiveDataReceived(MapLiveData liveData);
		public void handleLiveDataFailed();
	}
}
