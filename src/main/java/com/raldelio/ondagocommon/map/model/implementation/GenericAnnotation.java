/*
 * A point annotation whose bounds shrink to its single location, and which writes its label and
 * per-zoom-stop style entries into a GeoJSON feature when updateFeatureProperties is called with
 * the zoom stops and resolved styles. Equality and hashing add the scalable flag to the parent's.
 */
package com.raldelio.ondagocommon.map.model.implementation;

import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeature;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.model.Annotation;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.StylePredicate;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;

import java.util.List;

/**
 * Generic implementation of a map {@link Annotation}.
 * 
 */
public class GenericAnnotation extends GenericMapElement implements Annotation
{
	//FIELDS
	private boolean scalable;
	
	//CONSTRUCTOR		
	public GenericAnnotation(final String id, final GeoJSONFeatureFactory factory,
		final GenericBitmapRepository bitmapRepository, final ProjectionProxy projectionProxy)
	{
		super(id, factory, bitmapRepository, projectionProxy);
	}

	//ABSTRACT
	@Override
	public String getType()
	{
		return "point";
	}
	
	@Override
	public Location getTopLeftBounds()
	{
		// Top-left and bottom-right both return the location, so the bounds form a zero-size box
		// at the point.
		return this.getLocation();
	}
	
	@Override
	public Location getBottomRightBounds()
	{
		return this.getLocation();
	}

	//IMPLEMENTATION
	@Override
	protected void updateFeatureProperties(GeoJSONFeature feature, 
		NewMapControlStyle normalStyle, NewMapControlStyle selectedStyle, NewMapControlStyle statusStyle,
		List<Float> zoomStops, int baseZoom,
		final ProjectionProxy proxy, final List<StylePredicate> predicates)
	{
		// normalStyle must not be null, since its id is read here without a check.
		final String normalStyleId = normalStyle.getId();
		
		final String label = this.getLabel();
		
		// Label styling is written only when a label exists; the offset and color are optional and
		// skipped when the style has none.
		if(label!=null)
		{
			feature.addStringProperty("label", label);
			
			//We set label style specific information.
			feature.addNumberProperty("labelTextSize", 
				normalStyle.getLabelFontSize());
			if (normalStyle.getLabelOriginOffset()!=null)
			{
				feature.addFloatArrayProperty("labelTextOffsetArray", new float[]{
						(float) normalStyle.getLabelOriginOffset().getX(), 
						(float) normalStyle.getLabelOriginOffset().getY()});
			}
			if (normalStyle.getLabelColor()!=null)
			{
				feature.addStringProperty("labelColor", 
					normalStyle.getLabelColor().toRGBString());
			}
		}
		
		// Without a normal style id, no zoom-stop properties are written, not even the origin
		// offsets.
		if(normalStyleId!=null)
		{
			// A world zoom of 0 means no limit in the range test below.
			final float minWorldZoom = proxy.toWorldZoom(this.getMinZoom());
			final float maxWorldZoom = proxy.toWorldZoom(this.getMaxZoom());
			
			for(final Float currentZoomStop : zoomStops)
			{
				// For example, stop 12.5 gives round(1250.0) = 1250, so the prefix is
				// "stop_1250_".
				final String zoomStopPrefix = "stop_"+(int)
					Math.round(currentZoomStop.floatValue() * 100.0)+"_";
				
				//We clean the parameters.
				String zoomStopPrefixToUse = zoomStopPrefix.replace(",", "."); 
				zoomStopPrefixToUse = zoomStopPrefixToUse.replace(".", "_"); 
				
				// Dots in the style id become underscores, so "poi.red" is written as "poi_red".
				final String nortalStyleIdToUse = normalStyleId.replace(".", "_");
				
				// Example: with min 10, max 0 and stop 8, the stop is below the minimum and takes
				// the else branch. Both branches write the same style id; out of range, the label
				// is also set to an empty string for that stop.
				if((minWorldZoom==0 || currentZoomStop>=minWorldZoom) && (maxWorldZoom==0 || currentZoomStop<=maxWorldZoom))
				{
					feature.addStringProperty(zoomStopPrefixToUse+"styleId", nortalStyleIdToUse);
				}
				else
				{
					feature.addStringProperty(zoomStopPrefixToUse+"styleId", nortalStyleIdToUse);
					//Do not have the label
					if(label!=null)
					{
						feature.addStringProperty(zoomStopPrefixToUse + "label", "");
					}
				}
				
				// Offsets default to 0.0 on each axis when the style has none, and they are
				// written for every stop, in range or not.
				feature.addNumberProperty(zoomStopPrefixToUse+
					"originOffsetX", 
					normalStyle.getOriginOffset()!=null ? normalStyle.getOriginOffset().getX() : 0.0);
				
				feature.addNumberProperty(zoomStopPrefixToUse+
					"originOffsetY", 
					normalStyle.getOriginOffset()!=null ? normalStyle.getOriginOffset().getY() : 0.0);
			}
		}
	}
	
	@Override
	public Point getOrigin()
	{
		return null;
	}
	
	//OBJECT
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (this.scalable ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Comparing exact classes keeps a subclass instance from being equal to a plain
		// GenericAnnotation.
		if (getClass() != obj.getClass())
			return false;
		GenericAnnotation other = (GenericAnnotation) obj;
		if (this.scalable != other.scalable)
			return false;
		return true;
	}
}
