/*
 * Converts between a model type and JSON maps. Subclasses supply the two single-object `convert`
 * methods, and this base builds the list conversions on top of them. Many of the protected helpers
 * read one field out of a `JSONMap` or `JSONList` and fall back to a caller-supplied default when
 * the container is null or the field yields nothing. The `toJSON` and `putLocation` helpers write
 * geometry values back under the same keys the readers use. Multi-language values become
 * `MultiValue` objects keyed by language, and `MultiLangAndResValue` objects keyed by resource key
 * and then language. `mergeValue` picks a reader from the runtime type of a current value so that
 * `merge` overrides can patch existing objects.
 */
package com.raldelio.ondagocommon.datasource.converter;

import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.DatasourceFieldMapping;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MultiLangAndResValue;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Rect;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.platform.DateFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * TYPE is the model class a concrete converter maps to and from a `JSONMap`.
 */
public abstract class BaseConverter<TYPE> {

	/**
	 * Keys that `getChoises` reads from each element of a choice list.
	 */
	public static final String FIELD_CHOICE_ID = "id";
	public static final String FIELD_CHOICE_DESCRIPTION = "description";
	public static final String FIELD_CHOICE_LABEL ="label";
	public static final String FIELD_CHOICE_VALUE = "value";


	/**
	 * Keys for `Location` values, shared by `getLocation`, `putLocation` and `toJSON(Location)`,
	 * so a written location reads back in the same form.
	 */
	public static final String FIELD_LATITUDE = "latitude";
	public static final String FIELD_LONGITUDE ="longitude";

	/**
	 * Keys for `Point` values, read by `getPoint` and written by `toJSON(Point)`.
	 */
	public static final String FIELD_X = "x";
	public static final String FIELD_Y ="y";

	/**
	 * Keys for `Rect` sides. The list form of a rect uses the order top, right, bottom, left
	 * instead of keys.
	 */
	public static final String FIELD_TOP = "top";
	public static final String FIELD_LEFT ="left";
	public static final String FIELD_BOTTOM ="bottom";
	public static final String FIELD_RIGHT ="right";

	/**
	 * Keys written by `toJSON(Size)`. `getSize` reads the literal strings "width" and "height",
	 * which equal these.
	 */
	public static final String FIELD_WIDTH = "width";
	public static final String FIELD_HEIGHT ="height";

	/**
	 * May return null. The `JSONList` overload below drops null results.
	 */
	public abstract TYPE convert(JSONMap json);
	public abstract JSONMap convert(TYPE sourceObject);

	/**
	 * The base implementation returns null for any input. A subclass must override it to get a
	 * point.
	 */
	protected Point getPointFromMap(JSONMap json) {
		return null;
	}

	protected Point getPointFromList(JSONList array) {
		return null;
	}

	/**
	 * Leaves target unchanged. A subclass that supports partial updates overrides this to
	 * overwrite only the fields present in json.
	 */
	public void merge(TYPE target, JSONMap json) {
		//nothing to do by default
	}

	/**
	 * A null list yields an empty list, never null. Each element is read with `getMap` and
	 * converted, and elements that convert to null are dropped. For example, three maps where the
	 * second converts to null give a list of two.
	 */
	public List<TYPE> convert(JSONList jsonList) {
		ArrayList<TYPE> result = new ArrayList<TYPE>();
		
		if(jsonList!=null) {
			int nbItems = jsonList.size();
			for(int  i = 0; i<nbItems; i++) {
				TYPE obj = convert(jsonList.getMap(i));
				
				if(obj!=null) {
					result.add(obj);
				}
			}
		}
		
		return result;
	}

	/**
	 * The list must not be null, because the for-each loop would throw `NullPointerException`.
	 * Every element is converted and added without filtering, so the output has one entry per
	 * input element.
	 */
	public JSONList convert(List<TYPE> list) {
		JSONList result = new SimpleJSONList();

		for(TYPE obj : list) {
			result.add(convert(obj));
		}
		
		return result;
	}

