/*
 * Observable route model holding MultiValue name and description, totals, OSRM detail, a waypoint
 * list and a latitude/longitude box derived from that list. The setters for name, description,
 * totals, OSRM detail and waypoints call notifyChanges only when ObjectUtils.areValuesEqual
 * reports a difference. id, timestamp, bundleId, mapId and the bounds change without any event.
 * setWaypoints copies its argument into a fresh ObservableList and recomputes the bounds;
 * isValidRoute and cleanUpWaypoints both judge a waypoint by whether it has a location.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.reactive.ObservableList;
import com.raldelio.ondagocommon.reactive.ObservableObjectImpl;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.Iterator;
import java.util.List;

public class Route extends ObservableObjectImpl {

	private String id;
	private MultiValue<String> name;
	private MultiValue<String> description;
	private long timestamp;
	private String bundleId;
	private String mapId;
	private JSONMap osrmDetail;
	private double totalDistance;
	private long totalDuration;
	
	/**
	 * topLeftBound holds the greatest latitude with the smallest longitude, and bottomRightBound
	 * the smallest latitude with the greatest longitude; setWaypoints fills both.
	 */
	private Location topLeftBound;
	private Location bottomRightBound;
	
	/**
	 * Null until setWaypoints runs; after that it is a private ObservableList, never the caller's
	 * list.
	 */
	private ObservableList<Waypoint> waypoints;
	
	public Route(String bundleId, String mapId){
		this.bundleId=bundleId;
		this.mapId=mapId;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public MultiValue<String> getName() {
		return name;
	}
	public void setName(MultiValue<String> name) {
		if(!ObjectUtils.areValuesEqual(this.name, name)) {
			MultiValue<String> oldValue = this.name;
			this.name = name;
			notifyChanges("name", oldValue, name);
		}
	}
	public MultiValue<String> getDescription() {
		return description;
	}
	public void setDescription(MultiValue<String> description){
		if(!ObjectUtils.areValuesEqual(this.description, description)) {
			MultiValue<String> oldValue = this.description;
			this.description = description;
			notifyChanges("description", oldValue, description);
		}
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public double getTotalDistance() {
		return totalDistance;
	}
	public void setTotalDistance(double totalDistance) {
		if(!ObjectUtils.areValuesEqual(this.totalDistance, totalDistance)) {
			double oldValue = this.totalDistance;
			this.totalDistance = totalDistance;
			notifyChanges("totalDistance", oldValue, totalDistance);
		}
	}
	public long getTotalDuration() {
		return totalDuration;
	}
	public void setTotalDuration(long totalDuration) {
		if(!ObjectUtils.areValuesEqual(this.totalDuration, totalDuration)) {
			long oldValue = this.totalDuration;
			this.totalDuration = totalDuration;
			notifyChanges("totalDuration", oldValue, totalDuration);
		}
	}
	/**
	 * Valid means at least two waypoints carry a location, wherever they sit: [A, B without
	 * location, C] passes, while [A, B without location] fails. The scan stops as soon as two are
	 * found.
	 */
	public boolean isValidRoute(){
		boolean isValid = waypoints != null && waypoints.size() > 1;
		
		if(isValid) {
			int wpnlWPLocCount=0;
			Iterator<Waypoint> iterator = waypoints.iterator();
			// count waypoints that have a location, stopping at two
			while(iterator.hasNext() && wpnlWPLocCount!=2){
				Waypoint nextElement = iterator.next();
				if(nextElement.getLocation() != null){
					wpnlWPLocCount++;
				}
			}
			if(wpnlWPLocCount<2){
				isValid=false;
			}
		}
		return isValid;
	}
	/**
	 * Removes waypoints that have no location but never shrinks the list below two. Removing at i
	 * does not advance i, because the next element shifts into that slot: [N1, N2, A] loses N1,
	 * reaches size two, stops and leaves [N2, A].
	 */
	public void cleanUpWaypoints(){
		if(waypoints!=null){
			int i=0;
			while(i<waypoints.size() && waypoints.size()>2){
				Waypoint nextElement=waypoints.get(i);
				if(nextElement.getLocation()==null){
					waypoints.remove(i);
				}else{
					i++;
				}
			}
		}
	}
	/**
	 * Returns the internal list itself; editing it does not recompute the bounds, which only
	 * setWaypoints does.
	 */
	public List<Waypoint> getWaypoints() {
		return waypoints;
	}
	public void setWaypoints(List<Waypoint> waypoints) {
		
		if(!ObjectUtils.areValuesEqual(this.waypoints, waypoints)) {
			ObservableList<Waypoint> oldValue = this.waypoints;
			// A new list is made on each change, so later edits to the caller's list do not reach
			// this route.
			this.waypoints = new ObservableList<>();
			this.waypoints.addAll(waypoints);
			
			// Each extreme starts at the opposite end of its range so that a real coordinate
			// replaces it: one waypoint at latitude 45, longitude 10 gives both corners (45, 10).
			double topLeftLat = -90;
			double topLeftLon = 180;
			double bttmRgtLat = 90;
			double bttmRgtLon = -180;
			for(Waypoint wp: waypoints){
				Location location = wp.getLocation();
				if(location!=null){
					topLeftLat = Math.max(topLeftLat, location.getLatitude());
					topLeftLon = Math.min(topLeftLon, location.getLongitude());
					bttmRgtLat= Math.min(bttmRgtLat, location.getLatitude());
					bttmRgtLon= Math.max(bttmRgtLon, location.getLongitude());
				}
			}
			
			// Max and Min value has changed, update the bounds
			if (topLeftLat!=-90 && topLeftLon !=180)
				this.setTopLeftBound(new Location(topLeftLat, topLeftLon));
			// When no waypoint has a location, both checks fail and the previous bounds stay in
			// place.
			if (bttmRgtLat!=90 && bttmRgtLon!=-180)
				this.setBottomRightBound(new Location(bttmRgtLat, bttmRgtLon));
			
			
			// The event carries the old internal list and the argument as given, not the new copy.
			notifyChanges("waypoints", oldValue, waypoints);
		}
	}
	public JSONMap getOsrmDetail() {
		return osrmDetail;
	}
	public void setOsrmDetail(JSONMap osrmDetail) {
		if(!ObjectUtils.areValuesEqual(this.osrmDetail, osrmDetail)) {
			JSONMap oldValue = this.osrmDetail;
			this.osrmDetail = osrmDetail;
			notifyChanges("osrmDetail", oldValue, osrmDetail);
		}
	}
	public String getBundleId() {
		return bundleId;
	}
	public void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}
	public String getMapId() {
		return mapId;
	}
	public void setMapId(String mapId) {
		this.mapId = mapId;
	}
	public Location getTopLeftBound() {
		return topLeftBound;
	}
	public void setTopLeftBound(Location topLeftBound) {
		this.topLeftBound = topLeftBound;
	}
	public Location getBottomRightBound() {
		return bottomRightBound;
	}
	public void setBottomRightBound(Location bottomRightBound) {
		this.bottomRightBound = bottomRightBound;
	}
	/**
	 * Requires a non-null, non-empty default value; no other values the MultiValue holds are
	 * examined.
	 */
	public boolean isValidName() {
		return this.name != null && this.name.getDefaultValue() != null && !this.name.getDefaultValue().equals("");
	}

	/**
	 * Copies name and description through the MultiValue copy constructor, puts the waypoints into
	 * a new list and rebuilds osrmDetail from toMap(). The bounds are not copied, so the clone's
	 * bounds start null.
	 */
	@Override
	public Route clone() {
		Route other = new Route(bundleId, mapId);
		other.id = this.id;
		other.name = this.name == null ? null : new MultiValue<>(this.name);
		other.description = this.description == null ? null : new MultiValue<>(this.description);
		other.timestamp = this.timestamp;
		other.totalDistance = this.totalDistance;
		other.totalDuration = this.totalDuration;
		if(this.waypoints != null) {			
			other.waypoints = new ObservableList<>();
			other.waypoints.addAll(this.waypoints);
		}
		if(this.osrmDetail != null) {
			other.osrmDetail = new SimpleJSONMap(this.osrmDetail.toMap());
		}
		return other;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((bundleId == null) ? 0 : bundleId.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((mapId == null) ? 0 : mapId.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((osrmDetail == null) ? 0 : osrmDetail.hashCode());
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		long temp;
		temp = Double.doubleToLongBits(totalDistance);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + (int) (totalDuration ^ (totalDuration >>> 32));
		result = prime * result + ((waypoints == null) ? 0 : waypoints.hashCode());
		return result;
	}
	/**
	 * Compares every field except the two bounds, the same set that hashCode uses, so routes that
	 * differ only in their bounds are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Route other = (Route) obj;
		if (bundleId == null) {
			if (other.bundleId != null) return false;
		} else if (!bundleId.equals(other.bundleId)) return false;
		if (description == null) {
			if (other.description != null) return false;
		} else if (!description.equals(other.description)) return false;
		if (id == null) {
			if (other.id != null) return false;
		} else if (!id.equals(other.id)) return false;
		if (mapId == null) {
			if (other.mapId != null) return false;
		} else if (!mapId.equals(other.mapId)) return false;
		if (name == null) {
			if (other.name != null) return false;
		} else if (!name.equals(other.name)) return false;
		if (osrmDetail == null) {
			if (other.osrmDetail != null) return false;
		} else if (!osrmDetail.equals(other.osrmDetail)) return false;
		if (timestamp != other.timestamp) return false;
		if (Double.doubleToLongBits(totalDistance) != Double.doubleToLongBits(other.totalDistance)) return false;
		if (totalDuration != other.totalDuration) return false;
		if (waypoints == null) {
			if (other.waypoints != null) return false;
		} else if (!waypoints.equals(other.waypoints)) return false;
		return true;
	}
}
