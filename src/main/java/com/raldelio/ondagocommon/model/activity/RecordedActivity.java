/*
 * Holds one recorded activity as an observable model that forms can edit, with its timing,
 * distance, speed, origin ids, equipment, segments and GPS accuracy. Setters for name, start and
 * end time, comments, equipment id and segments call notifyChanges with the old and new value only
 * when the value differs, while the other setters assign silently. The get, set and hasField
 * methods expose the same twelve property names as strings so form code can read and write fields
 * generically, and set routes through the setters so notifications still fire. Recorded duration
 * is derived from the segments when they are present.
 */
package com.raldelio.ondagocommon.model.activity;

import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.reactive.ObservableObjectImpl;
import com.raldelio.tundra.utils.ObjectUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class RecordedActivity extends ObservableObjectImpl implements FormModelObject {
	private String id;
	private String name;
	private long startTime;
	private long endTime;
	private String comments;
	private double totalDistanceInMeters;
	private double averageSpeedInMetersPerHour;
	private String recordedOnBundleId;
	private String recordedOnMapId;
	private Integer recordedOnEvoualaApplicationId;
	private String equipmentId;
	/**
	 * When non-null, this list drives getRecordedDurationInMS in place of startTime and endTime.
	 */
	private List<RecordedActivitySegment> segments;
	private GPSManager.GPSAccuracy gpsAccuracy;
	/**
	 * Not part of equals, hashCode or the named-property methods, and its setter notifies nobody.
	 */
	private boolean shared;
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		// Listeners are notified only on a real change, receiving the previous value first and the
		// new one second.
		if(!ObjectUtils.areValuesEqual(name, this.name)) {
			String _old=this.name;
			this.name = name;
			notifyChanges("name",_old,name);
		}			
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		if(this.startTime != startTime) {
			long _old=this.startTime;
			this.startTime = startTime;
			notifyChanges("startTime",_old,this.startTime);
		}
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		if(this.endTime != endTime) {
			long _old=this.endTime;
			this.endTime = endTime;
			notifyChanges("endTime",_old,this.endTime);
		}			
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		if(!ObjectUtils.areValuesEqual(this.comments, comments)) {
			String _old=this.comments;
			this.comments = comments;
			notifyChanges("comments",_old,comments);
		}
	}

	public GPSManager.GPSAccuracy getGPSAccuracy() {
		return gpsAccuracy;
	}

	public void setGPSAccuracy(GPSManager.GPSAccuracy gpsAccuracy) {
		// Unlike the name, time, comments, equipment and segments setters, this setter and the
		// plain setters below fire no change notification.
		this.gpsAccuracy = gpsAccuracy;
	}

	public double getTotalDistanceInMeters() {
		return totalDistanceInMeters;
	}
	
	public void setTotalDistanceInMeters(double totalDistanceInMeters) {
		this.totalDistanceInMeters = totalDistanceInMeters;
	}

	public String getRecordedOnBundleId() {
		return recordedOnBundleId;
	}

	public void setRecordedOnBundleId(String recordedOnBundleId) {
		this.recordedOnBundleId = recordedOnBundleId;
	}

	public String getRecordedOnMapId() {
		return recordedOnMapId;
	}

	public void setRecordedOnMapId(String recordedOnMapId) {
		this.recordedOnMapId = recordedOnMapId;
	}

	public Integer getRecordedOnEvoualaApplicationId() {
		return recordedOnEvoualaApplicationId;
	}

	public void setRecordedOnEvoualaApplicationId(Integer recordedOnEvoualaApplicationId) {
		this.recordedOnEvoualaApplicationId = recordedOnEvoualaApplicationId;
	}

	public double getAverageSpeedInMetersPerHour() {
		return averageSpeedInMetersPerHour;
	}
	
	public void setAverageSpeedInMetersPerHour(double averageSpeedInMetersPerHour) {
		this.averageSpeedInMetersPerHour = averageSpeedInMetersPerHour;
	}
	
	/**
	 * Returns the total duration in milliseconds of all captured activity segments 
	 * @return the total duration in milliseconds of all captured activity segments
	 */
	public long getRecordedDurationInMS() {
		// Null segments fall back to the activity's own end minus start, while an empty list
		// returns 0 instead.
		if(segments != null) {
			long duration = 0;
			// Iterating a local reference keeps the loop on the list seen at entry, even if
			// setSegments replaces the field meanwhile.
			List<RecordedActivitySegment> _segments = segments;
			for (RecordedActivitySegment _segment : _segments) {
				// Segments whose start is zero or negative are skipped, and a segment still open
				// (end not positive) is measured up to now, so the result grows on each call.
				// Example: segments 1000–4000 and 5000–open, read at time 9000, give 3000 + 4000 =
				// 7000.
				if(_segment.getStartTime() > 0)
				duration += (_segment.getEndTime() > 0 ? _segment.getEndTime() : System.currentTimeMillis()) - _segment.getStartTime();
			}
			return duration;
		}
		return getEndTime()-getStartTime();
	}

	public String getEquipmentId() {
		return equipmentId;
	}

	public void setEquipmentId(String equipmentId) {
		if(!ObjectUtils.areValuesEqual(equipmentId,this.equipmentId)) {
			String _old=this.equipmentId;
			this.equipmentId = equipmentId;
			notifyChanges("equipmentId",_old,equipmentId);
		}
	}

	public List<RecordedActivitySegment> getSegments() {
		return segments;
	}

	public void setSegments(List<RecordedActivitySegment> segments) {
		// The notification reports the previous list reference and the new one, and the list is
		// held as given, not copied.
		if(ObjectUtils.areValuesEqual(segments,this.segments) == false) {
			List<RecordedActivitySegment> _old=this.segments;
			this.segments = segments;
			notifyChanges("segments",_old,segments);
		}
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(averageSpeedInMetersPerHour);
		// Doubles are folded through their bit pattern, with the high 32 bits XORed into the low,
		// matching the bitwise comparison in equals.
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((comments == null) ? 0 : comments.hashCode());
		result = prime * result + (int) (endTime ^ (endTime >>> 32));
		result = prime * result + ((equipmentId == null) ? 0 : equipmentId.hashCode());
		result = prime * result + ((gpsAccuracy == null) ? 0 : gpsAccuracy.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((recordedOnBundleId == null) ? 0 : recordedOnBundleId.hashCode());
		result = prime * result + ((recordedOnMapId == null) ? 0 : recordedOnMapId.hashCode());
		result = prime * result + ((segments == null) ? 0 : segments.hashCode());
		result = prime * result + (int) (startTime ^ (startTime >>> 32));
		temp = Double.doubleToLongBits(totalDistanceInMeters);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Requiring the exact class means a SharedRecordedActivity never equals a plain
		// RecordedActivity with the same fields.
		if (getClass() != obj.getClass()) return false;
		RecordedActivity other = (RecordedActivity) obj;
		// Bit-pattern comparison makes NaN equal to NaN and 0.0 differ from -0.0, unlike ==.
		if (Double.doubleToLongBits(averageSpeedInMetersPerHour) != Double.doubleToLongBits(other.averageSpeedInMetersPerHour)) return false;
		if (comments == null) {
			if (other.comments != null) return false;
		} else if (!comments.equals(other.comments)) return false;
		if (endTime != other.endTime) return false;
		if (equipmentId == null) {
			if (other.equipmentId != null) return false;
		} else if (!equipmentId.equals(other.equipmentId)) return false;
		// gpsAccuracy is compared by reference.
		if (gpsAccuracy != other.gpsAccuracy) return false;
		if (id == null) {
			if (other.id != null) return false;
		} else if (!id.equals(other.id)) return false;
		if (name == null) {
			if (other.name != null) return false;
		} else if (!name.equals(other.name)) return false;
		if (recordedOnBundleId == null) {
			if (other.recordedOnBundleId != null) return false;
		} else if (!recordedOnBundleId.equals(other.recordedOnBundleId)) return false;
		if (recordedOnMapId == null) {
			if (other.recordedOnMapId != null) return false;
		} else if (!recordedOnMapId.equals(other.recordedOnMapId)) return false;
		if (segments == null) {
			if (other.segments != null) return false;
		} else if (!segments.equals(other.segments)) return false;
		if (startTime != other.startTime) return false;
		if (Double.doubleToLongBits(totalDistanceInMeters) != Double.doubleToLongBits(other.totalDistanceInMeters)) return false;
		return true;
	}

	@Override
	public Object get(String property) {
		if("id".equals(property)) {
			return this.getId();
		} else if("name".equals(property)) {
			return this.getName();
		} else if("startTime".equals(property)) {
			return this.getStartTime();
		} else if("endTime".equals(property)) {
			return this.getEndTime();
		} else if("comments".equals(property)) {
			return this.getComments();
		} else if("totalDistanceInMeters".equals(property)) {
			return this.getTotalDistanceInMeters();
		} else if("averageSpeedInMetersPerHour".equals(property)) {
			return this.getAverageSpeedInMetersPerHour();
		} else if("recordedOnBundleId".equals(property)) {
			return this.getRecordedOnBundleId();
		} else if("recordedOnMapId".equals(property)) {
			return this.getRecordedOnMapId();
		} else if("equipmentId".equals(property)) {
			return this.getEquipmentId();
		} else if("segments".equals(property)) {
			return this.getSegments();
		} else if("gpsAccuracy".equals(property)) {
			return this.getGPSAccuracy();
		}
		return null;
	}

	@Override
	public <T> void set(String property, T value) {
		if("id".equals(property)) {
			this.setId((String)value);
		} else if("name".equals(property)) {
			this.setName((String)value);
		} else if("startTime".equals(property)) {
			this.setStartTime((Long)value);
		} else if("endTime".equals(property)) {
			this.setEndTime((Long)value);
		} else if("comments".equals(property)) {
			this.setComments((String)value);
		} else if("totalDistanceInMeters".equals(property)) {
			this.setTotalDistanceInMeters((Double)value);
		} else if("averageSpeedInMetersPerHour".equals(property)) {
			this.setAverageSpeedInMetersPerHour((Double)value);
		} else if("recordedOnBundleId".equals(property)) {
			this.setRecordedOnBundleId((String)value);
		} else if("recordedOnMapId".equals(property)) {
			this.setRecordedOnMapId((String)value);
		} else if("equipmentId".equals(property)) {
			this.setEquipmentId((String)value);
		} else if("segments".equals(property)) {
			this.setSegments((List<RecordedActivitySegment>)value);
		} else if("gpsAccuracy".equals(property)) {
			this.setGPSAccuracy((GPSManager.GPSAccuracy)value);
		} 
	}

	@Override
	public boolean hasField(String property) {
		// Lists exactly the twelve names handled by get and set, so a new property must be added
		// in all three places.
		return "id".equals(property) ||
			   "name".equals(property) ||
			   "startTime".equals(property) ||
			   "endTime".equals(property) ||
			   "comments".equals(property) ||
			   "totalDistanceInMeters".equals(property) ||
			   "averageSpeedInMetersPerHour".equals(property) ||
			   "recordedOnBundleId".equals(property) ||
			   "recordedOnMapId".equals(property) ||
			   "equipmentId".equals(property) ||
			   "segments".equals(property) ||
			   "gpsAccuracy".equals(property);
	}

	@Override
	public List<SimpleDateFormat> getDateFormats() {
		return null;
	}
}
