/*
 * Builds the detail-view specification for a map object that comes from an Evouala datasource: its
 * display name, its summary, default property values and the form handler used for editing. Name
 * and summary first convert the element's data to GeoJSON, using the datasource id plus "_" as a
 * prefix. When the form defines a title or description template, its tokens are then resolved for
 * each language against the feature attributes. The form handler depends on whether the element
 * already carries a map object with properties. Every collaborator and configuration value is
 * captured in the constructor, and each method reads them without changing them.
 */
package com.raldelio.ondagocommon.application.map.detail;

import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.controller.form.VSLRowFactory;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.GeoJSONService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.controller.detail.FormHandler;
import com.raldelio.ondagocommon.ui.controller.detail.FormHandlerFactory;
import com.raldelio.ondagocommon.ui.generic.JSONMapTokenDataObject;
import com.raldelio.ondagocommon.ui.generic.VSLFormTokenDataObject;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;

public class EvoualaFeatureDetailSpec extends MapObjectDetailSpec {

    private final VSLRowFactory vslRowFactory;
    private final ResourceManager resourceManager;
    private final SettingsManager settingsManager;
    private final TokenResolver tokenResolver;
    private final GeoJSONService geoJSONService;
    private final FormHandlerFactory formHandlerFactory;
    private final Form form;
    private final String evoualaServerName, evoualaAPIRoute;
    /**
     * Kept as an Integer so it may be null; string concatenation with "_" turns datasource 7 into
     * the prefix "7_" and a null id into "null_".
     */
    private final Integer evoualaDatasourceId;
    /**
     * Stored with the wider MapElement type, although the constructor only accepts a
     * MapObjectMapElement, so the instanceof check in getFormHandler fails only when the element
     * is null.
     */
    private final MapElement mapElement;
    /**
     * Used only by the fallback handler that getFormHandler builds when no existing map object
     * with properties is available.
     */
    private final String foreignListFieldId, foreignListForeignFieldValue;
    
    public EvoualaFeatureDetailSpec(MapObjectMapElement mapElement, ResourceManager resourceManager,
                                       ApplicationConfiguration applicationConfiguration, 
                                       GenericBitmapFactory bitmapFactory, 
                                       SettingsManager settingsManager,
                                       FileManager fileManager, 
                                       GeoJSONService geoJSONService, FirebaseManager firebaseManager, 
                                       VSLRowFactory vslRowFactory,
                                       AuthenticationManager authenticationManager, 
                                       TokenResolver tokenResolver, 
                                       FormHandlerFactory formHandlerFactory, 
                                       Form form,
                                       Integer evoualaDatasourceId, String evoualaServerName,
                                       String evoualaAPIRoute,
                                       String foreignListFieldId, String foreignListForeignFieldValue) {
        // The superclass receives the datasource id as a string, or null when no id is given,
        // along with the server name; the remaining null and false arguments are passed through
        // unchanged.
        super(mapElement, null, null, null, evoualaDatasourceId != null ? evoualaDatasourceId.toString() : null, evoualaServerName,
            resourceManager, applicationConfiguration, bitmapFactory,
            settingsManager, fileManager, firebaseManager, authenticationManager, formHandlerFactory, false, 
            tokenResolver);
        this.settingsManager = settingsManager;
        this.geoJSONService = geoJSONService;
        this.tokenResolver = tokenResolver;
        this.vslRowFactory = vslRowFactory;
        this.resourceManager = resourceManager;
        this.formHandlerFactory = formHandlerFactory;
        this.evoualaServerName = evoualaServerName;
        this.evoualaDatasourceId = evoualaDatasourceId;
        this.evoualaAPIRoute = evoualaAPIRoute;
        this.form = form;
        this.mapElement = mapElement;
        this.foreignListFieldId = foreignListFieldId;
        this.foreignListForeignFieldValue = foreignListForeignFieldValue;
    }
    
