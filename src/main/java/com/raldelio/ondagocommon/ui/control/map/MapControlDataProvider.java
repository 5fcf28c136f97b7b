package com.raldelio.ondagocommon.ui.control.map;

import com.raldelio.ondagocommon.application.map.MapWidget;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Rect;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches map widgets and computes subsets of them that are inside a given frame and/or zoom level.
 *
 * Notifies of the sets of widgets in two ways:
 * 1) It notifies when a particular widget (or set of widgets) become visible/invisible, or come into/out of the frame. In this notification it adds the widget to one set and removes it from one or two others.
 * 2) It provides a method to retrieve the entire set of widgets that are either a) in the frame, and/or b) visible.
 */
@Deprecated
public class MapControlDataProvider {
	
	private final MapControlDataProviderDelegate delegate;
	private final AsyncManager asyncManager;
	
	private List<MapWidget> allWidgets, inFrameWidgets, visibleWidgets, notVisibleWidgets;
	private Rect lastProcessedMapFrame; 
	private float lastProcessedZoomScale;
	
	
	
	public MapControlDataProvider(MapControlDataProviderDelegate delegate, AsyncManager asyncManager) {
		this.delegate = delegate;
		this.asyncManager = asyncManager;
		this.allWidgets = new ArrayList<MapWidget>();
		this.inFrameWidgets = new ArrayList<MapWidget>();
		this.visibleWidgets = new ArrayList<MapWidget>();
		this.notVisibleWidgets = new ArrayList<MapWidget>();
	}
	
	
	
	
	///////////////////////////////////////////////////
	///////////////// Widget changes //////////////////
	///////////////////////////////////////////////////
	public void addMapWidget(MapWidget w) {
		// Adding reprocesses against the last frame and zoom; before any frame is set that frame
		// is null, so nothing counts as in frame yet.
		allWidgets.add(w);
		invalidate();
	}
	public void removeMapWidget(MapWidget w) {
		allWidgets.remove(w);
		inFrameWidgets.remove(w);
		visibleWidgets.remove(w);
		notVisibleWidgets.remove(w);
		// Removal reports the widget to the delegate as leaving the frame straight away instead of
		// reprocessing.
		callDelegate(null, ArrayUtils.newList(new MapWidget[]{w}), null, null);
	}
	

	
	
	///////////////////////////////////////////////////
	//////////// Map view frame changes ///////////////
	///////////////////////////////////////////////////
	/** Called when map view is resized. Returns true if delegate will be called when processing is complete, false otherwise.
	 * 
	 * @param frame	The size in screen coordinates. Note that this needs to be scaled by the zoom
	 */
	public boolean setScreenVisibleFrame(final Rect frame, final float zoomScale) {
		// A null frame or a negative zoom is ignored and returns false; a zoom of 0 passes here,
		// but isVisible then treats every widget as not visible.
		if (frame == null || zoomScale < 0.0f) { return false; }
		// The margin of 100 is added after scaling, so it does not change with the zoom.
		final Rect mapFrame = frame.scale(zoomScale).expand(100); // expand the frame a bit so that the actual widget coords are in
		
		// if the rect and the zoom scale are the same as what were just processed,
		// then we never need to respond to it no matter how many times it is fed in
		if (lastProcessedMapFrame == null || !lastProcessedMapFrame.contains(mapFrame) || zoomScale != lastProcessedZoomScale) {
			// The sets are updated later by the async manager, so true means processing is queued,
			// not done.
			asyncManager.executeOnce(new AsyncManagerTask() {
				@Override
				protected void doExecute() {
					process(mapFrame, zoomScale);
				}
			});
			return true;
		}
		return false;
	}
	
	
	
	
	
	
	//////////////////////////////////////////////////
	///////////////// Widget subsets /////////////////
	//////////////////////////////////////////////////
	public List<MapWidget> getInFrameWidgets() {
		// Getters return copies so callers cannot change the internal lists, and they always
		// return a list, never null.
		return inFrameWidgets != null ? new ArrayList<MapWidget>(inFrameWidgets) : new ArrayList<MapWidget>();
	}
	public List<MapWidget> getVisibleWidgets() {
		return visibleWidgets != null ? new ArrayList<MapWidget>(visibleWidgets) : new ArrayList<MapWidget>();
	}
	public List<MapWidget> getNotVisibleWidgets() {
		return notVisibleWidgets != null ? new ArrayList<MapWidget>(notVisibleWidgets) : new ArrayList<MapWidget>();
	}
	public List<MapWidget> getAllWidgets() {
		return new ArrayList<MapWidget>(allWidgets);
	}
	
	
	
	
	///////////////////////////////////////////////////
	////////////////////// Logic //////////////////////
	///////////////////////////////////////////////////
	
