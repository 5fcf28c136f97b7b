/*
 * A group searchable entry whose label and name are both the recorded-activities string, fetched
 * from the resource manager, and which always reports itself as a layer.
 */
package com.raldelio.ondagocommon.map.model;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.map.spec.FromOMBMapSpecResources;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.resource.ResourceManager;

/**
 * A special generic group map element for represents all user recorded routes and activities.
 * 
 */
public class RecordedActivitiesSearchableObject extends GroupSearchableObject
{
	//CONSTANTS
	public static final String ID = "searchable_recorded_activities";
	
	//FIELDS
	private final ResourceManager resourceManager;
	
	//CONSTRUCTOR
	public RecordedActivitiesSearchableObject(
		final GenericBitmap icon, final ResourceManager resourceManager)
	{
		super(ID, icon, false, true);
		
		this.resourceManager = resourceManager;
	}

	//METHODS
	@Override
	public MultiValue<String> getLabel()
	{
		// A new MultiValue is built from the resource string on each call rather than being stored
		// in a field.
		return new MultiValue<>(this.resourceManager.getString(
			FromOMBMapSpecResources.RECORDED_ACTIVITIES));
	}

	@Override
	public MultiValue<String> getName()
	{
		// Returns the same value as getLabel, so both must change together if the resource key
		// changes.
		return new MultiValue<>(this.resourceManager.getString(
			FromOMBMapSpecResources.RECORDED_ACTIVITIES));
	}

	@Override
	public boolean isLayer()
	{
		// This entry is always treated as a layer, whatever the parent class would report.
		return true;
	}
}
