/*
 * A map element used only as a layer entry: its type is "layer", it has no bounds and no origin,
 * and it adds nothing to a GeoJSON feature. It is built from an id and a projection proxy alone,
 * with null passed for the feature factory and bitmap repository.
 */
package com.raldelio.ondagocommon.map.model.implementation;

import com.raldelio.ondagocommon.map.geojson.GeoJSONFeature;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.StylePredicate;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;

import java.util.List;

/**
 * A {@link GenericLayerMapElement} is a special {@link GenericMapElement} used to list layer.
 *
 */
public class GenericLayerMapElement extends GenericMapElement
{
	//CONSTRUCTOR
	public GenericLayerMapElement(final String id, final ProjectionProxy projectionProxy)
	{
		super(id, null, null, projectionProxy);
	}

	//IMPLEMENTATION
	@Override
	public String getType()
	{
		return "layer";
	}

	@Override
	public Location getBottomRightBounds()
	{
		// A layer has no geographic extent, so both bounds are null.
		return null;
	}

	@Override
	public Point getOrigin()
	{
		return null;
	}

	@Override
	public Location getTopLeftBounds()
	{
		return null;
	}
	
	/**
	 * Left empty, so a layer feature carries only the properties that its caller sets.
	 */
	@Override
	protected void updateFeatureProperties(GeoJSONFeature feature, NewMapControlStyle normalStyle,
		NewMapControlStyle selectedStyle, NewMapControlStyle statusStyle, List<Float> zoomStops, int zoom,
		ProjectionProxy proxy, List<StylePredicate> prperties)
	{
		
	}

	
}