	/**
	 * A `JSONMap` value becomes a per-language `MultiValue` built from that map. Any other value
	 * is cast to `Serializable` and wrapped as a single value; the cast throws
	 * `ClassCastException` for a non-serializable object.
	 */
	@SuppressWarnings("unchecked")
	protected  MultiValue<Serializable> getSerializableMultiValue(JSONMap map, String fieldName, MultiValue<Serializable> defaultValue) {
		MultiValue<Serializable> result = defaultValue;

		if(map!=null) {
			Object value = map.get(fieldName);

			if(value!=null) {
				result = (value instanceof JSONMap ? new MultiValue<Serializable>((JSONMap)value) : new MultiValue<Serializable>((Serializable)value));
			}
		}

		return result;
	}

	/**
	 * Reads only when `hasValue` is true for the field. A `String` becomes a single-value
	 * `MultiValue`, and any other non-null value is cast to `JSONMap`, so other types throw
	 * `ClassCastException`.
	 */
	protected  MultiValue<String> getStringMultiValue(JSONMap map, String fieldName, MultiValue<String> defaultValue) {
		MultiValue<String> result = defaultValue;

		if(map!=null && map.hasValue(fieldName)) {
			Object value = map.get(fieldName);
			if(value!=null) {
				if(value instanceof String) {
					result = new MultiValue<String>((String) value);
				}else if(value!=null){
					result = new MultiValue<String>((JSONMap) value);
				}else {
					result = null;
				}
			}
		}

		return result;
	}
	/**
	 * Positional twin of the map-based `getList`. It returns the default for a null list or a null
	 * entry at that index.
	 */
	protected  JSONList getList(JSONList map, int fieldIndex, JSONList defaultValue) {
		if(map==null) return defaultValue;

		JSONList result = map.getList(fieldIndex);

		if(result==null) return defaultValue;

		return result;
	}

	protected  JSONList getList(JSONMap map, String fieldName, JSONList defaultValue) {
		if(map==null) return defaultValue;

		JSONList result = map.getList(fieldName);

		if(result==null) return defaultValue;

		return result;
	}

	/**
	 * Positional twin of the map-based string reader: a `String` is wrapped as a single value and
	 * any other non-null entry is cast to `JSONMap`.
	 */
	protected  MultiValue<String> getStringMultiValue(JSONList map, int fieldIndex, MultiValue<String> defaultValue) {
		if(map==null) return defaultValue;

		MultiValue<String> result = defaultValue;
		Object value = map.get(fieldIndex);
		if(value!=null) {
			if(value instanceof String) {
				result = new MultiValue<String>((String) value);
			}else {
				result = new MultiValue<String>((JSONMap) value);
			}
		}
		return result;
	}

	/**
	 * Reads strings with a null default so an absent field can be told apart, then converts each
	 * language entry to a `NetworkUrl`.
	 */
	protected  MultiValue<NetworkUrl> getUrlMultiValue(JSONMap map, String fieldName, MultiValue<NetworkUrl> defaultValue) {
		MultiValue<NetworkUrl> result = defaultValue;
		MultiValue<String> strings = getStringMultiValue(map, fieldName, null);

		if(strings!=null) {
			result = buildUrlMultiValue(strings);
		}
		
		return result;
	}

	protected  MultiValue<NetworkUrl> getUrlMultiValue(JSONList map, int fieldIndex, MultiValue<NetworkUrl> defaultValue) {
		MultiValue<NetworkUrl> result = defaultValue;
		MultiValue<String> strings = getStringMultiValue(map, fieldIndex, null);
		
		if(strings!=null) {
			result = buildUrlMultiValue(strings);
		}
		
		return result;
	}

