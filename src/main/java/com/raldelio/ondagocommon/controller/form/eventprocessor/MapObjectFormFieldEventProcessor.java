/*
 * Adapts the form event processor to map objects. The constructor unwraps the MapObject behind the
 * form model; log entries get bundle, map and map object ids, and field values are saved against
 * that map object's id. A CHANGE_VALUE on style.embeddedIconId also rewrites the embedded icon id
 * of every style of the map object and reloads its bitmap, offset and size. mapObject and
 * formModelObject are fixed at construction, so setFormObjectModel changes only the model the base
 * class edits.
 */
package com.raldelio.ondagocommon.controller.form.eventprocessor;

import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.model.LogEntry;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.form.FormFieldEventAction;
import com.raldelio.ondagocommon.model.form.FormFieldValue;
import com.raldelio.ondagocommon.platform.PlatformObjectComparator;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.FormService;
import com.raldelio.ondagocommon.service.LogService;
import com.raldelio.ondagocommon.ui.controller.detail.FromOMBFormHandlerMapElementWrapper;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.Collection;

public class MapObjectFormFieldEventProcessor extends BaseFormFieldEventProcessor {
    private final String publisherId;
    private final String bundleId, mapId;
    private final GenericBitmapFactory bitmapFactory;
    private final MapObject mapObject;
    private final FormModelObject formModelObject;

    public MapObjectFormFieldEventProcessor(final FormService formService, final LogService logService, final GenericBitmapFactory bitmapFactory, final PlatformObjectComparator objectComparator, final String publisherId, final String bundleId, final String mapId, final FormModelObject formModelObject) {
        super(formService, logService, objectComparator, publisherId, formModelObject);
        this.bitmapFactory = bitmapFactory;
        this.publisherId = publisherId;
        this.bundleId = bundleId;
        this.mapId = mapId;
        this.formModelObject = formModelObject;

        // Map object namely.
        MapObject mapObject = null;
        // Any other model type leaves mapObject null, which turns off style updates and sends a
        // null map object id when saving.
        if (formModelObject instanceof MapObjectMapElement) {
            mapObject = ((MapObjectMapElement) formModelObject).getMapObject();
        } else if (formModelObject instanceof FromOMBFormHandlerMapElementWrapper) {
            mapObject = ((FromOMBFormHandlerMapElementWrapper) formModelObject).getMapObject();
        } else if (formModelObject instanceof MapObject) {
            mapObject = (MapObject) formModelObject;
        }

        this.mapObject = mapObject;
    }

    @Override
    public void handleEvent(final FormFieldEventAction action, final Object defaultValue) {
        // The base class runs first, so the model already holds the new value. The icon update
        // uses the raw action value, not the processValue result.
        super.handleEvent(action, defaultValue);
        if (this.formModelObject != null) {
            if (FormFieldEventAction.Action.CHANGE_VALUE.equals(action.getAction()) && "style.embeddedIconId".equals(action.getFieldId())) {
                if (action.getValue() != null) {
                    setMapObjectStyleEmbeddedIconId((String) action.getValue());
                } else {
                    if (action.getValuesMap() != null) {
                        // Determine which icon to use.
                        final Object iconId = action.getValuesMap().get(defaultValue);
                        if (iconId != null) {
                            setMapObjectStyleEmbeddedIconId((String) iconId);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void saveFormFieldValue(final FormService formService, final FormFieldValue formFieldValue, final BaseOndagoAPIService.WriteCallback callback) {
        // The single value is wrapped in a one-element list for the batch save call.
        formService.saveMapObjectFormFieldValues(this.publisherId, this.mapObject != null ? this.mapObject.getId() : null, ArrayUtils.newList(formFieldValue), callback);
    }

    @Override
    protected void addToLogEntry(final LogEntry logEntry) {
        logEntry.setBundleId(this.bundleId);
        logEntry.setMapId(this.mapId);
        if (this.mapObject != null) {
            logEntry.setMapObjectId(this.mapObject.getId());
        }
    }

    /**
     * When the map object has no style, a single default MapStyle is created and stored on it, so
     * there is always at least one style to update. Returns null only when there is no map object.
     */
    private Collection<MapStyle> getMapObjectStyles() {
        if (this.mapObject != null) {
            MultiValue mvStyle = this.mapObject.getStyle();
            if (mvStyle == null) {
                mvStyle = new MultiValue(new MapStyle());
                this.mapObject.setStyle(mvStyle);
            }

            return (Collection<MapStyle>) mvStyle.values();
        }

        return null;
    }

    private void setMapObjectStyleEmbeddedIconId(final String embeddedIconId) {
        final Collection<MapStyle> styles = getMapObjectStyles();
        if (styles != null) {
            for (final MapStyle mapStyle : styles) {
                // Each style's own current id feeds the template, so one template can give
                // different ids on different styles.
                mapStyle.setEmbeddedIconId(processComputedStringValue(mapStyle.getEmbeddedIconId(), embeddedIconId));

                final GenericBitmap bitmapImage = this.bitmapFactory.createMapObjectMapIconFromId(mapStyle.getEmbeddedIconId());
                // If no bitmap exists for the id, the style keeps its new id but its old image,
                // offset and size.
                if (bitmapImage != null) {
                    mapStyle.setImageBitmap(bitmapImage);
                    mapStyle.setOriginOffset(bitmapImage.getOriginOffset());
                    mapStyle.setSize(bitmapImage.getSize());
                }
            }
        }
    }

    /**
     * ${currentValue} in the template becomes the style's current id, or empty if that is null.
     * Each $-{key} marker is then cut out, along with every other occurrence of key. For current
     * id pin_red and template ${currentValue}$-{_red}_blue, the template becomes
     * pin_red$-{_red}_blue; cutting the marker gives pin_red_blue, and removing _red leaves
     * pin_blue.
     */
    private String processComputedStringValue(String value, String newEmbeddedIconId) {
        if (newEmbeddedIconId != null) {
            // Replace the current value
            String replaceValue = value;
            if (replaceValue == null) {
                replaceValue = "";
            }
            newEmbeddedIconId = newEmbeddedIconId.replaceAll("\\$\\{currentValue\\}", replaceValue);

            // Computer the new embedded icon id.
            value = newEmbeddedIconId;
        }

        // Eliminate all references found.
        while(value.indexOf("$-{") >= 0) {
            final int openagbr = value.indexOf("$-{");
            final int closebr = value.indexOf("}", openagbr);
            final String replaceKey = value.substring(openagbr + 3, closebr);

            value = value.substring(0, openagbr) + value.substring(closebr + 1);

            // Replace all.
            value = value.replace(replaceKey, "");
        }

        return value;
    }
}
