/*
 * Base view for map widgets that holds a MapObject, an optional parent widget and the style to
 * draw with. Styles are looked up by the content display language taken from the engine's settings
 * manager. The priority is the selected style, then the visited style, then the status style (only
 * while status display is on), then the base style. getActionableMapWidget walks up the parent
 * chain to find the nearest widget whose object is actionable.
 */
package com.zaltavik.ondago.ui.map;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.raldelio.ondagocommon.application.map.MapWidget;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.zaltavik.ondago.engine.OndagoEngine;

public abstract class BaseMapWidgetView extends View implements MapWidget {

    private MapWidget parentMapWidget;
    private MapObject mapObject;
    private MapStyle styleToUse;
    private boolean mapObjectStatusVisible = true;
    /**
     * Field initialisers run after the View constructor, so getContext() already returns the
     * context passed in.
     */
    private final OndagoEngine ondagoEngine = OndagoEngine.newInstance(this.getContext());

    public BaseMapWidgetView(Context context) {
        super(context);
    }

    protected OndagoEngine getOndagoEngine() {
        return ondagoEngine;
    }

    public void setMapObjectStatusVisible(boolean mapObjectStatusVisible) {
        this.mapObjectStatusVisible = mapObjectStatusVisible;
        // postInvalidate lets this be called off the UI thread; the style itself is recomputed on
        // the next getStyleToUse call.
        this.postInvalidate();
    }

    @Override
    public MapObject getMapObject() {
        return this.mapObject;
    }

    @Override
    public void setMapObject(MapObject mapObject) {
        this.mapObject = mapObject;

        String contentDisplayLanguage = getOndagoEngine().settingsManager().getContentDisplayLanguage();
        // The mapObject must be non-null here. When it has no base style, styleToUse keeps its
        // previous value, and selection is not considered at this point.
        if(mapObject.getStyle() != null) {
            if(mapObject.isVisited() && mapObject.getVisitedStyle() != null)
                styleToUse = mapObject.getVisitedStyle().get(contentDisplayLanguage);
            else if(mapObjectStatusVisible && mapObject.getStatusStyle() != null)
                styleToUse = mapObject.getStatusStyle().get(contentDisplayLanguage);
            else
                styleToUse = mapObject.getStyle().get(contentDisplayLanguage);
        }
    }

    @Override
    public MapWidget getParentMapWidget() {
        return parentMapWidget;
    }

    @Override
    public void setParentMapWidget(MapWidget parentWidget) {
        this.parentMapWidget = parentWidget;
    }

    @Override
    public MapWidget getActionableMapWidget() {
        MapWidget result = null;

        // The result is this widget, the first actionable ancestor, or null when none exists; each
        // ancestor must have a non-null map object.
        if(getMapObject().isActionable()) {
            return this;
        } else {
            MapWidget parentWidget = getParentMapWidget();

            while(parentWidget != null && result == null) {
                if(parentWidget.getMapObject().isActionable()) {
                    result = parentWidget;
                } else {
                    parentWidget = parentWidget.getParentMapWidget();
                }
            }
        }

        return result;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        String contentDisplayLanguage = getOndagoEngine().settingsManager().getContentDisplayLanguage();
        // Unlike getStyleToUse, the last branch here sets styleToUse to null when the object has
        // no base style.
        if(selected && mapObject.getSelectedStyle() != null)
            styleToUse = mapObject.getSelectedStyle().get(contentDisplayLanguage);
        else if(mapObject.isVisited() && mapObject.getVisitedStyle() != null)
            styleToUse = mapObject.getVisitedStyle().get(contentDisplayLanguage);
        else if(mapObjectStatusVisible && mapObject.getStatusStyle() != null)
            styleToUse = mapObject.getStatusStyle().get(contentDisplayLanguage);
        else
            styleToUse = (mapObject.getStyle() != null)? mapObject.getStyle().get(contentDisplayLanguage) : null;
    }

    public MapStyle getStyleToUse() {
        if(styleToUse == null) {
            // The object id is logged when no style has been resolved yet, before it is recomputed
            // below.
            Log.d("MapPointView", "object id: " + getMapObject().getId());
        }

        String contentDisplayLanguage = getOndagoEngine().settingsManager().getContentDisplayLanguage();

        // The style is re-resolved on every call with the same priority as setSelected; if no
        // branch matches, the previously stored style is returned.
        if(isSelected() && mapObject.getSelectedStyle() != null) {
            styleToUse = mapObject.getSelectedStyle().get(contentDisplayLanguage);
        } else if(mapObject.isVisited() && mapObject.getVisitedStyle() != null) {
            styleToUse = mapObject.getVisitedStyle().get(contentDisplayLanguage);
        } else if(mapObjectStatusVisible && mapObject.getStatusStyle() != null) {
            styleToUse = mapObject.getStatusStyle().get(contentDisplayLanguage);
        } else if(mapObject.getStyle() != null) {
            styleToUse = mapObject.getStyle().get(contentDisplayLanguage);
        }

        return styleToUse;
    }
}
