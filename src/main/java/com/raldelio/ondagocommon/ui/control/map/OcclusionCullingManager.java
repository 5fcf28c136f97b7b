package com.raldelio.ondagocommon.ui.control.map;

import com.raldelio.ondagocommon.gis.BBox;
import com.raldelio.ondagocommon.gis.RTree;
import com.raldelio.ondagocommon.model.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps objects in an RTree and tells the delegate which ones enter or leave the visible rect by
 * comparing against the previously visible set.
 */
public class OcclusionCullingManager {


	private final OcclusionCullingDelegate delegate;
	private final RTree<BBoxWrapper> allObjects;
	private List<BBoxWrapper> currentlyVisibleObjects;
	private Rect currentVisibleRect;
	private boolean paused;
	
	// we cache the entire list of all objects so it doesn't have to be recreated on every inquiry
	private List<OcclusionCullingObject> cachedAllObjects;
	
	
	public OcclusionCullingManager(OcclusionCullingDelegate delegate) {
		this.delegate = delegate;
		this.allObjects = new RTree<BBoxWrapper>();
		this.paused = false;
	}
	
	public void pause() {
		this.paused = true;
	}
	
	public void resume() {
		this.paused = false;
		// Replays the rect stored while paused; if none was ever set, null is searched as a
		// zero-size rect at the origin.
		setVisibleRect(currentVisibleRect);
	}
	
	
	/**
	 * Add an object to the currently managed set of objects.
	 */
	public void addObject(OcclusionCullingObject object) {
		// Wrappers compare by the wrapped object, so a fresh wrapper equals the one made for that
		// object on insert.
		BBoxWrapper b = new BBoxWrapper(object);
		allObjects.insert(b);
		
		if (currentVisibleRect != null) {
			// Re-running the comparison shows the new object at once if it lies in the current
			// rect.
			setVisibleRect(currentVisibleRect);
		}
		// Any change to the tree drops the cached list so allObjects rebuilds it.
		cachedAllObjects = null;
	}
	
	
	/**
	 * Removes an object from the set of managed objects.
	 */
	public void removeObject(OcclusionCullingObject object) {
		BBoxWrapper b = new BBoxWrapper(object);
		allObjects.remove(b);
		
		if (currentVisibleRect != null && currentlyVisibleObjects != null) {
			setVisibleRect(currentVisibleRect);
		}
		cachedAllObjects = null;
	}
	
	
	/**
	 * Removes all objects that are in the current set. Keeps the map in its current state and frame, just starting with an empty collection.
	 */
	public void removeAllObjects() {
		// Clearing sends no hide calls, so the delegate is not told that shown objects are gone.
		if (allObjects != null) {
			allObjects.clear();
		}
		if (cachedAllObjects != null) {
			cachedAllObjects.clear();
		}
		if (currentlyVisibleObjects != null) {
			currentlyVisibleObjects.clear();
		}
	}
	
	
		
	// this gets the list of all objects managed in any state
	public List<OcclusionCullingObject> allObjects() {
		if (cachedAllObjects == null) {
			cachedAllObjects = new ArrayList<OcclusionCullingObject>();
			List<BBoxWrapper> list = allObjects.all();
			for (BBoxWrapper b : list) {
				cachedAllObjects.add(b.getObject());
			}
		}
		// The cached list itself is returned, so callers see it emptied by removeAllObjects.
		return cachedAllObjects;
	}
	
	// this gets the list of all objects that are currently being drawn
	public List<OcclusionCullingObject> visibleObjects() {
		List<OcclusionCullingObject> list = new ArrayList<OcclusionCullingObject>();
		if (currentlyVisibleObjects != null) {
			// Iterates over a copy of the synchronized list.
			for (BBoxWrapper b : new ArrayList<BBoxWrapper>(currentlyVisibleObjects)) {
				list.add(b.getObject());
			}
		}
		return list;
	}
	
	public List<OcclusionCullingObject> objectsInRect(Rect rect) {
		List<OcclusionCullingObject> list = new ArrayList<OcclusionCullingObject>();
		if (rect != null) {
			List<BBoxWrapper> items = allObjects.search(rect);
			for (BBoxWrapper b : items) {
				list.add(b.getObject());
			}
		}
		return list;
	}
	
