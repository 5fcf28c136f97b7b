/*
 * Stores a record as a flat list of field entries (id, type tag, value) plus dirty, deleted and
 * last-update state, and converts it to and from the JSON types. Reading JSON with keepHierarchy
 * flattens nested maps and lists into dotted ids such as "items.0.name"; without it, nested
 * containers are kept as compact strings tagged "JSONMap" or "JSONList". internalToJSON reverses
 * both forms: tagged strings are reparsed and dotted ids rebuild nested containers. Equality
 * ignores field order.
 */
package com.raldelio.ondagocommon.data.offline;

import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class OfflineRecord {
	private boolean isDirty;
	private boolean isDeleted;
	private String id;
	private List<OfflineRecordFieldValue> fieldValues;
	/**
	 * Not set by any constructor, so it stays 0 until setLastUpdateTimestamp or fromOfflineRecord
	 * assigns it.
	 */
	private long lastUpdateTimestamp;

	public OfflineRecord() {
		super();
	}

	public OfflineRecord(String id, List<OfflineRecordFieldValue> fieldValues) {
		this(id, fieldValues, false, false);
	}
	
	/**
	 * Keeps the caller's list itself, so later changes to that list show in the record.
	 */
	public OfflineRecord(String id, List<OfflineRecordFieldValue> fieldValues, boolean isDirty, boolean isDeleted) {
		super();
		
		this.id = id;
		this.fieldValues = fieldValues;
		this.isDirty = isDirty;
		this.isDeleted = isDeleted;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public boolean isDirty() {
		return isDirty;
	}

	public void setDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	/**
	 * Hashes only the field count, not the entries, so records that equals accepts despite a
	 * different field order still get the same hash; 1231 and 1237 are the values Boolean.hashCode
	 * uses, and the timestamp is folded as Long.hashCode does.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((fieldValues == null) ? 0 : fieldValues.size());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + (isDeleted ? 1231 : 1237);
		result = prime * result + (isDirty ? 1231 : 1237);
		result = prime * result + (int) (lastUpdateTimestamp ^ (lastUpdateTimestamp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OfflineRecord other = (OfflineRecord) obj;
		if (fieldValues == null) {
			if (other.fieldValues != null)
				return false;
		} else if (!fieldValues.equals(other.fieldValues)) {
			// When List.equals fails, e.g. on [a, b] against [b, a], the lists still match if they
			// have the same size and each entry here is found in the other list through contains.
			if (other.fieldValues == null || fieldValues.size() != other.fieldValues.size()) {
				return false;
			}
			
			boolean found = true;
			
			for (OfflineRecordFieldValue offlineRecordFieldValue : fieldValues) {
				if (!other.fieldValues.contains(offlineRecordFieldValue)) {
					found = false;
					break;
				}
			}
			
			if (!found) {
				return false;
			}
		}
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		
		if (isDeleted != other.isDeleted) {
			return false;
		}
		if (isDirty != other.isDirty) {
			return false;
		}
		if (lastUpdateTimestamp != other.lastUpdateTimestamp) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public String toString() {
		return "OfflineRecord{id='" + id + "', isDirty=" + isDirty
				+ ", isDeleted=" + isDeleted + ", lastUpdateTimestamp="
				+ lastUpdateTimestamp + ", fieldValues=" + fieldValues + "}";
	}

	public long getLastUpdateTimestamp() {
		return lastUpdateTimestamp;
	}

	public void setLastUpdateTimestamp(long lastUpdateTimestamp) {
		this.lastUpdateTimestamp = lastUpdateTimestamp;
	}

	public List<OfflineRecordFieldValue> getFieldValues() {
		return fieldValues;
	}

	public void setFieldValues(List<OfflineRecordFieldValue> fieldValues) {
		this.fieldValues = fieldValues;
	}
	
	/**
	 * The first entry whose id matches wins, and a null stored value also yields defaultValue. The
	 * cast is unchecked, so a wrong T only fails with ClassCastException where the caller uses the
	 * result. Example: getFieldValue("count", 0L) returns the stored Long, or 0L if absent.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getFieldValue(String fieldId, T defaultValue) {
		if (fieldValues != null) {
			for (OfflineRecordFieldValue offlineRecordFieldValue : fieldValues) {
				if (ObjectUtils.areValuesEqual(offlineRecordFieldValue.getFieldId(), fieldId)) {
					return (T)(offlineRecordFieldValue.getValue() == null ? defaultValue : offlineRecordFieldValue.getValue());
				}
			}
		}
		
		return defaultValue;
	}
	
	/**
	 * Creates the list on first use and never checks for an existing id, so the same id can be
	 * added twice and getFieldValue then sees the earlier entry.
	 */
	public void addFieldValue(OfflineRecordFieldValue offlineRecordFieldValue) {
		if (fieldValues == null) {
			fieldValues = new ArrayList<OfflineRecordFieldValue>();
		}
		
		fieldValues.add(offlineRecordFieldValue);
	}

	public void addFieldValue(String fieldId, Object value) {
		addFieldValue(fieldId, determineValueType(value), value);
	}

	public void addFieldValue(String fieldId, String fieldType, Object value) {
		addFieldValue(new OfflineRecordFieldValue(fieldId, fieldType, value));
	}

	public boolean hasFieldValue(String fieldId) {
		if (fieldValues != null) {
			for (OfflineRecordFieldValue offlineRecordFieldValue : fieldValues) {
				if (ObjectUtils.areValuesEqual(offlineRecordFieldValue.getFieldId(), fieldId)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The loop does not stop at a match, so with duplicate ids the last entry is removed and
	 * earlier ones stay.
	 */
	public void removeFieldValue(String fieldId) {
		if (fieldValues != null) {
			OfflineRecordFieldValue fieldToRemove = null;

			for (OfflineRecordFieldValue offlineRecordFieldValue : fieldValues) {
				if (ObjectUtils.areValuesEqual(offlineRecordFieldValue.getFieldId(), fieldId)) {
					fieldToRemove = offlineRecordFieldValue;
				}
			}

			if (fieldToRemove != null) {
				fieldValues.remove(fieldToRemove);
			}
		}
	}

	/**
	 * Returns null when the record has no fields or when its root is built as a list, e.g. when
	 * the first field id is "0.name".
	 */
	public JSONMap toJSONMap(JSONParser parser) {
		if (fieldValues != null && fieldValues.size() > 0) {
			JSON json = internalToJSON(parser);

			return (json instanceof JSONMap) ? (JSONMap)json : null;
		}

		return null;
	}

	public JSONList toJSONList(JSONParser parser) {
		if (fieldValues != null && fieldValues.size() > 0) {
			JSON json = internalToJSON(parser);

			return (json instanceof JSONList) ? (JSONList)json : null;
		}

		return null;
	}

	private JSON internalToJSON(JSONParser parser) {
		if (fieldValues == null || fieldValues.size() == 0)  {
			return null;
		}

		// Only the first field decides the root type; later top-level fields are set by id on a
		// map root or appended on a list root.
		JSON json = isListRecord() ? new SimpleJSONList() : new SimpleJSONMap();

		if (fieldValues != null) {
			for (OfflineRecordFieldValue field : fieldValues) {
				String fieldId = field.getFieldId();
				// Only String values are reparsed, and only when tagged "JSONMap" or "JSONList",
				// which is how internalFromJSONMap and internalFromJSONList store nested
				// containers when keepHierarchy is false; every other value is used as is.
				Object value = !(field.getValue() instanceof String)
						? field.getValue()
						: "JSONMap".equals(field.getFieldType())
						? parser.parseObject((String)field.getValue())
						: "JSONList".equals(field.getFieldType())
						? parser.parseArray((String)field.getValue())
						: field.getValue();

				// Walks every segment but the last, creating missing containers. Example:
				// "items.0.name" = "x" on an empty map creates list items, adds a map to it
				// because "name" is not numeric, and sets name; a later "items.0.qty" finds index
				// 0 and sets qty in that same map.
				if (fieldId.contains(".")) {
					String[] fieldIdParts = fieldId.split("\\.");
					Object contextJSON = json;

					for (int i = 0; i < fieldIdParts.length - 1; i++) {
						String fieldIdPart = fieldIdParts[i];
						// A segment is a key in a map and an index in a list; an index at or past
						// the end gives null, and a non-numeric segment under a list throws
						// NumberFormatException.
						Object contextValue = (contextJSON instanceof JSONMap)
								? ((JSONMap)contextJSON).get(fieldIdPart)
								: Integer.parseInt(fieldIdPart) < ((JSONList)contextJSON).size()
								? ((JSONList)contextJSON).get(Integer.parseInt(fieldIdPart))
										: null;

						if (contextValue == null) {
							// Create either a JSONList or JSONMap depending on whether the next fieldIdPart
							// is numeric or not.
							Object newContextValue = isNumeric(fieldIdParts[i + 1])
									? new SimpleJSONList()
									: new SimpleJSONMap();

							// A new container under a list is appended whatever the index, so
							// indexes line up only when fields arrive in index order, as
							// internalFromJSONList produces them.
							if (contextJSON instanceof JSONMap) {
								((JSONMap)contextJSON).put(fieldIdParts[i], newContextValue);
							} else if (contextJSON instanceof JSONList) {
								((JSONList)contextJSON).add(newContextValue);
							}

							// Override current contextValue so next part find it
							contextValue = newContextValue;
						}

						// A scalar found at an intermediate segment leaves the context unchanged,
						// so the remaining segments apply to the current container.
						if (contextValue instanceof JSONMap || contextValue instanceof JSONList) {
							contextJSON = (JSON)contextValue;
						}
					}

					// The last segment is a key for a map; for a list the value is appended and
					// the index in the id is not used.
					if (contextJSON instanceof JSONMap) {
						((JSONMap)contextJSON).set(fieldIdParts[fieldIdParts.length - 1], value);
					} else if (contextJSON instanceof JSONList) {
						((JSONList)contextJSON).add(value);
					}
				} else {
					if (json instanceof JSONMap) {
						((JSONMap)json).set(field.getFieldId(), value);
					} else {
						((JSONList)json).add(value);
					}
				}
			}
		}

		return json;
	}

	/**
	 * Null, and any JSON that is neither JSONMap nor JSONList, gives null.
	 */
	public static OfflineRecord fromJSON(JSON json, boolean keepHierarchy) {
		if (json instanceof JSONMap) {
			return fromJSONMap((JSONMap)json, keepHierarchy);
		} else if (json instanceof JSONList) {
			return fromJSONList((JSONList)json, keepHierarchy);
		} else {
			return null;
		}
	}

	public static OfflineRecord fromJSON(String id, JSON json, boolean keepHierarchy) {
		OfflineRecord offlineRecord = fromJSON(json, keepHierarchy);
		offlineRecord.setId(id);

		return offlineRecord;
	}

	public static OfflineRecord fromJSONMap(JSONMap jsonMap, boolean keepHierarchy) {
		if (jsonMap == null) {
			return null;
		}

		OfflineRecord offlineRecord = new OfflineRecord();
		// An empty prefix keeps top-level ids free of a leading dot; an empty map leaves
		// fieldValues null.
		internalFromJSONMap(jsonMap, offlineRecord, "", keepHierarchy);

		return offlineRecord;
	}

	public static OfflineRecord fromJSONList(JSONList jsonList, boolean keepHierarchy) {
		if (jsonList == null) {
			return null;
		}

		OfflineRecord offlineRecord = new OfflineRecord();
		internalFromJSONList(jsonList, offlineRecord, "", keepHierarchy);

		return offlineRecord;
	}

	/**
	 * Builds a new list with a new entry per field, so adding or removing fields on the copy
	 * leaves the source's list untouched.
	 */
	public static OfflineRecord fromOfflineRecord(OfflineRecord offlineRecord) {
		if (offlineRecord == null)  {
			return null;
		}

		OfflineRecord newOfflineRecord = new OfflineRecord();
		newOfflineRecord.setId(offlineRecord.getId());
		newOfflineRecord.setDeleted(offlineRecord.isDeleted());
		newOfflineRecord.setDirty(offlineRecord.isDirty());
		newOfflineRecord.setLastUpdateTimestamp(offlineRecord.getLastUpdateTimestamp());

		List<OfflineRecordFieldValue> fieldValues = new ArrayList<OfflineRecordFieldValue>();

		for (OfflineRecordFieldValue offlineRecordFieldValue : offlineRecord.getFieldValues()) {
			fieldValues.add(new OfflineRecordFieldValue(
				offlineRecordFieldValue.getFieldId(),
				offlineRecordFieldValue.getFieldType(),
				offlineRecordFieldValue.getValue()
			));
		}

		newOfflineRecord.setFieldValues(fieldValues);

		return newOfflineRecord;
	}

	/**
	 * Example: {"a":{"b":1}} gives field "a.b" with keepHierarchy, or field "a" tagged "JSONMap"
	 * holding the compact string without it; the tag is taken before the value becomes a string,
	 * which is what lets internalToJSON reparse it.
	 */
	private static void internalFromJSONMap(JSONMap jsonMap, OfflineRecord offlineRecord, String prefix, boolean keepHierarchy) {
		for (String key : jsonMap.keySet()) {
			Object value = jsonMap.get(key);

			if (value instanceof JSONMap) {
				if (keepHierarchy) {
					internalFromJSONMap((JSONMap)value, offlineRecord, prefix + key + ".", keepHierarchy);
				} else {
					offlineRecord.addFieldValue(new OfflineRecordFieldValue(prefix + key, determineValueType(value), ((JSONMap)value).toCompactString()));
				}
			} else if (value instanceof JSONList) {
				if (keepHierarchy) {
					internalFromJSONList((JSONList)value, offlineRecord, prefix + key + ".", keepHierarchy);
				} else {
					offlineRecord.addFieldValue(new OfflineRecordFieldValue(prefix + key, determineValueType(value), ((JSONList)value).toCompactString()));
				}
			} else {
				offlineRecord.addFieldValue(new OfflineRecordFieldValue(prefix + key, determineValueType(value), value));
			}
		}
	}

	/**
	 * List indexes become path segments, e.g. [{"n":"x"}] with keepHierarchy gives field "0.n".
	 */
	private static void internalFromJSONList(JSONList jsonList, OfflineRecord offlineRecord, String prefix, boolean keepHierarchy) {
		for (int i = 0; i < jsonList.size(); i++) {
			Object value = jsonList.get(i);

			if (value instanceof JSONMap) {
				if (keepHierarchy) {
					internalFromJSONMap((JSONMap)value, offlineRecord, prefix + i + ".", keepHierarchy);
				} else {
					offlineRecord.addFieldValue(new OfflineRecordFieldValue(prefix + i, determineValueType(value), ((JSONMap)value).toCompactString()));
				}
			} else if (value instanceof JSONList) {
				if (keepHierarchy) {
					internalFromJSONList((JSONList)value, offlineRecord, prefix + i + ".", keepHierarchy);
				} else {
					offlineRecord.addFieldValue(new OfflineRecordFieldValue(prefix + i, determineValueType(value), ((JSONList)value).toCompactString()));
				}
			} else {
				offlineRecord.addFieldValue(new OfflineRecordFieldValue(prefix + i, determineValueType(value), value));
			}
		}
	}

	/**
	 * Only String, Double, Long, JSONMap and JSONList get their own tag; Integer, Boolean, null
	 * and everything else become "variant".
	 */
	private static String determineValueType(Object value) {
		return value instanceof String
				? "string"
				: value instanceof Double
				? "double"
				: value instanceof Long
				? "long"
				: value instanceof JSONMap
				? "JSONMap"
				: value instanceof JSONList
				? "JSONList"
				: "variant"
				;
	}

	/**
	 * Integer.parseInt accepts a leading sign, so "-1" counts as numeric, while a value beyond int
	 * range such as "3000000000" does not.
	 */
	private boolean isNumeric(String str) {
		try {
			int i = Integer.parseInt(str);
		} catch (NumberFormatException nfe) {
			return false;
		}
		
		return true;
	}

	/**
	 * Only the first field's id, or its first dotted segment, is tested, e.g. "0.name" makes a
	 * list record; internalToJSON checks that the list is non-empty before calling this.
	 */
	private boolean isListRecord() {
		String fieldId = fieldValues.get(0).getFieldId();

		boolean isListRecord;

		if (fieldId.contains(".")) {
			isListRecord = isNumeric(fieldId.split("\\.")[0]);
		} else {
			isListRecord = isNumeric(fieldId);
		}

		return isListRecord;
	}
}
