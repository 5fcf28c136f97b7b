/*
 * A group searchable entry for shared locations whose label and name both come from the
 * SHARED_LOCATIONS resource converted to a MultiValue, and which always reports itself as a layer.
 * Unlike the recorded-activities entry it needs no resource manager.
 */
package com.raldelio.ondagocommon.map.model;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.map.spec.FromOMBMapSpecResources;
import com.raldelio.ondagocommon.model.MultiValue;

/**
 * A special generic group map element for represents all shared locations.
 * 
 */
public class SharedLocationsSearchableObject extends GroupSearchableObject
{
	//CONSTANTS
	public static final String ID = "searchable_shared_locations";
	
	//CONSTRUCTOR
	public SharedLocationsSearchableObject(
		final GenericBitmap icon)
	{
		super(ID, icon, true, true);
	}

	//METHODS
	@Override
	public MultiValue<String> getLabel()
	{
		return FromOMBMapSpecResources.SHARED_LOCATIONS.toMultiValue();
	}

	@Override
	public MultiValue<String> getName()
	{
		// Returns the same value as getLabel.
		return FromOMBMapSpecResources.SHARED_LOCATIONS.toMultiValue();
	}

	@Override
	public boolean isLayer()
	{
		return true;
	}
}
