/*
 * Moves a map bundle's center point off any other bundle's identical center in the list. Each pass
 * compares the bundle with every other entry, and on each match shifts its center by the next
 * offset of a fixed eight-step cycle; the pass repeats until a whole pass finds no match. The
 * cycle position is kept per bundle in a map carried through the recursion, so later passes
 * continue the cycle instead of restarting it.
 */
package com.raldelio.ondagocommon.application.map.world;

import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapBundleCenterAdjuster {
	static final double LATITUDE_STEP_SIZE = 0.005;
	static final double LONGITUDE_STEP_SIZE = 0.005;
	
	private static class MapBundleInfo {
		/**
		 * Offsets in steps of 0.005 degrees, applied in order, put the center at (0,1), (-1,1),
		 * (-1,0), (-1,-1), (0,-1), (1,-1), (1,0), (1,1), circling the start; a full cycle nets
		 * (1,1), so the next cycle circles a point one step diagonally away.
		 */
		int[] latitudeSequence = new int[] {0, -1, 0, 0, 1, 1, 0, 0};
		int[] longitudeSequence = new int[] {1, 0, -1, -1, 0, 0, 1, 1};
		int step = 0;
	}
	
	public static void adjustMapBundleCenterPoint(MapBundle mapBundle, List<MapBundle> mapBundleList) {
		if(mapBundle == null || mapBundle.getCenterPoint() == null) {
			return;
		}
		// The list is copied, so the caller's list is left unchanged.
		recursiveAdjustMapBundleCenterPoint(mapBundle, new ArrayList<MapBundle>(mapBundleList), new HashMap<MapBundle,MapBundleInfo>());
	}
	
	private static void recursiveAdjustMapBundleCenterPoint(MapBundle modifiedMapBundle, List<MapBundle> mapBundles, HashMap<MapBundle,MapBundleInfo> mapBundleInfos) {
		boolean duplicateLocation = false;
		for(MapBundle mapBundle : mapBundles) {
			if(mapBundle == null) {
				continue;
			}
			
			if(modifiedMapBundle != mapBundle && modifiedMapBundle.getCenterPoint().equals(mapBundle.getCenterPoint())) {
				MapBundleInfo mapInfo = mapBundleInfos.get(modifiedMapBundle);
				if(mapInfo == null) {
					mapInfo = new MapBundleInfo();
					mapBundleInfos.put(modifiedMapBundle, mapInfo);
				}
				
				double newLatitude = modifiedMapBundle.getCenterPoint().latitude + mapInfo.latitudeSequence[mapInfo.step] * LATITUDE_STEP_SIZE; 
				double newLongitude = modifiedMapBundle.getCenterPoint().longitude + mapInfo.longitudeSequence[mapInfo.step] * LONGITUDE_STEP_SIZE;
				
				modifiedMapBundle.setCenterPoint(new Location(newLatitude, newLongitude));
				advanceInfo(mapInfo);
				
				// Keep looping while we have a duplicate
				duplicateLocation = true;
			}
		}
		
		// Keep looping and exiting only when there are no duplicates
		if(duplicateLocation){
			recursiveAdjustMapBundleCenterPoint(modifiedMapBundle, mapBundles, mapBundleInfos);
		}
	}
	
	private static void advanceInfo(MapBundleInfo mapInfo) {
		mapInfo.step++;
		if(mapInfo.step >= mapInfo.latitudeSequence.length) {
			mapInfo.step = 0;
		}
	}
	
}