	/**
	 * Copies every language key. For example, {"en":"a","fr":"b"} becomes two `NetworkUrl` entries
	 * under "en" and "fr".
	 */
	private MultiValue<NetworkUrl> buildUrlMultiValue(MultiValue<String> strings) {
		MultiValue<NetworkUrl> result = new MultiValue<NetworkUrl>();

		for(String lang : strings.keySet()) {
			String urlStr = strings.get(lang);
			result.set(lang, new NetworkUrl(urlStr));
		}
		
		return result;
	}

	/**
	 * The field must hold a `JSONMap` whose keys are resource keys. Each of its values is read as
	 * a URL `MultiValue`.
	 */
	protected  MultiLangAndResValue<NetworkUrl> getUrlMultiLangAndResValue(JSONMap map, String fieldName, MultiLangAndResValue<NetworkUrl> defaultValue) {
		MultiLangAndResValue<NetworkUrl> result = defaultValue;

		if(map==null) return defaultValue;

		JSONMap valueMap = map.getMap(fieldName);
		if(valueMap!=null) {
			result =  buildUrlMultiLangAndResValue(valueMap);
		}
		
		return result;
	}

	protected  MultiLangAndResValue<NetworkUrl> getUrlMultiLangAndResValue(JSONList map, int fieldIndex, MultiLangAndResValue<NetworkUrl> defaultValue) {
		MultiLangAndResValue<NetworkUrl> result = defaultValue;

		if(map==null) return defaultValue;

		JSONMap valueMap = map.getMap(fieldIndex);
		if(valueMap!=null) {
			result = buildUrlMultiLangAndResValue(valueMap);
		}
		
		return result;
	}