	/** Processes all of the widgets to find which ones have changes, and passes those into the delegate. */
	private void invalidate() {
		asyncManager.executeOnce(new AsyncManagerTask() {
			@Override
			protected void doExecute() {
				process(lastProcessedMapFrame, lastProcessedZoomScale);
			}
		});
	}
	
	private void process(Rect mapFrame, float zoomScale) {
		/**
		 * 1. Find the items that are in frame, and out of frame
		 * 2. For the items that are in and out of frame, generate the two lists of items. Then figure out how they change visibility.
		 * 3. Call the delegate with new sets so it can change the status of the in/out-of frame widgets, and trigger the overlay redraw.
		 */
		
		// find all previously in frame map widgets that are no longer in frame
		List<MapWidget> removeWidgets = new ArrayList<MapWidget>();
		// Previously in-frame widgets are checked against the new frame; with a null frame all of
		// them leave.
		for (MapWidget w : inFrameWidgets) {
			if (!isInFrame(w, mapFrame)) {
				removeWidgets.add(w);
			}
		}
		
		// find all of the in frame map widgets
		List<MapWidget> currentFrameWidgets = getInFrameWidgets(mapFrame);
		List<MapWidget> becomingInvisibleWidgets = new ArrayList<MapWidget>();
		List<MapWidget> becomingVisibleWidgets = new ArrayList<MapWidget>();
		List<MapWidget> unchangingVisibleWidgets = new ArrayList<MapWidget>();
		
		// finds differences between previously visible and now not-visible widgets
		if (currentFrameWidgets.size() > 0) {
			for (MapWidget w : currentFrameWidgets) {
				if (isVisible(w, zoomScale)) {					
					// A visible widget not yet in the in-frame set is a new arrival; one already
					// there is reported as staying visible.
					if (!inFrameWidgets.contains(w)) {
						becomingVisibleWidgets.add(w);
					} else {
						unchangingVisibleWidgets.add(w);
					}
				} else {
					// An in-frame widget hidden by zoom joins the in-frame set at once, so a later
					// zoom that shows it reports it as becoming visible, not as newly in frame.
					if (!inFrameWidgets.contains(w)) {
						inFrameWidgets.add(w);
					}
					if (visibleWidgets.contains(w)) {
						becomingInvisibleWidgets.add(w);
					}
				}
			}
		}
		
		// notify the delegate
		callDelegate(becomingVisibleWidgets, removeWidgets, unchangingVisibleWidgets, becomingInvisibleWidgets);
		
		// update the internal states
		if (removeWidgets.size() > 0) {
			for (MapWidget w : removeWidgets) {
				inFrameWidgets.remove(w);
			}
		}
		if (unchangingVisibleWidgets.size() > 0) {
			for (MapWidget w : unchangingVisibleWidgets) {
				if (!visibleWidgets.contains(w)) {
					visibleWidgets.add(w);
				}
				notVisibleWidgets.remove(w);
			}
		}
		if (becomingInvisibleWidgets.size() > 0) {
			for (MapWidget w : becomingInvisibleWidgets) {
				notVisibleWidgets.add(w);
				visibleWidgets.remove(w);
			}
		}
		if (becomingVisibleWidgets.size() > 0) {
			for (MapWidget w : becomingVisibleWidgets) {
				inFrameWidgets.add(w);
				if (!visibleWidgets.contains(w)) {
					visibleWidgets.add(w);
				}
				notVisibleWidgets.remove(w);
			}
		}
		
		// Stored last so that the next setScreenVisibleFrame compares against the frame and zoom
		// that were actually processed.
		this.lastProcessedMapFrame = mapFrame;
		this.lastProcessedZoomScale = zoomScale;
	}
	
	
	
