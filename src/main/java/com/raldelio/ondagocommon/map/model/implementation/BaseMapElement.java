package com.raldelio.ondagocommon.map.model.implementation;

import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeature;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Predicate;
import com.raldelio.ondagocommon.model.StylePredicate;
import com.raldelio.ondagocommon.predicate.PredicateProcessor;
import com.raldelio.ondagocommon.reactive.ObservableObjectImpl;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for {@link MapElement} implementations.
 * 
 * 
 */
public abstract class BaseMapElement extends ObservableObjectImpl implements MapElement
{
	//ENUM
	/**
	 * The supported types of styles by the {@link BaseMapElement}.
	 *
	 */
	private static enum StyleType
	{
		/**
		 * Selects which map style getStyleToUse tries first. NORMAL skips that step and goes
		 * straight to the predicates.
		 */
		NORMAL, SELECTED, STATUS;
	}
	
	//CONSTANTS
	//We keep in cache some properties that will be used multiple times. Instead of creating a new string for
	//each operations, we keep in cache in order to rpevent unnessary string creation.
	private static final String PROPERTY_ZOOM_STOP_PREFIX = "stop_";
	private static final String PROPERTY_LEFT_BOUND = "leftBound";
	private static final String PROPERTY_TOP_BOUND = "topBound";
	private static final String PROPERTY_RIGHT_BOUND = "rightBound";
	private static final String PROPERTY_BOTTOM_BOUND = "bottomBound";
	private static final String PROPERTY_ID = "id";
	private static final String PROPERTY_DRAGGABLE = "draggable";
	/**
	 * Shared by every element and filled on first use. Entries are never removed, so it holds one
	 * inner map per distinct zoom stop ever requested.
	 */
	private static final Map<Float, Map<String, String>> PROPERTIES_REPOSITORY = new HashMap<Float,Map<String,String>>();
	
	//FIELDS
	private final int baseOSMZoom;
	private final MapStyle defaultStyle;
	/**
	 * Not final because setZoomStopsToSupport replaces it. toGeoJSONFeature also adds stops to
	 * this list in place, so a list handed in by a caller is changed.
	 */
	private List<Float> zoomStopsToSupport;
	private final GeoJSONFeatureFactory featureFactory;
	private final boolean cacheGeoJSONFeature;
	private final String locale;
	/**
	 * Set while the feature properties are being filled, so a call made during that fill does not
	 * start a second one.
	 */
	private boolean updatingFeature;
	/**
	 * Reset to false whenever a new feature is created, and set to true once its properties have
	 * been filled.
	 */
	private boolean featureUpdated;
	private boolean alwaysVisible;
	private GeoJSONFeature cachedFeature;
	private final GenericBitmapRepository bitmapRepository;
	private final ProjectionProxy projectionProxy;
	
	//CONSTRUCTOR
	public BaseMapElement(final GeoJSONFeatureFactory featureFactory, final boolean cacheGeoJSONFeature,
		final List<Float> zoomStopsToSupport, final int baseOSMZoom, final MapStyle defaultStyle,
		final GenericBitmapRepository bitmapRepository, final String locale, 
		final ProjectionProxy projectionProxy)
	{
		this.featureFactory = featureFactory;
		this.cacheGeoJSONFeature = cacheGeoJSONFeature;
		this.zoomStopsToSupport = zoomStopsToSupport;
		this.baseOSMZoom = baseOSMZoom;
		this.defaultStyle = defaultStyle;
		this.bitmapRepository = bitmapRepository;
		this.locale = locale;
		this.projectionProxy = projectionProxy;
	}

	//PRIVATE METHODS
	private void initializeGeoJSONFeatureIfRequired()
	{
		if(this.cacheGeoJSONFeature && this.cachedFeature==null)
		{
			this.cachedFeature = this.featureFactory.createFeature(this, this.projectionProxy);
			this.featureUpdated = false;
		}
	}
	
	//IMPLEMENTATION
	@Override
	public boolean isAlwaysVisible()
	{
		return this.alwaysVisible;
	}

	@Override
	public void setAlwaysVisible(final boolean alwaysVisible)
	{
		this.alwaysVisible = alwaysVisible;
	}
	
	@Override
	public synchronized void setZoomStopsToSupport(final List<Float> zoomStopsToSupport)
	{
		// The cached feature is dropped only when the stops really change. The next
		// toGeoJSONFeature call then rebuilds it with the new stops.
		if(!ObjectUtils.areValuesEqual(this.zoomStopsToSupport, zoomStopsToSupport))
		{
			this.zoomStopsToSupport = zoomStopsToSupport;
			this.cachedFeature = null;
		}
	}

