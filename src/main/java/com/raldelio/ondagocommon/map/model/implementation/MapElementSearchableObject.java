/*
 * Presents a MapElement as a SearchableObject, so map elements can be searched, listed and
 * selected through the same interface as other searchable objects. The constructor wraps the
 * element's child tree once, and the child queries return those wrappers. Nearly every other
 * method forwards to the wrapped element, wrapping single strings in a MultiValue where the
 * interface expects one. Equality and hashing depend only on the wrapped element.
 */
package com.raldelio.ondagocommon.map.model.implementation;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.model.Info;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.SearchableObject;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.reactive.Observer;

import java.util.ArrayList;
import java.util.List;

public class MapElementSearchableObject implements SearchableObject
{
	private final MapElement mapElement;
	/**
	 * Wrappers for the element's children, built only in the constructor: null when the element
	 * reports no child list, empty when it reports an empty one. Later changes to the element's
	 * children are not reflected here.
	 */
	private List<SearchableObject> children = null;

	/**
	 * Builds the wrapper tree eagerly: each child gets its own wrapper, whose constructor wraps
	 * that child's children in turn, so the whole subtree is wrapped before this returns. The
	 * element must be non-null, since getChildren is called on it.
	 */
	public MapElementSearchableObject(MapElement mapElement)
	{
		this.mapElement = mapElement;
		List<MapElement> children = mapElement.getChildren();
		if (children != null)
		{
			this.children = new ArrayList<SearchableObject>();
			for (MapElement child : children)
			{
				this.children.add(new MapElementSearchableObject(child));
			}
		}
	}

	public MapElement getMapElement()
	{
		return mapElement;
	}

	@Override
	public MultiValue<String> getLabel()
	{
		return new MultiValue<String>(mapElement.getLabel());
	}

	@Override
	public Info getInfoById(String id)
	{
		return mapElement.getInfoById(id);
	}

	@Override
	public Observable<ObjectData<?, ?>> subscribe(Observer<ObjectData<?, ?>> observer)
	{
		return mapElement.subscribe(observer);
	}

	@Override
	public Observable<ObjectData<?, ?>> unsubscribe(Observer<ObjectData<?, ?>> observer)
	{
		return mapElement.unsubscribe(observer);
	}

	@Override
	public Observable<ObjectData<?, ?>> unsubscribeAll()
	{
		return mapElement.unsubscribeAll();
	}

	@Override
	public Observable<ObjectData<?, ?>> filter(Observable.FilterFunction<ObjectData<?, ?>> functionImpl)
	{
		return mapElement.filter(functionImpl);
	}

	@Override
	public String getId()
	{
		return mapElement.getId();
	}

	@Override
	public String getType()
	{
		return mapElement.getType();
	}

	@Override
	public MultiValue<String> getName()
	{
		return new MultiValue<String>(mapElement.getName());
	}

	@Override
	public MultiValue<String> getDescription()
	{
		return new MultiValue<String>(mapElement.getDescription());
	}

	@Override
	public MultiValue<String> getSummary()
	{
		return new MultiValue<String>(mapElement.getSummary());
	}

	@Override
	public boolean hasSearchableChildren()
	{
		// Null and empty child lists both give false, so callers can check this before touching
		// the list.
		return getSearchableChildren() != null && getSearchableChildren().size() > 0;
	}

	@Override
	public List<SearchableObject> getSearchableChildren()
	{
		return children;
	}

	@Override
	public List<SearchableObject> getAllChildren()
	{
		// Same list as getSearchableChildren; no child is filtered out here.
		return children;
	}

	@Override
	public Location getLocation()
	{
		return mapElement.getLocation();
	}

	@Override
	public Point getOrigin()
	{
		return mapElement.getOrigin();
	}

	@Override
	public boolean isVisibleInSelector()
	{
		// Visibility in the selector, selectability and actionability all come from the element's
		// isSelectable, so the three always agree.
		return mapElement.isSelectable();
	}

	@Override
	public boolean isSelectable()
	{
		return mapElement.isSelectable();
	}

	@Override
	public boolean isActionable()
	{
		return mapElement.isSelectable();
	}

	@Override
	public boolean isHideable()
	{
		return mapElement.isHideable();
	}

	@Override
	public boolean isVisible()
	{
		return mapElement.isVisible();
	}

	@Override
	public void setVisible(boolean visible)
	{
		mapElement.setVisible(visible);
	}

	@Override
	public GenericBitmap getIconBitmap()
	{
		return mapElement.getIconBitmap();
	}

	@Override
	public MultiValue<String> getIconFilename()
	{
		return new MultiValue<String>(mapElement.getIconFilename());
	}

	@Override
	public List<MapObjectStatus> getStatus()
	{
		return mapElement.getStatus();
	}

	@Override
	public boolean isPremium()
	{
		return mapElement.isPremium();
	}

	@Override
	public boolean isLayer()
	{
		// only map object layers are supported
		if (mapElement instanceof MapObjectMapElement)
		{
			// Layer status is read from the underlying MapObject; any other kind of element is
			// reported as not a layer.
			MapObjectMapElement mapObjectMapElement = (MapObjectMapElement) mapElement;
			MapObject mapObject = mapObjectMapElement.getMapObject();
			return mapObject.isLayer();
		}
		return false;
	}

	@Override
	public String getTokenStringValue(String key)
	{
		return mapElement.getTokenStringValue(key);
	}

	@Override
	public Object getTokenValue(String key)
	{
		// Uses the string token lookup, so the returned Object is whatever getTokenStringValue
		// gives for the key.
		return mapElement.getTokenStringValue(key);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Hash uses only the wrapped element, matching equals; a null element gives 31 * 1 + 0 =
		// 31.
		result = prime * result + ((mapElement == null) ? 0 : mapElement.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass())
			return false;
		MapElementSearchableObject other = (MapElementSearchableObject) obj;
		if (mapElement == null)
		{
			if (other.mapElement != null)
				return false;
		}
		else if (!mapElement.equals(other.mapElement))
			return false;
		return true;
	}

}
