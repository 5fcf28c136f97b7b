/*
 * Represents a MapObject of type "layer" as a searchable object whose children are supplied by the
 * caller and can be replaced later with setSearchableChildren.
 */
package com.raldelio.ondagocommon.map.model.implementation;

import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapObjectSearchableObject;
import com.raldelio.ondagocommon.model.SearchableObject;

import java.util.List;

public class MapObjectLayerSearchableObject extends MapObjectSearchableObject
{
	private List<SearchableObject> children;

	public MapObjectLayerSearchableObject(MapObject mapObject, List<SearchableObject> children)
	{
		super(mapObject);
		this.children = children;
		// Rejects any MapObject whose type is not "layer" with an IllegalArgumentException.
		if (!"layer".equals(mapObject.getType()))
		{
			throw new IllegalArgumentException("not a layer map object");
		}
	}

	@Override
	public boolean hasSearchableChildren()
	{
		// Null and empty child lists both give false.
		return children != null && !children.isEmpty();
	}

	@Override
	public List<SearchableObject> getSearchableChildren()
	{
		return children;
	}
	
	public void setSearchableChildren(List<SearchableObject> children)
	{
		this.children = children;
	}

}