	@Override
	public NewMapControlStyle getNormalStyle(final List<StylePredicate> predicates, 
		final List<NewMapControlStyle> styles)
	{
		return this.getStyleToUse(StyleType.NORMAL, predicates, styles, true, this.baseOSMZoom);
	}

	@Override
	public NewMapControlStyle getSelectedStyle(final List<StylePredicate> predicates,
		final List<NewMapControlStyle> styles)
	{
		return this.getStyleToUse(StyleType.SELECTED, predicates, styles, true, this.baseOSMZoom);
	}

	@Override
	public NewMapControlStyle getStatusStyle(final List<StylePredicate> predicates, 
		final List<NewMapControlStyle> styles)
	{
		return this.getStyleToUse(StyleType.STATUS, predicates, styles, true, this.baseOSMZoom);
	}
	
	@Override
	public synchronized GeoJSONFeature toGeoJSONFeature(final List<StylePredicate> defaultPredicates, 
		final List<StylePredicate> selectedPredicates, final List<StylePredicate> statusPredicates,
		final List<StylePredicate> labelPredicates, final List<NewMapControlStyle> styles,
		final ProjectionProxy proxy)
	{
		//We initialize the feature to create if required. However if we are not in cached mode,
		//we will re-create it from scratch each time this method is called.
		boolean forceInitialization = false;
		// In cached mode the feature is built once. Otherwise it is rebuilt on every call.
		if(this.cachedFeature == null || !this.cacheGeoJSONFeature)
		{
			this.cachedFeature = this.featureFactory.createFeature(this, proxy);
			this.featureUpdated = false;
			forceInitialization = true;
		}
		// Properties are filled only for a feature created in this call. A cached feature is
		// returned as it is, even if different predicates, styles or proxy are passed.
		if(this.cachedFeature!=null && forceInitialization)
		{
			//We tell to the feature we are starting a batch update.
			this.cachedFeature.startBatchUpdate();
			
			if(!this.updatingFeature && !this.featureUpdated)
			{
				//We set flag in progress update. A value is already defined and we know we do not need to 
				//update a feature that is actually updated.
				this.updatingFeature = true;
				
				//We verify if we have a list of zoom values. If not, we build a list of one zoom (the minimum). 
				//It may be the case for some markers of the stops.
				if(this.zoomStopsToSupport == null)
				{
					this.zoomStopsToSupport = new ArrayList<Float>();
				}
				final List<Float> allZoomValues = this.zoomStopsToSupport;
				// After this step the list is never empty. With no stops, we use a single stop at
				// the world zoom of the minimum zoom.
				if(allZoomValues.isEmpty())
				{
					allZoomValues.add(proxy.toWorldZoom(this.getMinZoom()));
				}
				
				//If the minimum zoom is equals to 0 (at the highest map level for the user), we 
				//make sure the support for 0 is defined.
				if(this.getMinZoom()<=0 && !allZoomValues.contains(0.0f))
				{
					if(allZoomValues.size() > 0)
					{
						// Inserted at index 0 so that the minimum zoom stop comes first.
						allZoomValues.add(0, proxy.toWorldZoom(this.getMinZoom()));
					}
					else
					{
						allZoomValues.add(proxy.toWorldZoom(this.getMinZoom()));
					}
				}
				
				//We set various properties directly on the feature
				this.cachedFeature.addStringProperty(PROPERTY_ID, this.getId());
				this.cachedFeature.addBooleanProperty(PROPERTY_DRAGGABLE, this.isDraggable());
				
				// A bound is written only when the projected location is non-null. Otherwise the
				// feature carries no bound property for that corner.
				final Location topLeftLocation = proxy.toWorldLocation(this.getTopLeftBounds());
				if(topLeftLocation!=null)
				{
					this.cachedFeature.addNumberProperty(PROPERTY_TOP_BOUND, topLeftLocation.getLatitude());
					this.cachedFeature.addNumberProperty(PROPERTY_LEFT_BOUND, topLeftLocation.getLongitude());
				}
				final Location bottomRightLocation = proxy.toWorldLocation(this.getBottomRightBounds());
				if(bottomRightLocation!=null)
				{
					this.cachedFeature.addNumberProperty(PROPERTY_BOTTOM_BOUND, bottomRightLocation.getLatitude());
					this.cachedFeature.addNumberProperty(PROPERTY_RIGHT_BOUND, bottomRightLocation.getLongitude());
				}
				
				NewMapControlStyle normalStyle = this.getStyleToUse(StyleType.NORMAL, defaultPredicates, 
					styles, true, this.baseOSMZoom);
				final NewMapControlStyle selectedStyle = this.getStyleToUse(StyleType.SELECTED, selectedPredicates, 
					styles, true, this.baseOSMZoom);
				// useDefault is false so that this returns null when no status style exists. The
				// normal style is then used in its place.
				final NewMapControlStyle statusStyle = this.getStyleToUse(StyleType.STATUS, statusPredicates, 
					styles, false, this.baseOSMZoom);
				// This is passed as the status style argument, so subclasses get the normal style
				// when there is no status style.
				final NewMapControlStyle normalStyleToUse = statusStyle!=null ? statusStyle : normalStyle;
				
				//If the objects is always visible, we add a specific flag.
				if(this.isAlwaysVisible())
				{
					// Written only when true. A feature that is not always visible has no such
					// property.
					this.cachedFeature.addBooleanProperty("alwaysVisible", true);
				}
				
				this.updateFeatureProperties(this.cachedFeature, normalStyle, selectedStyle,
					normalStyleToUse, allZoomValues, this.baseOSMZoom, proxy, labelPredicates);
				
				//Updating is done.
				this.updatingFeature = false;
				this.featureUpdated = true;
			}
			// Always paired with startBatchUpdate, even when the property fill was skipped.
			this.cachedFeature.commitBatchUpdate();
		}
		return this.cachedFeature;
	}
	