    @SuppressWarnings("WeakerAccess")
    @Override
    public MultiValue<String> getName() {

        // Try to get the name primarily from a defined title template, otherwise from the geoJSON feature name
        // or the inherited name.

        JSONMap featureAttributes = getMapObject().getProperties();
        // Adopts the feature's "uuid" attribute as the object id only when no id is set yet, so an
        // existing id is never overwritten.
        if (featureAttributes != null) {
            if (featureAttributes.hasValue("uuid")
                && getMapObject().getId() == null) {
                    getMapObject().setId(featureAttributes.getString("uuid"));
            }
        }

        // The GeoJSON is rebuilt on every call from the current data, so the name follows later
        // edits to that data.
        JSONMap geoJSON = geoJSONService.convertToGeoJSON(getData(), null, settingsManager.getContentDisplayLanguage(), evoualaDatasourceId + "_");

        String geoJSONFeatureName = geoJSONService.getFeatureName(geoJSON, null, settingsManager.getContentDisplayLanguage());

        MultiValue<String> value = null;

        // With no GeoJSON name, an id starting with "temp_id_" marks an object that has not been
        // saved and gets the new-point label; any other id falls back to the inherited name.
        if (geoJSONFeatureName == null) {
            value = getMapObject().getId() != null && getMapObject().getId().startsWith("temp_id_") ?
                    DetailResources.NEW_POINT.toMultiValue() :
                    super.getName();
        } else {
            // A feature name that starts with "temp_id_" is the temporary id rather than a real
            // name, so the unnamed-point label is shown instead.
            value = geoJSONFeatureName.startsWith("temp_id_") ?
                    DetailResources.UNNAMED_POINT.toMultiValue() :
                    new MultiValue<>(geoJSONFeatureName);
        }

        // A null form or a form without a title template leaves the name computed above as the
        // result.
        MultiValue<String> titleTemplate = form != null ? form.getEvoualaTitleTemplate() : null;
        if (titleTemplate != null) {
            @SuppressWarnings("ConstantConditions") VSLFormTokenDataObject tokenDataObject;
            // Tokens resolve against the map object's own attributes when present, otherwise
            // against the whole converted GeoJSON map.
            if (featureAttributes != null) {
                tokenDataObject = new VSLFormTokenDataObject(vslRowFactory, settingsManager, resourceManager, form,
                        new JSONMapTokenDataObject(featureAttributes));
            } else {
                tokenDataObject = new VSLFormTokenDataObject(vslRowFactory, settingsManager, resourceManager, form,
                        new JSONMapTokenDataObject(geoJSON));
            }

            MultiValue<String> evoualaTitle = new MultiValue<>();
            // Only languages present in the template appear in the result. For example, with
            // template keys en and fr, where fr resolves to blank text, fr takes value.get("fr"),
            // and a language only in value is dropped.
            for (String language : titleTemplate.keySet()) {
                String resolvedTitleValue = tokenResolver.resolveTextTokens(tokenDataObject, titleTemplate.get(language));
                if (resolvedTitleValue == null || resolvedTitleValue.trim().isEmpty()) {
                    if (value != null) {
                        evoualaTitle.set(language, value.get(language));
                    }
                } else {
                    evoualaTitle.set(language, resolvedTitleValue);
                }
            }

            return evoualaTitle;
        }
        return value;
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public MultiValue<String> getSummary() {

        // Uses the same conversion and prefix as getName, so both methods read the same GeoJSON
        // shape.
        JSONMap geoJSON = geoJSONService.convertToGeoJSON(getData(), null, settingsManager.getContentDisplayLanguage(), evoualaDatasourceId + "_");

        String geoJSONFeatureSummary = geoJSONService.getFeatureSummary(geoJSON, null, settingsManager.getContentDisplayLanguage());

        MultiValue<String> value = null;

        // The summary has no temp-id handling; a missing GeoJSON summary simply defers to the
        // inherited summary.
        if (geoJSONFeatureSummary == null) {
            value = super.getSummary();
        } else {
            value = new MultiValue<>(geoJSONFeatureSummary);
        }

        MultiValue<String> descriptionTemplate = form != null ? form.getEvoualaDescriptionTemplate() : null;
        if (descriptionTemplate != null) {
            // Unlike getName, the token source here is the GeoJSON "properties" map, not the map
            // object's properties, and geoJSON is dereferenced without a null check.
            JSONMap featureAttributes = geoJSON.getMap("properties");
            @SuppressWarnings("ConstantConditions") VSLFormTokenDataObject tokenDataObject;
            if (featureAttributes != null) {
                tokenDataObject = new VSLFormTokenDataObject(vslRowFactory, settingsManager, resourceManager, form,
                        new JSONMapTokenDataObject(featureAttributes));
            } else {
                tokenDataObject = new VSLFormTokenDataObject(vslRowFactory, settingsManager, resourceManager, form,
                        new JSONMapTokenDataObject(geoJSON));
            }

            MultiValue<String> evoualaDescription = new MultiValue<>();
            // Blank resolved descriptions are left out instead of falling back to the computed
            // summary, so the template can yield an empty MultiValue that replaces that summary
            // entirely.
            for (String language : descriptionTemplate.keySet()) {
                String resolvedDescriptionValue = tokenResolver.resolveTextTokens(tokenDataObject, descriptionTemplate.get(language));
                if (resolvedDescriptionValue != null && !resolvedDescriptionValue.trim().isEmpty()) {
                    evoualaDescription.set(language, resolvedDescriptionValue);
                }
            }

            value = evoualaDescription;
        }

        return value;
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public JSONMap getDefaultProperties() {
        JSONMap defaultProperties = new SimpleJSONMap();

        // Requires a non-null form, unlike getName and getSummary, which tolerate its absence.
        for (FormField field : form.getFields()) {
            Object fieldDefaultValue = field.getDefaultValue();
            // Fields without a default value add no key, so callers see only the properties that
            // have defaults.
            if (fieldDefaultValue != null) {
                defaultProperties.put(field.getId(), fieldDefaultValue);
            }
        }

        return defaultProperties;
    }

    @Override
    public <T extends FormModelObject> FormHandler<T> getFormHandler() {

        FormHandler handler = null;

        // An element whose map object already has properties is an existing feature, so it gets a
        // handler that saves Ondago data to Evouala using the content language and the id prefix.
        if (mapElement instanceof MapObjectMapElement) {
            MapObject mapObject = ((MapObjectMapElement) mapElement).getMapObject();

            if (mapObject != null && mapObject.getProperties() != null) {
                handler = formHandlerFactory.createOndagoSaveToEvoualaFormDataHandler(
                        (MapObjectMapElement) mapElement, evoualaServerName, evoualaDatasourceId, form,
                        null, settingsManager.getContentDisplayLanguage(),
                        evoualaDatasourceId + "_");
            }
        }

        // Otherwise the handler talks to the Evouala API route directly and carries the
        // foreign-list field id and value.
        if (handler == null) {
            handler = formHandlerFactory.createEvoualaFormDataHandler(evoualaServerName, evoualaDatasourceId, evoualaAPIRoute, form, foreignListFieldId, foreignListForeignFieldValue);
        }

        // The raw handler is cast to whatever FormModelObject type the caller requests; the
        // generic type is not checked here.
        return UnsafeCastUtils.cast(handler);
    }
}