	private boolean isInFrame(MapWidget mapWidget, Rect mapFrame) {
		if (mapWidget == null || mapFrame == null) { return false; }
		MapObject mapObject = mapWidget.getMapObject();
		if (mapObject == null) { return false; }
		
		Point center = mapObject.getOrigin();
		Size size = mapObject.getSize();
		
		if (center == null || size == null) { return false; }
		Rect widgetFrame = Rect.create(center, size);
		return widgetFrame.intersects(mapFrame);
	}
	
	
	/**
	 * Zero or negative zoom is never visible.
	 */
	private boolean isVisible(MapWidget w, float zoomScale) {
		if (w == null || zoomScale <= 0.0f) { return false; }
		MapObject mapObject = w.getMapObject();
		if (mapObject == null) { return false; }
		
		// A min or max zoom of 0 means no limit on that side. Example: with min 0.5 and max 2,
		// zoom 1 is visible and zoom 3 is not; with both 0, any positive zoom is visible.
		boolean minZoomOK = !(mapObject.getMinZoom() != 0 && zoomScale < mapObject.getMinZoom());
		boolean maxZoomOK = !(mapObject.getMaxZoom() != 0 && zoomScale > mapObject.getMaxZoom());
		return (minZoomOK && maxZoomOK);
	}
	
	
	private List<MapWidget> getInFrameWidgets(Rect mapFrame) {
		List<MapWidget> inListMapWidgets = new ArrayList<MapWidget>();
		for (MapWidget widget : allWidgets) {
			if (isInFrame(widget, mapFrame)) {
				inListMapWidgets.add(widget);
			}
		}
		return inListMapWidgets;
	}
	
	
	
	/**
	 * With no delegate nothing is posted, and null or empty lists are never passed on.
	 * Staying-visible widgets go to handleMapWidgetsBecomingVisible, and newly visible ones go to
	 * handleMapWidgetsInFrame.
	 */
	private void callDelegate(final List<MapWidget> becomingVisible, final List<MapWidget> exitingFrame, final List<MapWidget> stayingVisible, final List<MapWidget> becomingInvisible) {
		if (delegate != null) {
			asyncManager.executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (becomingVisible != null && becomingVisible.size() > 0) {
						delegate.handleMapWidgetsInFrame(becomingVisible);
					}
					if (exitingFrame != null && exitingFrame.size() > 0) {
						delegate.handleMapWidgetsOutOfFrame(exitingFrame);
					}
					if (stayingVisible != null && stayingVisible.size() > 0) {
						delegate.handleMapWidgetsBecomingVisible(stayingVisible);
					}
					if (becomingInvisible != null && becomingInvisible.size() > 0) {
						delegate.handleMapWidgetsBecomingInvisible(becomingInvisible);
					}
				}
			});
		}
	}
	
	
	
	public interface MapControlDataProviderDelegate {
		/** When a set of widgets becomes visible for the first time. */
		void handleMapWidgetsInFrame(List<MapWidget> widgets);
		/** When a set of widgets leaves the in-frame set. */
		void handleMapWidgetsOutOfFrame(List<MapWidget> widgets);
		
		/** When a set of widgets becomes invisible. This generally means that it was on screen and was visible, but is now only on screen but no longer visible due to zoom. */
		void handleMapWidgetsBecomingInvisible(List<MapWidget> widgets);
		
		/** When a set of widgets was on screen but became invisible, and is now visible. This is generally a widget that was already on screen, and is now visible again because of a zoom change. */
		void handleMapWidgetsBecomingVisible(List<MapWidget> widgets);
	}
}
