/*
 * Presents a MapObject through the SearchableObject interface. Almost every call goes straight to
 * the wrapped object, and visibility is translated from its hidden flag. The constructor walks the
 * object's child tree once and builds a wrapper for each child, recursively. Later calls filter
 * that snapshot by selector visibility. Equality and hashing depend only on the wrapped object.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.reactive.Observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a MapObject so it can be searched. Identity, texts and visibility come from the wrapped
 * object; its children are wrapped once, when this object is built, and only those visible in the
 * selector are searchable.
 */
public class MapObjectSearchableObject implements SearchableObject
{
	private final MapObject mapObject;
	/**
	 * Stays null when the wrapped object has no child list. That null is passed on to callers,
	 * instead of an empty list.
	 */
	private List<SearchableObject> allChildren = null;

	public MapObjectSearchableObject(MapObject mapObject)
	{
		this.mapObject = mapObject;
		// The children are read only here, so a child added to the map object later gets no
		// wrapper until a new wrapper is built.
		List<MapObject> children = mapObject.getChildren();
		if (children != null)
		{
			this.allChildren = new ArrayList<SearchableObject>();
			for (MapObject child : children)
			{
				// Recursion builds wrappers for the whole subtree, one level of the call stack for
				// each level of nesting.
				this.allChildren.add(new MapObjectSearchableObject(child));
			}
		}
	}

	public MapObject getMapObject()
	{
		return mapObject;
	}

	@Override
	public MultiValue<String> getLabel()
	{
		return mapObject.getLabel();
	}

	@Override
	public Info getInfoById(String id)
	{
		return mapObject.getInfoById(id);
	}

	@Override
	public Observable<ObjectData<?, ?>> subscribe(Observer<ObjectData<?, ?>> observer)
	{
		return mapObject.subscribe(observer);
	}

	@Override
	public Observable<ObjectData<?, ?>> unsubscribe(Observer<ObjectData<?, ?>> observer)
	{
		return mapObject.unsubscribe(observer);
	}

	@Override
	public Observable<ObjectData<?, ?>> unsubscribeAll()
	{
		return mapObject.unsubscribeAll();
	}

	@Override
	public Observable<ObjectData<?, ?>> filter(Observable.FilterFunction<ObjectData<?, ?>> functionImpl)
	{
		return mapObject.filter(functionImpl);
	}

	@Override
	public String getId()
	{
		return mapObject.getId();
	}

	@Override
	public String getType()
	{
		return mapObject.getType();
	}

	@Override
	public MultiValue<String> getName()
	{
		return mapObject.getName();
	}

	@Override
	public MultiValue<String> getDescription()
	{
		return mapObject.getDescription();
	}

	@Override
	public MultiValue<String> getSummary()
	{
		return mapObject.getSummary();
	}

	@Override
	public boolean hasSearchableChildren()
	{
		List<SearchableObject> searchableChildren = getSearchableChildren();
		// False both when there is no child list and when no child is visible in the selector. For
		// example, three children that are all hidden from the selector give an empty list and
		// therefore false.
		return searchableChildren != null && searchableChildren.size() > 0;
	}

	/**
	 * The wrapped children that are visible in the selector, null when the object has no child
	 * list.
	 */
	@Override
	public List<SearchableObject> getSearchableChildren()
	{
		if (allChildren == null)
		{
			return null;
		}
		// A new list is built on each call, so callers may change it without affecting
		// allChildren. Each call pays for one pass over the children.
		List<SearchableObject> searchableChildren = new ArrayList<SearchableObject>();
		for (SearchableObject child : allChildren)
		{
			if (child.isVisibleInSelector())
			{
				searchableChildren.add(child);
			}
		}
		return searchableChildren;
	}

	@Override
	public List<SearchableObject> getAllChildren()
	{
		// Returns the stored list itself, including children that are not visible in the selector,
		// or null when there are none.
		return allChildren;
	}

	@Override
	public Location getLocation()
	{
		return mapObject.getLocation();
	}

	@Override
	public Point getOrigin()
	{
		return mapObject.getOrigin();
	}

	@Override
	public boolean isVisibleInSelector()
	{
		return mapObject.isVisibleInSelector();
	}

	@Override
	public boolean isSelectable()
	{
		// Selectability comes from the wrapped object's interactive flag.
		return mapObject.isInteractive();
	}

	@Override
	public boolean isActionable()
	{
		return mapObject.isActionable();
	}

	@Override
	public boolean isHideable()
	{
		return mapObject.isHideable();
	}

	@Override
	public boolean isVisible()
	{
		// Visible is the inverse of the wrapped object's hidden flag.
		return !mapObject.isHidden();
	}

	@Override
	public void setVisible(boolean visible)
	{
		// Writes through to the wrapped object, so every wrapper of the same object sees the
		// change.
		mapObject.setHidden(!visible);
	}

	@Override
	public GenericBitmap getIconBitmap()
	{
		return mapObject.getIconBitmap();
	}

	@Override
	public MultiValue<String> getIconFilename()
	{
		return mapObject.getIconFilename();
	}

	@Override
	public List<MapObjectStatus> getStatus()
	{
		return mapObject.getStatus();
	}

	@Override
	public boolean isPremium()
	{
		return mapObject.isPremium();
	}

	@Override
	public boolean isLayer()
	{
		return mapObject.isLayer();
	}

	@Override
	public String getTokenStringValue(String key)
	{
		return mapObject.getTokenStringValue(key);
	}

	@Override
	public Object getTokenValue(String key)
	{
		return mapObject.getTokenValue(key);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Only mapObject contributes to the hash, which matches equals, so wrappers that are equal
		// also hash alike.
		result = prime * result + ((mapObject == null) ? 0 : mapObject.hashCode());
		return result;
	}

	/**
	 * Two wrappers are equal exactly when their wrapped objects are equal. Children are not
	 * compared.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact class, so an instance of a subclass never equals a plain wrapper.
		if (getClass() != obj.getClass())
			return false;
		MapObjectSearchableObject other = (MapObjectSearchableObject) obj;
		if (mapObject == null)
		{
			if (other.mapObject != null)
				return false;
		}
		else if (!mapObject.equals(other.mapObject))
			return false;
		return true;
	}

}