	@Override
	public synchronized void flushCache(final boolean recreatePickableBitmap)
	{
		// Only the cached feature is dropped. The next toGeoJSONFeature call rebuilds it.
		this.cachedFeature = null;
	}
	
	//ABSTRACT
	/**
	 * Returns the value to evaluate against {@link Predicate} elements.
	 * @return the value to evaluate against {@link Predicate} elements.
	 */
	protected abstract Object getValueToEvaluateByPredicates();
	
	/**
	 * Sets the element specific properties on the feature.
	 * @param feature the feature element.
	 * @param normalStyle the normal style.
	 * @param selectedStyle the selected style.
	 * @param statusStyle the status style, or the normal style if no status style is defined.
	 * @param zoomStops the zoom stops.
	 * @param zoom the base zoom.
	 * @param proxy the projection proxy.
	 * @param prperties the label predicates.
	 */
	protected abstract void updateFeatureProperties(final GeoJSONFeature feature, 
		final NewMapControlStyle normalStyle, final NewMapControlStyle selectedStyle, 
		final NewMapControlStyle statusStyle, final List<Float> zoomStops, final int zoom,
		final ProjectionProxy proxy, final List<StylePredicate> prperties);
	
	//PRIVATE METHODS
	/**
	 * Returns the {@link NewMapControlStyle} to use depending of the keys defined for each type of style.
	 * @param type the type of style.
	 * @param propertyPredicates the predicates to use.
	 * @param styles the styles to evaluate against.
	 * @param useDefault true to use the default style. This value should be false when the method is invoked
	 * to get the status style to avoid having something displayed on the map.
	 * @param newMapBaseZoom the new map base zoom.
	 * @return the {@link NewMapControlStyle} to use depending of the keys defined for each type of style.
	 */
	private NewMapControlStyle getStyleToUse(final StyleType type, final List<StylePredicate> propertyPredicates,
		final List<NewMapControlStyle> styles, final boolean useDefault, final int newMapBaseZoom)
	{
		//First, we try to get the style to use via the style map style.
		final MapStyle mapStyle;
		NewMapControlStyle result = null;
		// The order is: the map style for the type (selected or status only), then the predicates,
		// then, if useDefault is set, the normal map style and then defaultStyle.
		switch (type)
		{
			case NORMAL:
				// The normal map style is not tried first here, so a matching predicate takes
				// priority over it. It is still used as a fallback below.
				mapStyle = null;
				break;
			
			case SELECTED:
				mapStyle = this.getMapStyleForLanguage(this.getSelectedMapStyle());
				break;

			case STATUS:
				mapStyle = this.getMapStyleForLanguage(this.getStatusMapStyle());
				break;
				
			default:
				mapStyle = this.getMapStyleForLanguage(this.getNormalMapStyle());
				break;
		}
		if(mapStyle!=null)
		{
			// A style from the list with the same id takes priority. Otherwise a new style is
			// built from the map style on each call.
			result = this.findStyleById(mapStyle.getId(), styles);
			//If no style with that id was found, we create it from the map style.
			if(result==null)
			{
				result = new MapStyleNewMapControlStyle(mapStyle, this.bitmapRepository, newMapBaseZoom);
			}
		}
		
		//If no style found we will try via predicate. If still not found, we get the default style
		if(result==null)
		{
			result = this.getStyleFromPredicates(propertyPredicates, styles);
			if(result==null)
			{
				final MapStyle defaultMapStyle = useDefault ? this.getMapStyleForLanguage(this.getNormalMapStyle()) : null;
				if(defaultMapStyle!=null)
				{
					result = this.findStyleById(defaultMapStyle.getId(), styles);
					//If no style with that id was found, we create it from the map style.
					if(result==null)
					{
						result = new MapStyleNewMapControlStyle(defaultMapStyle, this.bitmapRepository, newMapBaseZoom);
					}
				}
			}
		}
		// When useDefault is false and nothing matched, null is returned, even if a default style
		// exists.
		if(useDefault && result==null && this.defaultStyle!=null)
		{
			result = new MapStyleNewMapControlStyle(this.defaultStyle, this.bitmapRepository, newMapBaseZoom);
		}
		return result;
	}
	