	// Total number of objects being managed.
	public int size() {
		return allObjects.all().size();
	}
	
	
	/**
	 * Filter the objects to only those that are in the visible region, notifies the delegate of the changes to the sets of visible objects
	 */
	public void setVisibleRect(Rect rect) {
		// Null becomes a zero-size rect at the origin, so objects outside it are hidden.
		if (rect == null) { rect = Rect.create(0.0,0.0,0.0,0.0); }
		
		// While paused only the rect is kept; no comparison runs and the delegate hears nothing
		// until resume.
		if (paused) {
			this.currentVisibleRect = rect;
			return;
		}
		
		
		List<BBoxWrapper> showObjects = allObjects.search(rect);
		List<BBoxWrapper> hideObjects;
		if (this.currentlyVisibleObjects != null) {
			// Example: visible {A,B} and search {B,C} give hide {A}, show {C}, and a new visible
			// set {B,C}.
			hideObjects = Collections.synchronizedList(new ArrayList<BBoxWrapper>(currentlyVisibleObjects));
			hideObjects.removeAll(showObjects);
			currentlyVisibleObjects.removeAll(hideObjects); // remove hidden objs
			showObjects.removeAll(currentlyVisibleObjects); // remove previously not-hidden
			currentlyVisibleObjects.addAll(showObjects);
		} else {
			hideObjects = null;
			// On the first call everything found is shown and nothing is hidden.
			currentlyVisibleObjects = Collections.synchronizedList(showObjects);
		}
		this.currentVisibleRect = rect;
		
		List<OcclusionCullingObject> hide;
		// Hides are always sent before shows.
		if (hideObjects != null && hideObjects.size() > 0) {
			hide = extractObjects(hideObjects);
			if (!hide.isEmpty()) {
				delegate.hideObjects(hide);
			}
		}
		
		List<OcclusionCullingObject> show;
		if (showObjects != null && showObjects.size() > 0) {
			show = extractObjects(showObjects);
			if (!show.isEmpty()) {
				delegate.showObjects(show);
			}
		}
	}
	
	
	private List<OcclusionCullingObject> extractObjects(List<BBoxWrapper> list) {
		List<OcclusionCullingObject> objs = new ArrayList<OcclusionCullingObject>();
		if (list != null) {
			for (BBoxWrapper b : list) {
				objs.add(b.getObject());
			}
		}
		return objs;
	}
	
	
	/**
	 * Wraps a given object to make it work with the RTree.
	 */
	private static class BBoxWrapper implements BBox {

		private final OcclusionCullingObject object;
		public BBoxWrapper(OcclusionCullingObject object) {
			this.object = object;
		}
		
		public OcclusionCullingObject getObject() { return object; }
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((object == null) ? 0 : object.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			BBoxWrapper o = (BBoxWrapper) obj;
			if (object == null) {
				if (o.object != null) {
					return false;
				}
			} else if (!object.equals(o.object)) {
				return false;
			}
			return true;
		}
		
		/**
		 * Bounds are read from the object's unscaled rect on every call, with top and left as the
		 * minimum values; the setters below do nothing, so the tree cannot change an object's box.
		 */
		@Override
		public double minX() {
			return object.getUnscaledBounds().getLeft();
		}
		@Override
		public double minY() {
			return object.getUnscaledBounds().getTop();
		}
		@Override
		public double maxX() {
			return object.getUnscaledBounds().getRight();
		}
		@Override
		public double maxY() {
			return object.getUnscaledBounds().getBottom();
		}
		@Override
		public void setMinX(double val) { }
		@Override
		public void setMinY(double val) { }
		@Override
		public void setMaxX(double val) { }
		@Override
		public void setMaxY(double val) { }
	};





	/**
	 * Interface to implement that is managed by the manager. Not a model item.
	 */
	public interface OcclusionCullingObject {
		/** Get the object's bounds if there is a zoom of 1. */
		Rect getUnscaledBounds();
	}

	/**
	 * Interface to implement to receive callbacks about the objects moving in/out of the visible set.
	 */
	public interface OcclusionCullingDelegate {
		void showObjects(List<OcclusionCullingObject> objects);
		void hideObjects(List<OcclusionCullingObject> objects);
	}
}