	/**
	 * Each resource key's languages are stored under the pair (resource key, language). For
	 * example, {"hd":{"en":"u1","fr":"u2"}} gives (hd,en)=u1 and (hd,fr)=u2.
	 */
	private MultiLangAndResValue<NetworkUrl> buildUrlMultiLangAndResValue(JSONMap valueMap) {
		MultiLangAndResValue<NetworkUrl> result = new MultiLangAndResValue<NetworkUrl>(); 
		
		for(String fieldName : valueMap.keySet()) {
			//res key field
			MultiValue<NetworkUrl> strings = getUrlMultiValue(valueMap, fieldName, null);
			
			if(strings!=null) {
				for(String lang : strings.keySet()) {
					result.set(fieldName, lang, strings.get(lang));
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the default when the map is null or the field holds no map.
	 */
	protected  MultiLangAndResValue<String> getStringMultiLangAndResValue(JSONMap map, String fieldName, MultiLangAndResValue<String> defaultValue) {
		MultiLangAndResValue<String> result = defaultValue;

		if(map==null) return defaultValue;

		JSONMap valueMap = map.getMap(fieldName);
		if(valueMap!=null) {
			result =  buildStringMultiLangAndResValue(valueMap);
		}
		
		return result;
	}
	
	/**
	 * Map values become per-language entries under their own key. String values are stored under
	 * resource key "default", with the field name used as the second key, and other value types
	 * are ignored. For example, {"icon":{"en":"a"},"fr":"b"} gives (icon,en)=a and (default,fr)=b.
	 */
	private MultiLangAndResValue<String> buildStringMultiLangAndResValue(JSONMap valueMap) {
		MultiLangAndResValue<String> result = new MultiLangAndResValue<String>(); 
		
		for(String fieldName : valueMap.keySet()) {
			Object value = valueMap.get(fieldName);
			if(value instanceof JSONMap) {
				//res key field
				MultiValue<String> strings = getStringMultiValue(valueMap, fieldName, null);
				
				for(String lang : strings.keySet()) {
					result.set(fieldName, lang, strings.get(lang));
				}
			}else if(value instanceof String) {
				//fixed value
				result.set("default", fieldName, (String)value);
			}
			
		}
		
		return result;
	}
	
	/**
	 * Returns the default when the map is null or `getString` yields null.
	 */
	protected  String getString(JSONMap map, String fieldName, String defaultValue) {
		if(map==null) return defaultValue;

		String result = null;
		if(map!=null) {
			result = map.getString(fieldName);
		}
		return (result==null?defaultValue:result);
	}
	
	/**
	 * The numeric readers share one rule: return the default when json is null or the typed getter
	 * returns null.
	 */
	protected Number getNumber(JSONMap json, String fieldName, Number defaultValue) {
		if(json==null) return defaultValue;
		Number n = json.getNumber(fieldName);
		return (n!=null?n:defaultValue);
	}

	/**
	 * The default is a primitive that gets boxed, so this and the `Double`, `Integer` and `Long`
	 * readers never return null.
	 */
	protected Float getFloat(JSONMap json, String fieldName, float defaultValue) {
		if(json==null) return defaultValue;
		Float n = json.getFloat(fieldName);
		return (n!=null?n:defaultValue);
	}

	protected Double getDouble(JSONMap json, String fieldName, double defaultValue) {
		if(json==null) return defaultValue;
		Double n = json.getDouble(fieldName);
		return (n!=null?n:defaultValue);
	}

	protected Integer getInt(JSONMap json, String fieldName, int defaultValue) {
		if(json==null) return defaultValue;
		Integer n = json.getInt(fieldName);
		return (n!=null?n:defaultValue);
	}
	
	protected Long getLong(JSONMap json, String fieldName, long defaultValue) {
		if(json==null) return defaultValue;
		Long n = json.getLong(fieldName);
		return (n!=null?n:defaultValue);
	}

	/**
	 * Any non-null string is handed to `Color` as is, with false as the second argument. Parsing
	 * happens in `Color`, not here.
	 */
	protected Color getColor(JSONMap json, String fieldName, Color defaultValue) {
		if(json==null) return defaultValue;
		String hexColor = json.getString(fieldName);

		if(hexColor!=null){
			return new Color(hexColor, false);
		}else {
			return defaultValue;
		}
	}

	/**
	 * Json must not be null. Int defaults are widened to floats in a new array, and a present list
	 * replaces them entirely. For example, default {1,2} with no list gives {1.0f,2.0f}, and the
	 * list [0.5] gives {0.5f}. A null default with no list gives null.
	 */
	protected float[] getFloatArray(JSONMap json, String fieldName, int[] defaultValue) {
		JSONList jsonArray = json.getList(fieldName);

		float[] result = null;

		if(defaultValue!=null) {
			result = new float[defaultValue.length];
			for(int i = 0; i<defaultValue.length; i++) {
				result[i] = defaultValue[i];
			}
		}

		if(jsonArray!=null) {
			result = new float[jsonArray.size()];
			for(int i = 0; i<jsonArray.size(); i++) {
				result[i] = jsonArray.getNumber(i).floatValue();
			}
		}

		return result;
	}

	/**
	 * When the list is absent, the default array itself is returned, not a copy. Each list element
	 * is truncated through `intValue()`.
	 */
	protected int[] getIntArray(JSONMap json, String fieldName, int[] defaultValue) {
		JSONList jsonArray = json.getList(fieldName);

		int[] result = defaultValue;

		if(jsonArray!=null) {
			result = new int[jsonArray.size()];
			for(int i = 0; i<jsonArray.size(); i++) {
				result[i] = jsonArray.getNumber(i).intValue();
			}
		}

		return result;
	}
	/**
	 * Every list element must be a map. Its id is read as a plain string, and description, label
	 * and value are read as `MultiValue` with null defaults.
	 */
	protected DatasourceFieldMapping.Choices getChoises(JSONMap json, String fieldName, DatasourceFieldMapping.Choices defaultValue) {
		JSONList jsonArray = json.getList(fieldName);

		DatasourceFieldMapping.Choices result = defaultValue;

		if(jsonArray!=null) {
			result =  new DatasourceFieldMapping.Choices();
			for(int i = 0; i<jsonArray.size(); i++) {
				DatasourceFieldMapping.Choice choice = new DatasourceFieldMapping.Choice();
				choice.setId(getString(jsonArray.getMap(i), FIELD_CHOICE_ID, null));
				choice.setDescription(getStringMultiValue(jsonArray.getMap(i), FIELD_CHOICE_DESCRIPTION, null));
				choice.setLabel(getStringMultiValue(jsonArray.getMap(i), FIELD_CHOICE_LABEL, null));
				choice.setValue(getStringMultiValue(jsonArray.getMap(i), FIELD_CHOICE_VALUE, null));

				result.addChoice(choice);
			}
		}

		return result;
	}
	
	/**
	 * Returns the default when the map is null or `getBoolean` yields null.
	 */
	protected  Boolean getBoolean(JSONMap map, String fieldName, Boolean defaultValue) {
		if(map==null) return defaultValue;
		
		Boolean result = null;
		
		if(map!=null) {
			result = map.getBoolean(fieldName);
		}
		return (result==null?defaultValue:result);
	}
	
	/**
	 * Json must not be null. A present object with a missing width or height uses 0 for it; for
	 * example, {"width":10} gives Size(10,0).
	 */
	protected Size getSize(JSONMap json, String fieldName, Size defaultValue) {
		JSONMap sizeJson = json.getMap(fieldName);

		Size result = defaultValue;

		if(sizeJson!=null) {
			result = new Size(getNumber(sizeJson, "width", 0).floatValue(), getNumber(sizeJson, "height", 0).floatValue());
		}

		return result;
	}

	/**
	 * The object form needs both latitude and longitude, otherwise the default is kept. The list
	 * form reads index 0 as latitude and index 1 as longitude through `floatValue()`.
	 */
	protected Location getLocation(JSONMap json, String fieldName, Location defaultValue) {
		if(json==null) return defaultValue;
		Location location = defaultValue;
		
		Object o = json.get(fieldName);
		
		if(o!=null) {
			if(o instanceof JSONMap) {
				JSONMap latLongJson = (JSONMap) o;
				
				if(latLongJson.hasValue(FIELD_LATITUDE) && latLongJson.hasValue(FIELD_LONGITUDE)) {
					location = new Location(latLongJson.getNumber(FIELD_LATITUDE).doubleValue(), latLongJson.getNumber(FIELD_LONGITUDE).doubleValue());
				}
			}else if(o instanceof JSONList) {
				JSONList jsonArray = (JSONList) o;
				
				location = new Location(jsonArray.getNumber(0).floatValue(), jsonArray.getNumber(1).floatValue());
			}
		}

		return location;
	}

	/**
	 * A null location passes null to `put` rather than skipping the key.
	 */
	protected void putLocation(JSONMap json, String fieldName, Location location) {
		if(location==null) {
			json.put(fieldName, null);
		}else {
			json.put(fieldName, new SimpleJSONMap(FIELD_LATITUDE, location.getLatitude(), FIELD_LONGITUDE, location.getLongitude()));
		}
	}	
	
	/**
	 * Same two input shapes as `getLocation`, with x and y. Json must not be null here.
	 */
	protected Point getPoint(JSONMap json, String fieldName, Point defaultValue) {
		Point location = defaultValue;
		
		Object o = json.get(fieldName);
		
		if(o!=null) {
			if(o instanceof JSONMap) {
				JSONMap pointJson = (JSONMap) o;
				if(pointJson.hasValue(FIELD_X)&& pointJson.hasValue(FIELD_Y)) {
					location = new Point(pointJson.getNumber(FIELD_X).floatValue(), pointJson.getNumber(FIELD_Y).floatValue());
				}
			}else if(o instanceof JSONList) {
				JSONList jsonArray = (JSONList) o;
				location = new Point(jsonArray.getNumber(0).floatValue(), jsonArray.getNumber(1).floatValue());
			}
		}
		
		return location;
	}

	/**
	 * The field must be an object whose "url" string is returned. If that object exists but has no
	 * url, the result is null rather than the default.
	 */
	protected String getUrl(JSONMap json, String fieldName, String defaultValue) {
		JSONMap urlJson = json.getMap(fieldName);
		
		String result = defaultValue;
		if(urlJson!=null) {
			result = urlJson.getString("url");
		}
		
		return result;
	}

	/**
	 * The map form uses 0 for any missing side. The list form needs four numbers ordered top,
	 * right, bottom, left, matching the constructor argument order.
	 */
	protected Rect getRect(JSONMap json, String fieldName, Rect defaultValue) {
		if(json==null) return defaultValue;
		
		Object o = json.get(fieldName);
		Rect rect = defaultValue;
		
		if(o!=null) {
			if(o instanceof JSONMap) {
				JSONMap rectJson = (JSONMap) o;
				
				Number top = rectJson.getNumber(FIELD_TOP);
				Number right = rectJson.getNumber(FIELD_RIGHT);
				Number bottom = rectJson.getNumber(FIELD_BOTTOM);
				Number left = rectJson.getNumber(FIELD_LEFT);
				
				rect = new Rect((top!=null?top.doubleValue():0), (right!=null?right.doubleValue():0), 
									(bottom!=null?bottom.doubleValue():0), (left!=null?left.doubleValue():0));
			}else if(o instanceof JSONList) {
				JSONList jsonArray = (JSONList) o;
				
				rect = new Rect(jsonArray.getNumber(0).doubleValue(), jsonArray.getNumber(1).doubleValue(), 
								jsonArray.getNumber(2).doubleValue(), jsonArray.getNumber(3).doubleValue());
			}
		}
		
		return rect;
	}

	/**
	 * Always writes the keyed map form, which `getRect` reads back. A null rect gives null.
	 */
	protected JSONMap toJSON(Rect rect) {
		if(rect == null) return null;
		
		JSONMap result = new SimpleJSONMap();
		result.put(FIELD_TOP, rect.getTop());
		result.put(FIELD_RIGHT, rect.getRight());
		result.put(FIELD_BOTTOM, rect.getBottom());
		result.put(FIELD_LEFT, rect.getLeft());
		
		return result;
	}

	protected JSONMap toJSON(Point point) {
		if(point == null) return null;
		
		JSONMap result = new SimpleJSONMap();
		result.put(FIELD_X, point.getX());
		result.put(FIELD_Y, point.getY());
		
		return result;
	}

	protected JSONMap toJSON(Size size) {
		if(size == null) return null;
		
		JSONMap result = new SimpleJSONMap();
		result.put(FIELD_WIDTH, size.getWidth());
		result.put(FIELD_HEIGHT, size.getHeight());
		
		return result;
	}

	protected JSONMap toJSON(Location location) {
		if(location == null) return null;
		
		JSONMap result = new SimpleJSONMap();
		result.put(FIELD_LATITUDE, location.getLatitude());
		result.put(FIELD_LONGITUDE, location.getLongitude());
		
		return result;
	}
	
	/**
	 * Parsing uses the shared `DateFormatter`. A null parse result keeps the default.
	 */
	protected Date getDate(JSONMap json, String fieldName, Date defaultValue) {
		String dateStr = getString(json, fieldName, null);
		
		Date result = defaultValue;
		
		if(dateStr!=null) {
			Date parsedDate = DateFormatter.getInstance().parse(dateStr);
			if(parsedDate!=null) {
				result = parsedDate;
			}
		}
		
		return result;
	}

	/**
	 * Builds a new list each time. Entries for which `getString` returns null are skipped, so the
	 * result can be shorter than the array.
	 */
	protected List<String> getStringList(JSONMap json, String fieldName, List<String> defaultValue) {
		JSONList array = getList(json, fieldName, null);
		
		List<String> result = defaultValue;
		
		if(array!=null) {
			result = new ArrayList<String>();
			
			for(int i = 0; i<array.size(); i++) {
				String value = array.getString(i);
				if(value!=null) {
					result.add(value);
				}
			}
		}
		
		return result;
	}

	/**
	 * Any non-null string is wrapped in a `NetworkUrl`, with no checks here.
	 */
	protected NetworkUrl getNetworkUrl(JSONMap json, String fieldName, NetworkUrl defaultValue) {
		String urlStr = getString(json, fieldName, null);
		
		NetworkUrl result = defaultValue;
		
		if(urlStr!=null) {
			result = new NetworkUrl(urlStr);
		}
		
		return result;
	}
	
	/**
	 * Prefixes each language's value with baseURL, modifying the passed `MultiValue` and returning
	 * that same instance. For example, base "files/" and "a.png" give "files/a.png".
	 */
	protected MultiValue<String> transformToAbsolutePathFileName(MultiValue<String> multiValues, String baseURL) {

        MultiValue<String> mutliLangValueAbsolutePath;
        String filename;

        if(multiValues!=null) {
            for (String langCode : multiValues.keySet()) {

                filename = multiValues.get(langCode);
                mutliLangValueAbsolutePath = multiValues;

                // The real URL
                filename = baseURL + filename;

                // Replace
                mutliLangValueAbsolutePath.set(langCode, filename);

            }
        }
		return multiValues;
    }

	/**
	 * Keeps the current value when `hasValue` is false. Otherwise it picks a reader by the runtime
	 * type of the current value, so a null current value falls through to the raw `json.get`
	 * branch. For a `MultiValue`, the type of its default value picks the reader: `String`,
	 * `NetworkUrl`, or else the `MultiLangAndResValue` reader. Boxed numbers keep their type; for
	 * example, current Integer 5 with JSON 7.9 gives Integer 7.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T mergeValue(T locationDetail, JSONMap json, String fieldName) {
		T result = locationDetail;
		
		if(json.hasValue(fieldName)) {
			if(result instanceof Point ) {
				result = (T) getPoint(json, fieldName, null);
			}else if(result instanceof Size) {
				result = (T) getSize(json, fieldName, null);
			}else if(result instanceof Color){
				result = (T) getColor(json, fieldName, null);
			}else if(result instanceof MultiValue) {
				Serializable value = ((MultiValue) result).getDefaultValue();
				
				if(value instanceof String) {
					result = (T) getStringMultiValue(json, fieldName, null);
				}else if(value instanceof NetworkUrl) {
					result = (T) getUrlMultiValue(json, fieldName, null);
				}else {
					result = (T) getUrlMultiLangAndResValue(json, fieldName, null);
				}
			}else if(result instanceof Integer) {
				result = (T) Integer.valueOf(getNumber(json, fieldName, null).intValue());
			}else if(result instanceof Long) {
				result = (T) Long.valueOf(getNumber(json, fieldName, null).longValue());
			}else if(result instanceof Float) {
				result = (T) Float.valueOf(getNumber(json, fieldName, null).floatValue());
			}else if(result instanceof Double) {
				result = (T) Double.valueOf(getNumber(json, fieldName, null).doubleValue());
			}else if(result instanceof Number) {
				result = (T) getNumber(json, fieldName, null);
			}else if(result instanceof Boolean) {
				// Passing the current value as default keeps it when the field does not read as a
				// boolean.
				result = (T) getBoolean(json, fieldName, (Boolean) result);
			}else {
				result = (T) json.get(fieldName);
			}
		}
	
		return result;
	}

	/**
	 * Unlike `mergeValue`, this works when currentValue is null, since it does not dispatch on the
	 * current value's type.
	 */
	protected Color mergeColor(Color currentValue, JSONMap json, String fieldName) {
		Color result = currentValue;
		if(json.hasValue(fieldName)) {
			result = getColor(json, fieldName, currentValue);
		}
		
		return result;
	}
}