	/**
	 * Returns the {@link NewMapControlStyle} to use from predicates. Returns null if no style found.
	 * @param propertyPredicates the predicates to test again.
	 * @param styles the available styles.
	 * @return the style of the first matching predicate, or null if none found.
	 */
	private NewMapControlStyle getStyleFromPredicates(final List<StylePredicate> propertyPredicates, 
		final List<NewMapControlStyle> styles)
	{
		//Initialization
		NewMapControlStyle result = null;
		final PredicateProcessor predicateProcessor = PredicateProcessor.getInstance();
		
		//From the predicates, we get the style key to use.
		if(propertyPredicates!=null)
		{
			// The first predicate in list order wins if its filter matches (or it has none) and
			// its style id is found in styles. A style id that is not found does not stop the
			// search. A null predicate list gives null.
			for(final StylePredicate currentPredicate : propertyPredicates)
			{
				final Predicate filterPredicate = currentPredicate.getFilterPredicate();
				if(filterPredicate!=null)
				{
					if(predicateProcessor.isTrueForValue(filterPredicate, this.getValueToEvaluateByPredicates()))
					{
						final String currentPredicateValue = currentPredicate.getStyleId();
						if(currentPredicateValue!=null)
						{
							result = this.findStyleById(currentPredicateValue, styles);
							if(result!=null)
							{
								break;
							}
						}
					}
				}
				else
				{
					// A predicate without a filter matches every element.
					final String currentPredicateValue = currentPredicate.getStyleId();
					if(currentPredicateValue!=null)
					{
						result = this.findStyleById(currentPredicateValue, styles);
						if(result!=null)
						{
							break;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the {@link MapStyle} to use depending of the current locale.
	 * @param styles the multi language styles to use.
	 * @return the {@link MapStyle} to use depending of the current locale.
	 */
	private MapStyle getMapStyleForLanguage(final MultiValue<MapStyle> styles)
	{
		MapStyle result = null;
		if(styles!=null)
		{
			result = styles.get(this.locale);
		}
		return result;
	}
	
	/**
	 * Returns the {@link NewMapControlStyle} from a defined key. Returns null if not found.
	 * @param key the key.
	 * @param styles the styles to test again.
	 * @return the {@link NewMapControlStyle} from a defined key. Returns null if not found.
	 */
	private NewMapControlStyle findStyleById(final String key, final List<NewMapControlStyle> styles)
	{
		NewMapControlStyle result = null;
		if(styles!=null)
		{
			result = null;
			for(final NewMapControlStyle currentStyle : styles)
			{
				// The first style with an equal id wins, so a later style with the same id is
				// never returned.
				if(ObjectUtils.areValuesEqual(currentStyle.getId(),key))
				{
					result = currentStyle;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the property to use with the zoom stop in parameter.
	 * @param zoomStop the zoom stop to use.
	 * @param property the property.
	 * @return the property to use with the zoom stop in parameter.
	 */
	protected static String getPropertyStringForZoomStop(final Float zoomStop, final String property)
	{
		//We try to get the map of value already mapped for this zoom stop. If not found, we create it 
		//and we add it to the repository.
		Map<String, String> valuesMappedForZoomStop = PROPERTIES_REPOSITORY.get(zoomStop);
		if(valuesMappedForZoomStop == null)
		{
			valuesMappedForZoomStop = new HashMap<String, String>();
			PROPERTIES_REPOSITORY.put(zoomStop, valuesMappedForZoomStop);
		}
		
		//We try to get the value mapped for the property in parameter. If not found, we create it.
		String result = valuesMappedForZoomStop.get(property);
		if(result==null)
		{
			// For example, zoom stop 12.5 gives round(1250.0) = 1250, so the result is "stop_1250_"
			// followed by the property. Stops that differ by less than 0.01 can map to the same
			// prefix.
			final String prefixForZoomStop = PROPERTY_ZOOM_STOP_PREFIX+(int)Math.round(zoomStop.floatValue() * 100.0)+"_";
			result = prefixForZoomStop+property;
			valuesMappedForZoomStop.put(property, result);
		}
		return result;
	}
}
