/*
 * Serves as the form handler for a map element backed by a MapObject. It builds either an editable
 * form or a read-only form, loads and saves the element's field values, deletes the object, and
 * adds suggestion buttons and a photo helper to the detail view. loadData wraps the handler's
 * element and its field values in a FromOMBFormHandlerMapElementWrapper. loadForm checks the POI
 * type and the user's permission, fetches the header, main and footer forms, stores them in
 * instance fields, and fills missing values on the wrapper. saveData later reads those same stored
 * forms to assign form ids to new values, so it relies on an edit form having been loaded first.
 * Ids that are null or start with "temp_id_" count as new and are replaced by a random UUID before
 * the first upload or save.
 */
package com.raldelio.ondagocommon.ui.controller.detail;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.helper.BasePhotoControllerHelper;
import com.raldelio.ondagocommon.application.helper.BaseVideoRecordControllerHelper;
import com.raldelio.ondagocommon.application.helper.MediaServicePhotoControllerHelper;
import com.raldelio.ondagocommon.application.map.detail.DetailInfo;
import com.raldelio.ondagocommon.application.map.detail.DetailResources;
import com.raldelio.ondagocommon.application.map.workflow.EditMapWorkflowController;
import com.raldelio.ondagocommon.application.mapobject.MapObjectDetailResources;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.controller.form.FormFieldEventProcessor;
import com.raldelio.ondagocommon.controller.form.FormValueTransformer;
import com.raldelio.ondagocommon.controller.form.FormValueTransformerSpec;
import com.raldelio.ondagocommon.controller.form.eventprocessor.MapObjectFormFieldEventProcessor;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.MapContext;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MultiDynamicValue;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.model.form.FormFieldPossibleValue;
import com.raldelio.ondagocommon.model.form.FormFieldValue;
import com.raldelio.ondagocommon.model.form.FormTab;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.platform.DateFormatter;
import com.raldelio.ondagocommon.platform.PlatformObjectComparator;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.resource.ImageResource;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.Permission;
import com.raldelio.ondagocommon.security.SecurityContext;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.FormService;
import com.raldelio.ondagocommon.service.LogService;
import com.raldelio.ondagocommon.service.MapObjectService;
import com.raldelio.ondagocommon.service.MediaService;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLButtonRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLForeignListRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLImageGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSelectorRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLVideoRecordGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;
import com.raldelio.ondagocommon.ui.controller.ForeignListPreClickDefaultCallback;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each instance is bound to one publisher, map bundle, map and element. Every collaborator is
 * passed in through the constructor, and nothing is looked up later.
 */
public class FromOMBFormHandler implements FormHandler<MapElement> {

    // Permission
    private final com.raldelio.ondagocommon.security.SecurityManager securityManager;

    //AlertManager
    private final AlertManager alertManager;

    //ResourceManager
    private final ResourceManager resourceManager;

    /**
     * Only used to build the photo controller helper in getPhotoControllerHelper.
     */
    private final NetworkManager networkManager;

    /**
     * Supplies the current user for ownership checks, for the photo helper's user id and for the
     * save and delete service calls.
     */
    private final AuthenticationManager authenticationManager;

    //Service
    private final MediaService mediaService;
    /**
     * Loads the publisher-specific and basic forms, loads and saves field values, and turns an
     * edit form into a read-only one.
     */
    private final FormService formService;
    /**
     * Persists or deletes the MapObject itself, separately from its field values.
     */
    private final MapObjectService mapObjectService;

    //CameraManager
    private final CameraManager cameraManager;

    //AsyncManager
    private final AsyncManager asyncManager;

    //GenericBitmapFactory
    private final GenericBitmapFactory bitmapFactory;

    //Logger
    private final LogService logService;

    //PlatformObjectComparator
    private final PlatformObjectComparator objectComparator;

    //Application Configuration
    private final ApplicationConfiguration appConfig;

    /**
     * Holds the main form fetched by the last edit branch of loadForm, and stays null until one
     * completes. adjustCreatedFormFieldValues reads it during saveData.
     */
    private Form mainForm;

    /**
     * Holds the header form from the last edit load. It can be null when a basic form load fails,
     * and isFormContainingField then simply reports no match.
     */
    private Form headerForm;

    /**
     * Holds the footer form from the last edit load, with the same lifecycle as headerForm and
     * mainForm.
     */
    private Form footerForm;

    /**
     * Sets the publisher scope used for permission contexts, service calls and the media path.
     */
    private final String publisherId;
    /**
     * Used in permission contexts, in save and delete calls and in analytics events.
     */
    private final String mapBundleId;
    /**
     * Keys the per-map visibility level of the object, and is passed to the permission context,
     * the services and the wrapper.
     */
    private final String mapId;
    /**
     * loadData always builds its wrapper around this element and fetches values by its id,
     * whatever id it is given.
     */
    private final MapElement mapElement;
    /**
     * Holds extra descriptive entries, which may be null or empty. In loadData they are prepended
     * as field values. In createReadOnlyForm they define every field and tab.
     */
    private final List<DetailInfo> detailInfos;

    /**
     * Receives the "mapObjectSaved" and "mapObjectDeleted" events once the matching service call
     * succeeds.
     */
    private final AnalyticsManager analyticsManager;

    /**
     * Sets the visibility levels offered in the selector. The display converters treat any value
     * strictly between 0 and 999999 as the team level, so a stored 2500 still shows as "your
     * team".
     */
    int visibilityLevelEveryBody = 0;
    int visibilityLevelYourTeam = 5000;
    int visibilityLevelOnlyYou = 999999;


    /**
     * Only stores references and performs no null checks. A null mapElement fails later, when
     * loadData reads its id.
     */
    public FromOMBFormHandler(
            com.raldelio.ondagocommon.security.SecurityManager securityManager,
            MediaService mediaService,
            CameraManager cameraManager,
            AlertManager alertManager,
            ResourceManager resourceManager,
            NetworkManager networkManager,
            AuthenticationManager authenticationManager,
            FormService formService,
            GenericBitmapFactory bitmapFactory,
            LogService logService,
            PlatformObjectComparator objectComparator,
            MapObjectService mapObjectService,
            ApplicationConfiguration appConfig,
            AsyncManager asyncManager,
            AnalyticsManager analyticsManager,
            String publisherId,
            String mapBundleId,
            String mapId,
            MapElement mapElement,
            List<DetailInfo> detailInfos) {
        this.securityManager = securityManager;
        this.mediaService = mediaService;
        this.cameraManager = cameraManager;
        this.alertManager = alertManager;
        this.resourceManager = resourceManager;
        this.networkManager = networkManager;
        this.authenticationManager = authenticationManager;
        this.formService = formService;
        this.bitmapFactory = bitmapFactory;
        this.logService = logService;
        this.objectComparator = objectComparator;
        this.mapObjectService = mapObjectService;
        this.appConfig = appConfig;
        this.asyncManager = asyncManager;
        this.analyticsManager = analyticsManager;

        this.publisherId = publisherId;
        this.mapBundleId = mapBundleId;
        this.mapId = mapId;
        this.mapElement = mapElement;
        this.detailInfos = detailInfos;
    }

    /**
     * Returns false for null, and true for a missing id or an id with the temporary prefix. For
     * example, "temp_id_42" is new and "a1b2" is not.
     */
    @Override
    public boolean isNewData(MapElement data) {
        if (data == null) {
            return false;
        }
        if (data.getId() == null) {
            return true;
        }
        return data.getId().startsWith("temp_id_");
    }

    /**
     * The returned promise settles inside asynchronous permission and form-load callbacks. The
     * read-only path resolves synchronously within the executor.
     */
    @Override
    public Promise<Form> loadForm(MapElement data) {
        Promise<Form> promise = new Promise<>(callback -> {
            // Both element kinds expose a MapObject. Any other element leaves it null, which leads
            // to the read-only form below.
            MapObject tempMapObject = null;
            if (data instanceof MapObjectMapElement) {
                tempMapObject = ((MapObjectMapElement) data).getMapObject();
            } else if (data instanceof FromOMBFormHandlerMapElementWrapper) {
                tempMapObject = ((FromOMBFormHandlerMapElementWrapper) data).getMapObject();
            }

            final MapObject mapObject = tempMapObject;

            //Il faut définir que le form est read-only en fonction de data.
            if(mapObject != null && mapObject.isEditable()) {

                // The user is read once, before the asynchronous permission check, and compared
                // with the creator later. A null user counts as not being the creator.
                final AuthenticatedUser user = authenticationManager.getAuthenticatedUser();

                if (mapObject.getPOIType().equals(MapObject.POIType.EMERGENCY)) {
                    // Checks the emergency-report edit permission in a context scoped to this
                    // publisher, map bundle and map. The result arrives as the boolean allowed in
                    // handleCan.
                    securityManager.can(ArrayUtils.<Permission>newList(
                            Permission.EDIT_EMERGENCY_REPORT
                    ), SecurityContext.create()
                                    .forPublisher(publisherId)
                                    .forMapBundle(mapBundleId)
                                    .forMap(mapId)
                            , new com.raldelio.ondagocommon.security.SecurityManager.CanCallback() {
                                @Override
                                public void handleCan(boolean allowed, Map<Permission, Boolean> permissionList) {

                                    // On affiche le formulaire d'edition d'entité
                                    String uiHookAppendix = MapObject.POIType.EMERGENCY.toString().toLowerCase();
                                    // Promise.all keeps list order, so the results are indexed 0
                                    // for header, 1 for main and 2 for footer. A rejection from
                                    // any single loadFormForUIHook rejects the whole load.
                                    Promise.all(ArrayUtils.newList(
                                            loadFormForUIHook(Form.UIHook.HEADER, uiHookAppendix),
                                            loadFormForUIHook(Form.UIHook.MAIN, uiHookAppendix),
                                            loadFormForUIHook(Form.UIHook.FOOTER, uiHookAppendix)
                                    )).then((forms) -> {
                                        // Storing the forms in fields lets a later saveData map
                                        // new values back to the form that owns each field.
                                        headerForm = forms.get(0);
                                        mainForm = forms.get(1);
                                        footerForm = forms.get(2);
                                        // Emergency and terrain reports use disableVisibility, so
                                        // their form has no visibility selector and their
                                        // visibility map is left untouched.
                                        Form finalForm = createEditFormEmergencyOrTerrainReport(mapObject, headerForm, mainForm, footerForm);
                                        // Defaults are filled in before the read-only conversion,
                                        // so even a read-only form shows a value for every field.
                                        prepareFormFieldValues(finalForm, data);
                                        // Editable is reset to true first and then cleared only in
                                        // the read-only case, so the flag reflects this user's
                                        // rights after every load.
                                        mapObject.setEditable(true);
                                        // The form becomes read-only only when the permission is
                                        // denied and the user is not the known creator. A creator
                                        // without the permission can still edit, while a denied
                                        // user with no user, or an object with no creator id, gets
                                        // read-only.
                                        if (!allowed && (mapObject.getCreatedByUserId() == null || user == null || !user.getUID().equals(mapObject.getCreatedByUserId()))) {
                                            // Il faut passer en mode ReadOnly
                                            finalForm = formService.buildReadOnlyForm(finalForm);
                                            mapObject.setEditable(false);
                                        }
                                        callback.resolve(finalForm);
                                    }).error((e) -> {
                                        callback.reject(e);
                                    });
                                }
                            });

                } else if (mapObject.getPOIType().equals(MapObject.POIType.TERRAIN_REPORT)) {

                    // This path mirrors the emergency one, but checks the terrain-report edit
                    // permission and uses the terrain-report hook variant.
                    securityManager.can(ArrayUtils.<Permission>newList(
                            Permission.EDIT_TERRAIN_REPORT
                    ), SecurityContext.create()
                                    .forPublisher(publisherId)
                                    .forMapBundle(mapBundleId)
                                    .forMap(mapId)
                            , new com.raldelio.ondagocommon.security.SecurityManager.CanCallback() {
                                @Override
                                public void handleCan(boolean allowed, Map<Permission, Boolean> permissionList) {

                                    // On affiche le formulaire d'edition d'entité
                                    String uiHookAppendix = MapObject.POIType.TERRAIN_REPORT.toString().toLowerCase();
                                    // The results arrive in header, main and footer order,
                                    // matching the indices read below.
                                    Promise.all(ArrayUtils.newList(
                                            loadFormForUIHook(Form.UIHook.HEADER, uiHookAppendix),
                                            loadFormForUIHook(Form.UIHook.MAIN, uiHookAppendix),
                                            loadFormForUIHook(Form.UIHook.FOOTER, uiHookAppendix)
                                    )).then((forms) -> {
                                        headerForm = forms.get(0);
                                        mainForm = forms.get(1);
                                        footerForm = forms.get(2);
                                        Form finalForm = createEditFormEmergencyOrTerrainReport(mapObject, headerForm, mainForm, footerForm);
                                        prepareFormFieldValues(finalForm, data);
                                        mapObject.setEditable(true);
                                        // The creator exception applies as in the emergency path.
                                        // A denied non-creator gets the read-only form and the
                                        // object is flagged as not editable.
                                        if (!allowed && (mapObject.getCreatedByUserId() == null || user == null || !user.getUID().equals(mapObject.getCreatedByUserId()))) {
                                            // Il faut passer en mode ReadOnly
                                            finalForm = formService.buildReadOnlyForm(finalForm);
                                            mapObject.setEditable(false);
                                        }
                                        callback.resolve(finalForm);
                                    }).error((e) -> {
                                        callback.reject(e);
                                    });
                                }
                            });

                } else if (mapObject.getPOIType().equals(MapObject.POIType.NORMAL)) {

                    // Normal POIs are governed by the general map-edit permission rather than a
                    // report permission.
                    securityManager.can(ArrayUtils.<Permission>newList(
                            Permission.EDIT_MAP
                    ), SecurityContext.create()
                                    .forPublisher(publisherId)
                                    .forMapBundle(mapBundleId)
                                    .forMap(mapId)
                            , new com.raldelio.ondagocommon.security.SecurityManager.CanCallback() {
                                @Override
                                public void handleCan(boolean allowed, Map<Permission, Boolean> permissionList) {
                                    // On affiche le formulaire d'edition d'entité
                                    String uiHookAppendix = MapObject.POIType.NORMAL.toString().toLowerCase();
                                    // Anonymous users are treated like no user here, so userId
                                    // stays null for them.
                                    String userId = null;
                                    AuthenticatedUser user = authenticationManager.getAuthenticatedUser();
                                    if (null != user && !user.isAnonymous()) {
                                        userId = user.getUID();
                                    }

                                    // Without the permission, an anonymous user or the object's
                                    // creator gets the private-use form, which stays editable. For
                                    // example, a denied creator lands here, while a denied
                                    // logged-in non-creator falls through to the admin form and is
                                    // made read-only.
                                    if (!allowed && (userId == null || userId.equals(mapObject.getCreatedByUserId()))) {
                                        // Basic forms do not depend on the publisher, and a
                                        // failure resolves to null, so this Promise.all only
                                        // rejects if something else throws.
                                        Promise.all(ArrayUtils.newList(
                                                loadFormForBasicUIHook(Form.UIHook.HEADER, uiHookAppendix),
                                                loadFormForBasicUIHook(Form.UIHook.MAIN, uiHookAppendix),
                                                loadFormForBasicUIHook(Form.UIHook.FOOTER, uiHookAppendix)
                                        )).then((forms) -> {
                                            headerForm = forms.get(0);
                                            mainForm = forms.get(1);
                                            footerForm = forms.get(2);
                                            // The private-use variant builds the visibility field
                                            // but never adds it, so the object's visibility for
                                            // this map is forced to "only you".
                                            Form finalForm = createEditFormPrivateUse(mapObject, headerForm, mainForm, footerForm);
                                            prepareFormFieldValues(finalForm, data);
                                            // This branch never converts the form to read-only, so
                                            // the object is always left editable.
                                            mapObject.setEditable(true);

                                            callback.resolve(finalForm);
                                        }).error((e) -> {
                                            callback.reject(e);
                                        });
                                    } else {
                                        // Permitted users, and denied non-creators, load the
                                        // publisher-specific forms for normal POIs.
                                        Promise.all(ArrayUtils.newList(
                                                loadFormForUIHook(Form.UIHook.HEADER, uiHookAppendix),
                                                loadFormForUIHook(Form.UIHook.MAIN, uiHookAppendix),
                                                loadFormForUIHook(Form.UIHook.FOOTER, uiHookAppendix)
                                        )).then((forms) -> {
                                            headerForm = forms.get(0);
                                            mainForm = forms.get(1);
                                            footerForm = forms.get(2);
                                            // The admin variant shows the visibility field and a
                                            // created-by field. The visibility field is shown only
                                            // if the current user is also the creator.
                                            Form finalForm = createEditFormAdmin(mapObject, headerForm, mainForm, footerForm);
                                            prepareFormFieldValues(finalForm, data);
                                            mapObject.setEditable(true);

                                            // The permission alone decides here, because denied
                                            // creators were already routed to the private-use
                                            // branch.
                                            if (!allowed) {
                                                // Il faut passer en mode ReadOnly
                                                finalForm = formService.buildReadOnlyForm(finalForm);
                                                mapObject.setEditable(false);
                                            }

                                            callback.resolve(finalForm);
                                        }).error((e) -> {
                                            callback.reject(e);
                                        });
                                    }
                                }
                            });

                }
            } else {

                // On affiche le formulaire en read-only
                Form form = createReadOnlyForm(data);
                callback.resolve(form);
            }

        });

        return promise;
    }

    /**
     * The id argument is not consulted. Values are fetched for this handler's mapElement.
     */
    @Override
    public Promise<MapElement> loadData(String id) {
        Promise<MapElement> promise = new Promise<>(callback -> {

            // This list is shared with the asynchronous callback, which appends the fetched values
            // after the detail entries.
            List<FormFieldValue> mapObjectFormFieldValues = new ArrayList<FormFieldValue>();

            //FormFieldValues des extras
            if (null != detailInfos) {

                for (DetailInfo detailInfo : detailInfos) {
                    // Each detail entry becomes a value whose id and form field id are both the
                    // detail id. No form id is set, so it is not tied to any form.
                    FormFieldValue tempValue = new FormFieldValue();
                    tempValue.setId(detailInfo.getId());
                    tempValue.setFormFieldId(detailInfo.getId());
                    tempValue.setValue(detailInfo.getValue());
                    mapObjectFormFieldValues.add(tempValue);
                }

            }

            // Va chercher dans formService les FormFieldValues de l'objet
            formService.loadMapObjectFormFieldValues(publisherId, mapElement.getId(), null, new BaseOndagoAPIService.ReadCallback<List<FormFieldValue>>() {
                @Override
                public void handleSuccess(List<FormFieldValue> formFieldValues) {

                    if (null != formFieldValues) {
                        mapObjectFormFieldValues.addAll(formFieldValues);
                    }

                    // The local name shadows the field, so the qualified this is needed to wrap
                    // the handler's original element.
                    FromOMBFormHandlerMapElementWrapper mapElement = new FromOMBFormHandlerMapElementWrapper(FromOMBFormHandler.this.mapElement, mapObjectFormFieldValues, mapId);
                    callback.resolve(mapElement);
                }

                @Override
                public void handleFailure(OndagoError error) {
                    callback.reject(error);
                }
            });

        });

        return promise;
    }

    /**
     * The form argument is not read. Field values come from the wrapper and form ids come from the
     * forms stored by loadForm.
     */
    @Override
    public Promise<MapElement> saveData(MapElement data, Form form) {
        Promise<MapElement> promise = new Promise<>(callback -> {

            //Si ce n'est pas une instance "FromOMBFormHandlerMapElementWrapper" ça ne va pas marcher
            if(data instanceof FromOMBFormHandlerMapElementWrapper) {
                // Il faut générer un id si c'est un id temporaire
                final FromOMBFormHandlerMapElementWrapper mapElement = ((FromOMBFormHandlerMapElementWrapper) data);
                final MapObject mapObject = mapElement.getMapObject();
                // A temporary or missing id is replaced before the first save, so the object and
                // its field values are stored under the same lasting id. An id already assigned by
                // the photo helper has no prefix and is kept.
                if (mapObject.getId() == null || mapObject.getId().startsWith("temp_id_")) {
                    // Il faut en fournir un
                    mapObject.setId(UUID.randomUUID().toString());
                }

                // The MapObject is saved first. Its field values are saved only after that
                // succeeds, keyed by the id it was saved under.
                mapObjectService.saveMapObject(authenticationManager.getAuthenticatedUser(), publisherId, mapBundleId, mapId, mapObject, new BaseOndagoAPIService.WriteCallback() {
                    @Override
                    public void handleSuccess() {
                        // Il faut réassocier les formFieldValues à ceux contenus dans les forms (formHeader, formMain, formFooter)
                        adjustCreatedFormFieldValues(mapElement);

                        //==== ANALYTIKS LOG ==== BEGIN
                        analyticsManager.logMapObject("mapObjectSaved",
                                mapBundleId,
                                mapId,
                                (MapContext.sharedInstance() != null) ? MapContext.sharedInstance().getEvoualaApplicationId() : null,
                                (MapContext.sharedInstance() != null) ? MapContext.sharedInstance().getEvoualaServerName() : null,
                                mapObject.getId(),
                                mapObject.getPOIType().toString()
                        );
                        //==== ANALYTIKS LOG ==== END

                        // Sauvegarde les FormFieldValues du wrapper
                        formService.saveMapObjectFormFieldValues(publisherId, mapObject.getId(), mapElement.getFormFieldValues(), new BaseOndagoAPIService.WriteCallback() {
                            @Override
                            public void handleSuccess() {
                                // Resolves with the same wrapper that was passed in, whose
                                // MapObject may now carry a newly generated id.
                                callback.resolve(data);
                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                callback.reject(error);
                            }
                        });

                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        callback.reject(error);
                    }
                });
            } else {
                // Plain map elements have no field-value list to save, so they are rejected with
                // an error rather than partly saved.
                callback.reject(new OndagoError("unsupported type", null));
            }

        });

        return promise;
    }

    /**
     * Only wrapper elements can be deleted here, and any other type is rejected.
     */
    @Override
    public Promise<Void> deleteData(MapElement data) {

        Promise<Void> promise = new Promise<>(callback -> {
            //Si ce n'est pas une instance "FromOMBFormHandlerMapElementWrapper" ça ne va pas marcher
            if (data instanceof FromOMBFormHandlerMapElementWrapper) {
                FromOMBFormHandlerMapElementWrapper mapElement = (FromOMBFormHandlerMapElementWrapper) data;
                MapObject mapObject = mapElement.getMapObject();
                // An object without an id was never stored, so deletion resolves immediately
                // without calling the service.
                if (mapObject.getId() != null) {
                    mapObjectService.deleteMapObject(authenticationManager.getAuthenticatedUser(), publisherId, mapBundleId, mapId, mapObject, new BaseOndagoAPIService.WriteCallback() {
                        @Override
                        public void handleSuccess() {

                            //==== ANALYTIKS LOG ==== BEGIN
                            analyticsManager.logMapObject("mapObjectDeleted",
                                    mapBundleId,
                                    mapId,
                                    (MapContext.sharedInstance() != null) ? MapContext.sharedInstance().getEvoualaApplicationId() : null,
                                    (MapContext.sharedInstance() != null) ? MapContext.sharedInstance().getEvoualaServerName() : null,
                                    mapObject.getId(),
                                    mapObject.getPOIType().toString()
                            );
                            //==== ANALYTIKS LOG ==== END

                            callback.resolve(null);
                        }

                        @Override
                        public void handleFailure(OndagoError error) {

                            callback.reject(error);
                        }
                    });
                } else {
                    callback.resolve(null);
                }
            } else {
                callback.reject(new OndagoError("unsupported type", null));
            }

        });

        return promise;
    }


    /**
     * Ignores the form and resolves immediately after the rows are added.
     */
    @Override
    public Promise<Void> adjustVSLContent(MapElement data, Form form, VerticalScrollLayoutControl verticalScrollLayoutControl, EditMapWorkflowController editMapWorkflowController) {
        Promise<Void> promise = new Promise<>(callback -> {
            //Il faut rajouter des boutons sous le VSL afin de rajouter la correction
            MapObject mo = null;
            // The MapObject is taken from a plain element first and from the wrapper otherwise. It
            // may stay null, and addButtonsForSuggestions checks for that.
            if (data instanceof MapObjectMapElement) {
                mo = ((MapObjectMapElement) data).getMapObject();
            }

            if (mo == null) {
                if (data instanceof FromOMBFormHandlerMapElementWrapper) {
                    mo = ((FromOMBFormHandlerMapElementWrapper) data).getMapObject();
                }
            }

            addButtonsForSuggestions(mo, verticalScrollLayoutControl, editMapWorkflowController);

            callback.resolve(null);

        });

        return promise;
    }

    @Override
    public FormFieldEventProcessor getFormFieldEventProcessor(FormField field, MapElement data) {
        // A new processor is built on each call, carrying the map scope and the current data. The
        // field argument is not passed on.
        return new MapObjectFormFieldEventProcessor(this.formService,
                this.logService,
                this.bitmapFactory,
                this.objectComparator,
                this.publisherId,
                this.mapBundleId,
                this.mapId,
                data
        );
    }

    @Override
    public VSLForeignListRow.PreClickCallback getForeignListPreClickCallback(Form form, MapElement data, ForeignListPreClickDefaultCallback.ForeignListSaveFormController controller) {
        // Returns null, so foreign list rows get no pre-click callback from this handler.
        return null;
    }

    @Override
    public void prepareDataFieldValue(MapElement data, FormField field) {
    }

    @Override
    public BasePhotoControllerHelper getPhotoControllerHelper(VSLImageGalleryRow row, FormField field, MapElement data) {

        // The helper receives a null user id for anonymous or missing users.
        String userId = null;
        AuthenticatedUser user = authenticationManager.getAuthenticatedUser();
        if (null != user && !user.isAnonymous()) {
            userId = user.getUID();
        }

        MediaServicePhotoControllerHelper mediaServicePhotoControllerHelper = new MediaServicePhotoControllerHelper(mediaService, cameraManager, alertManager, resourceManager, networkManager, userId, row
                , new MediaServicePhotoControllerHelper.MediaPhotoControllerHelperDelegate() {
            @Override
            public String getFirebaseMediaPath() {

                // A temporary or missing id is replaced on the map object with a random UUID so that photos
                // go under a lasting path. saveData then finds no "temp_id_" prefix on the object,
                // so it keeps this id instead of generating another.
                if (data.getId() == null || data.getId().startsWith("temp_id_")) {
                    // Il faut réinitialiser l'id de mapObject afin d'être dérivé d'un nouvel id pour que l'on puisse uploader la photo dans son vrai niveau
                    MapObject mapObject = null;
                    if (data instanceof MapObjectMapElement) {
                        mapObject = ((MapObjectMapElement) data).getMapObject();
                    } else if (data instanceof FromOMBFormHandlerMapElementWrapper) {
                        mapObject = ((FromOMBFormHandlerMapElementWrapper) data).getMapObject();
                    }

                    if (mapObject != null) {
                        mapObject.setId(UUID.randomUUID().toString());
                    }
                }

                // Fields whose value transformer builds bitmaps from URL values (the kinds
                // createReadOnlyForm sets for image entries) get no media path.
                if (field.getValueTransformerSpec() != null
                        && (FormValueTransformer.Type.URL_STRING_TO_GENERIC_BITMAP.equals(field.getValueTransformerSpec().getType())
                        || FormValueTransformer.Type.URL_STRING_LIST_TO_GENERIC_BITMAP.equals(field.getValueTransformerSpec().getType())
                        || FormValueTransformer.Type.URL_MULTI_DYNAMIC_VALUE_TO_GENERIC_BITMAP.equals(field.getValueTransformerSpec().getType()))) {
                    return null;
                }
                // The photo path is built from the publisher and element id. For example,
                // publisher "p1" and id "abc" give "/publishers/p1/mapObjects/abc".
                return "/publishers/" + publisherId + "/mapObjects/" + data.getId();
            }
        }, bitmapFactory, asyncManager);

        // Charge les photos associées à cet objet
        mediaServicePhotoControllerHelper.loadPhotos();

        return mediaServicePhotoControllerHelper;
    }

    @Override
    public BaseVideoRecordControllerHelper getVideoRecordControllerHelper(VSLVideoRecordGalleryRow row, FormField field, MapElement data) {
        // Returns null, so video record rows get no controller helper from this handler.
        return null;
    }

    /**
     * Loads a form without any publisher scope. A failure resolves to null instead of rejecting,
     * so a missing basic form just contributes no fields.
     */
    private Promise<Form> loadFormForBasicUIHook(Form.UIHook hook, String uiHookAppendix) {
        return new Promise<>(callback -> {
            formService.loadBasicForm(Form.Type.MAP_OBJECT, hook, uiHookAppendix, new BaseOndagoAPIService.ReadCallback<Form>() {
                @Override
                public void handleSuccess(Form content) {
                    callback.resolve(content);
                }

                @Override
                public void handleFailure(OndagoError error) {
                    callback.resolve(null);
                }
            });
        });
    }

    /**
     * Loads the publisher-specific form for a hook. Unlike the basic variant, a failure rejects,
     * which makes loadForm fail.
     */
    private Promise<Form> loadFormForUIHook(Form.UIHook hook, String uiHookAppendix) {
        return new Promise<>(callback -> {
            formService.loadForm(publisherId, Form.Type.MAP_OBJECT, hook, uiHookAppendix, new BaseOndagoAPIService.ReadCallback<Form>() {
                @Override
                public void handleSuccess(Form content) {
                    callback.resolve(content);
                }

                @Override
                public void handleFailure(OndagoError error) {
                    callback.reject(error);
                }
            });
        });
    }

    /**
     * Reports get no visibility handling and no created-by field.
     */
    private Form createEditFormEmergencyOrTerrainReport(MapObject mapObject, Form headerForm, Form mainForm, Form footerForm) {
        return createEditForm(mapObject, true, headerForm, mainForm, footerForm, false);
    }

    /**
     * The admin variant adds the created-by field and can show the visibility selector, but only
     * when the current user is the creator.
     */
    private Form createEditFormAdmin(MapObject mapObject, Form headerForm, Form mainForm, Form footerForm) {
        return createEditForm(mapObject, false, headerForm, mainForm, footerForm, true);
    }

    /**
     * This variant has visibility handling but no admin rights, so it always forces "only you"
     * visibility and never shows the selector.
     */
    private Form createEditFormPrivateUse(MapObject mapObject, Form headerForm, Form mainForm, Form footerForm) {
        return createEditForm(mapObject, false, headerForm, mainForm, footerForm, false);
    }

    /**
     * Builds a new form in a fixed field order: name, visibility (when shown), header fields,
     * observation, main fields, creation date, created-by (admin only), images, then footer
     * fields. Null forms or null field lists are skipped.
     */
    private Form createEditForm(MapObject mapObject, boolean disableVisibility, Form headerForm, Form mainForm, Form footerForm, boolean isAdmim) {

        Form form = new Form();
        List<FormField> fields = new ArrayList<FormField>();
        form.setFields(fields);

        // Nom
        FormField field = new FormField("name", FormField.Type.TEXT_INPUT,
                MapObjectDetailResources.NAME_LABEL.toMultiValue(),
                FormField.DataFormatType.MULTILINGUAL_STRING);
        field.setPlaceHolder(MapObjectDetailResources.NAME_PLACE_HOLDER.toMultiValue());
        // The name is limited to 40 characters, and its label and placeholder come from
        // MapObjectDetailResources.
        field.setMaxCharacters(40);
        fields.add(field);

        if (!disableVisibility) {
            field = new FormField("visibility", FormField.Type.SINGLE_SELECT,
                    MapObjectDetailResources.VISIBLE_BY_LABEL.toMultiValue());

            // Options are listed from most restrictive to least. Each option id is the level
            // written as a string, for example "5000" for the team level.
            field.setPossibleValues(ArrayUtils.newList(
                    new FormFieldPossibleValue<Integer>(String.valueOf(visibilityLevelOnlyYou), MapObjectDetailResources.VISIBLE_BY_ONLY_YOU
                            .toMultiValue(), visibilityLevelOnlyYou),
                    new FormFieldPossibleValue<Integer>(String.valueOf(visibilityLevelYourTeam), MapObjectDetailResources.VISIBLE_BY_YOUR_TEAM
                            .toMultiValue(), visibilityLevelYourTeam),
                    new FormFieldPossibleValue<Integer>(String.valueOf(visibilityLevelEveryBody), MapObjectDetailResources.VISIBLE_BY_EVERYBODY
                            .toMultiValue(), visibilityLevelEveryBody)
            ));
            // Maps an option to its label by range: 999999 shows as only you, 0 as everybody, and
            // anything between as team. Values outside 0 to 999999, or a null option, give null.
            field.setPossibleValueToDisplayValueConverter(new VSLSelectorRow.ValueConverter<FormFieldPossibleValue<Integer>, String>() {
                @Override
                public String toValue(FormFieldPossibleValue<Integer> possibleValue) {
                    if(possibleValue != null) {
                        Integer itemId = possibleValue.getValue();
                        if(itemId == visibilityLevelOnlyYou) {
                            return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_ONLY_YOU);
                        } else if(itemId < visibilityLevelOnlyYou && itemId > visibilityLevelEveryBody) {
                            return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_YOUR_TEAM);
                        } else if(itemId == visibilityLevelEveryBody) {
                            return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_EVERYBODY);
                        }
                    }
                    return null;
                }
            });

            // The stored value is the integer level itself, not its string id.
            field.setPossibleValueToValueConverter(new VSLSelectorRow.ValueConverter<FormFieldPossibleValue<Integer>, Integer>() {
                @Override
                public Integer toValue(FormFieldPossibleValue<Integer> possibleValue) {
                    return possibleValue != null ? possibleValue.getValue() : null;
                }
            });

            // Converts a stored string level back to a label using the same ranges. A non-numeric
            // string is caught and yields null, and no label is shown.
            field.setValueToDisplayValueConverter(new VSLSelectorRow.ValueConverter<String, String>() {
                @Override
                public String toValue(String s) {
                    if(s != null) {
                        try {
                            Integer itemId = Integer.parseInt(s);
                            if (itemId.equals(visibilityLevelOnlyYou)) {
                                return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_ONLY_YOU);
                            } else if (itemId < visibilityLevelOnlyYou && itemId > visibilityLevelEveryBody) {
                                return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_YOUR_TEAM);
                            } else if (itemId.equals(visibilityLevelEveryBody)) {
                                return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_EVERYBODY);
                            }
                        } catch (NumberFormatException e) {
                            // Non-Actionable
                        }
                    }
                    return null;
                }

            });

            // Defaults to the object's level for this map, falling back to "only you" when no map
            // of levels exists or this map has no entry.
            if (mapObject.getVisibilityLevelByMapIds() == null) {
                field.setDefaultValue(visibilityLevelOnlyYou);
            } else if (mapObject.getVisibilityLevelByMapIds().get(mapId) == null) {
                field.setDefaultValue(visibilityLevelOnlyYou);
            } else {
                field.setDefaultValue(mapObject.getVisibilityLevelByMapIds().get(mapId));
            }
            String userId = null;
            AuthenticatedUser user = authenticationManager.getAuthenticatedUser();
            if (null != user && !user.isAnonymous()) {
                userId = user.getUID();
            }

            // Only an admin who created the object sees the selector. In every other case the
            // object's visibility is replaced by a fresh map holding "only you" for this map
            // alone, which drops any entries for other maps.
            if (isAdmim && userId != null && userId.equals(mapObject.getCreatedByUserId())) {
                fields.add(field);
            } else {
                // Il faut ajouter le visibilityLevel
                HashMap<String, Integer> visibilityByMapId = new HashMap<String, Integer>();
                visibilityByMapId.put(mapId, visibilityLevelOnlyYou);
                mapObject.setVisibilityLevelByMapIds(visibilityByMapId);
            }
        }
        if (headerForm != null) {
            List<FormField> headerFields = headerForm.getFields();
            if (headerFields != null) {
                fields.addAll(headerFields);
            }
        }
        // Observation
        field = new FormField("observation", FormField.Type.MULTILINE_TEXT_INPUT,
                MapObjectDetailResources.OBSERVATIONS.toMultiValue(),
                FormField.DataFormatType.MULTILINGUAL_STRING);
        // The observation box shows 10 lines and accepts up to 400 characters.
        field.setNbLines(10);
        field.setMaxCharacters(400);
        fields.add(field);

        if (mainForm != null) {
            List<FormField> mainFields = mainForm.getFields();
            if (mainFields != null) {
                fields.addAll(mainFields);
            }
        }

        field = new FormField("creationDate", FormField.Type.DATE,
                MapObjectDetailResources.CREATION_DATE.toMultiValue(),
                FormField.DataFormatType.DATE);
        // The default creation date is today, formatted as a "yyyy-MM-dd" string, for example
        // "2024-03-05" style. It applies only when the data lacks a value.
        field.setDefaultValue(DateFormatter.getInstance().format(new Date(), "yyyy-MM-dd"));
        fields.add(field);

        if (isAdmim) {
            // This created-by field has no data format type, so prepareFormFieldValues gives it
            // the field default when it is missing.
            field = new FormField("createdBy", FormField.Type.TEXT_INPUT, MapObjectDetailResources.CREATED_BY.toMultiValue());
            fields.add(field);
        }

        // The images field has no label and is excluded from binding, so photos are handled by the
        // photo helper rather than stored as a field value.
        field = new FormField("images", FormField.Type.IMAGES, null);
        field.setBindingAllowed(false);
        field.setCanAdd(true);
        field.setCanRemove(true);
        fields.add(field);

        if (footerForm != null) {
            List<FormField> footerFields = footerForm.getFields();
            if (footerFields != null) {
                fields.addAll(footerFields);
            }
        }

        return form;

    }


    /**
     * Builds the form with the fixed id "main" and the MAIN hook. Its fields and their values come
     * only from detailInfos, and every value is stamped with that form id.
     */
    private Form createReadOnlyForm(MapElement data) {
        Form form = new Form();
        form.setId("main");
        form.setUIHook(Form.UIHook.MAIN);

        // Extrait les champs descriptifs
        List<FormField> fields = new ArrayList<FormField>();
        List<FormFieldValue> formFieldValues = new ArrayList<FormFieldValue>();
        List<FormTab> tabs = new ArrayList<FormTab>();

        if (null != detailInfos && detailInfos.size() > 0) {
            FormField field;
            FormFieldValue tempValue;
            // Tracks the localized label of the most recent section. Fields before the first
            // section get a null tab.
            String tabId = null;
            for (DetailInfo detailInfo : detailInfos) {

                field = new FormField();
                field.setId(detailInfo.getId());
                field.setLabel(detailInfo.getLabel());
                // Hidden entries are still added with their value, but without a visible type or
                // validation.
                if (detailInfo.isHidden()) {
                    // Il n'en faut pas plus
                    field.setType(FormField.Type.HIDDEN);
                    field.clearValidator();
                } else {
                    // Each detail type maps to a display type and format. URL, phone and email
                    // labels are also made actionable. A type with no case here keeps whatever
                    // type the default FormField constructor sets.
                    switch (detailInfo.getType()) {
                        case STRING:
                            field.setType(FormField.Type.LABEL);
                            break;
                        case URL:
                            field.setType(FormField.Type.LABEL);
                            field.setDataFormatType(FormField.DataFormatType.URL);
                            field.setActionable(true);
                            break;
                        case SPEED:
                            field.setType(FormField.Type.LABEL);
                            field.setDataFormatType(FormField.DataFormatType.SPEED);
                            break;
                        case SECTION:
                            field.setType(FormField.Type.SECTION);
                            field.setBindingAllowed(false);
                            // The tab id is the localized section label, which is the same string
                            // the tab itself is created with below, so fields match their tab.
                            tabId = resourceManager.getString(detailInfo.getLabel());
                            break;
                        case PHONE:
                            field.setType(FormField.Type.LABEL);
                            field.setDataFormatType(FormField.DataFormatType.PHONE);
                            field.setActionable(true);
                            break;
                        case IMAGES:
                            field.setType(FormField.Type.IMAGES);
                            field.setRowDividerVisible(false);

                            // Picks a transformer from the runtime type of the element's value. A
                            // String is one URL, a list whose first item is a String is a URL
                            // list, and a MultiDynamicValue has its own transformer. An empty list
                            // or any other value gets no transformer.
                            Object object = data.get(field.getId());
                            if (object instanceof String) {
                                FormValueTransformerSpec valueTransformerSpec = new FormValueTransformerSpec(FormValueTransformer.Type.URL_STRING_TO_GENERIC_BITMAP);
                                field.setValueTransformerSpec(valueTransformerSpec);
                            } else if (object instanceof List) {
                                List<?> tempList = (List<?>) object;
                                if (tempList.size() > 0 && tempList.get(0) instanceof String) {
                                    FormValueTransformerSpec valueTransformerSpec = new FormValueTransformerSpec(FormValueTransformer.Type.URL_STRING_LIST_TO_GENERIC_BITMAP);
                                    field.setValueTransformerSpec(valueTransformerSpec);
                                }
                            } else if (object instanceof MultiDynamicValue) {
                                FormValueTransformerSpec valueTransformerSpec = new FormValueTransformerSpec(FormValueTransformer.Type.URL_MULTI_DYNAMIC_VALUE_TO_GENERIC_BITMAP);
                                field.setValueTransformerSpec(valueTransformerSpec);
                            }

                            break;
                        case EMAIL:
                            field.setType(FormField.Type.LABEL);
                            field.setDataFormatType(FormField.DataFormatType.EMAIL);
                            field.setActionable(true);
                            break;
                        case ELEVATION_GRAPH:
                            field.setType(FormField.Type.ELEVATION_GRAPH);
                            break;
                        case ELEVATION:
                            field.setType(FormField.Type.LABEL);
                            field.setDataFormatType(FormField.DataFormatType.ELEVATION);
                            break;
                        case DURATION:
                            field.setType(FormField.Type.LABEL);
                            field.setDataFormatType(FormField.DataFormatType.DURATION);
                            break;
                        case DISTANCE:
                            field.setType(FormField.Type.LABEL);
                            field.setDataFormatType(FormField.DataFormatType.DISTANCE);
                            break;
                        case DATE_TIME:
                            field.setType(FormField.Type.LABEL);
                            field.setDataFormatType(FormField.DataFormatType.DATE_TIME);
                            break;
                        case HTML:
                            field.setType(FormField.Type.HTML);
                            break;
                        case AUDIO:
                            field.setType(FormField.Type.AUDIO);
                            break;
                        case VIDEO:
                            field.setType(FormField.Type.VIDEO_RECORD);

                            // Only a single URL string gets the file transformer, and other value
                            // shapes are left as they are.
                            Object object1 = data.get(field.getId());
                            if (object1 instanceof String) {
                                FormValueTransformerSpec valueTransformerSpec = new FormValueTransformerSpec(FormValueTransformer.Type.URL_STRING_TO_GENERIC_FILE);
                                field.setValueTransformerSpec(valueTransformerSpec);
                            }

                            break;
                    }
                }
                // Section entries become tabs instead of fields. Every other entry is added with
                // its tab and a value carrying the detail value under this form's id.
                if (!FormField.Type.SECTION.equals(field.getType())) {
                    field.setTab(tabId);
                    fields.add(field);

                    tempValue = new FormFieldValue();
                    tempValue.setId(detailInfo.getId());
                    tempValue.setFormId(form.getId());
                    tempValue.setFormFieldId(detailInfo.getId());
                    tempValue.setValue(detailInfo.getValue());
                    formFieldValues.add(tempValue);
                } else {
                    // The localized label serves as both the tab's id and its title, and every tab
                    // shares the same dark blue background.
                    String tabLabel = resourceManager.getString(field.getLabel());

                    FormTab tab = new FormTab(tabLabel, tabLabel, null, true);
                    tab.setBackgroundColor(Color.DARK_BLUE);
                    tabs.add(tab);
                }
            }
            // Tabs are set only in this branch, so the fallback form below has none.
            form.setFields(fields);
            form.setTabs(tabs);
        } else {

            // With no detail entries, the form shows an information section and a "no more info"
            // label, and has no values or tabs.
            FormField field = new FormField("info_section",
                    FormField.Type.SECTION,
                    DetailResources.INFORMATION_SECTION.toMultiValue()
            );
            field.setBindingAllowed(false);
            fields.add(field);

            field = new FormField("no_more_info", FormField.Type.LABEL, DetailResources.NO_MORE_INFO.toMultiValue());
            field.setBindingAllowed(false);
            fields.add(field);
            form.setFields(fields);
        }

        return form;
    }


    /**
     * Sets the form id of each newly created value to the first stored form that defines its
     * field, checking header, then main, then footer. Values for built-in fields such as name or
     * observation match none of them and are left unchanged.
     */
    private void adjustCreatedFormFieldValues(FromOMBFormHandlerMapElementWrapper mapElement) {
        List<FormFieldValue> formFieldValues = mapElement.getCreatedFormFieldValues();
        if (formFieldValues.size() > 0) {
            for (FormFieldValue formFieldValue : formFieldValues) {
                String fieldId = formFieldValue.getFormFieldId();
                //Chercher dans le headerForm si oui
                if (isFormContainingField(headerForm, fieldId)) {
                    formFieldValue.setFormId(headerForm.getId());
                } else if (isFormContainingField(mainForm, fieldId)) {
                    formFieldValue.setFormId(mainForm.getId());
                } else if (isFormContainingField(footerForm, fieldId)) {
                    formFieldValue.setFormId(footerForm.getId());
                }
            }
        }
    }

    /**
     * Returns false for a null form, null id or null field list. Otherwise it scans the fields
     * linearly and compares ids with ObjectUtils.areValuesEqual.
     */
    private boolean isFormContainingField(Form form, String formFieldId) {
        if (form != null && formFieldId != null) {
            List<FormField> fields = form.getFields();
            if (fields != null) {
                for (FormField field : fields) {
                    if (ObjectUtils.areValuesEqual(field.getId(), formFieldId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void addButtonsForSuggestions(MapObject mo, VerticalScrollLayoutControl verticalScrollLayoutControl, EditMapWorkflowController editMapWorkflowController) {
        // Buttons are added only when a MapObject exists, the configuration allows suggestions,
        // the object accepts suggestions and it is not editable by this user. loadForm decides the
        // editable flag, so the form should be loaded first.
        if (mo != null && appConfig.isUserSuggestionAvailable() && mo.isSuggestible() && !mo.isEditable()) {
            //Ajouter un bouton pour faire une proposition de correction

            VSLButtonRow button = new VSLButtonRow(resourceManager.getString(DetailResources.EDIT_BUTTON_FOR_SUGGESTIBLE_DATA), bitmapFactory.createFromResource(new ImageResource("suggestionButtonEdit")));
            button.setImagePlace(VSLButtonRow.ImagePlacement.RIGHT);
            button.setClickListener(new VSLButtonRow.OnClickListener() {
                @Override
                public void handleClick() {
                    // The click passes the same MapObject instance to the workflow controller,
                    // which copies it into a suggestion layer.
                    editMapWorkflowController.copyMapObjectToASuggestionLayer(mo);
                }
            });
            button.setRowDividerVisible(false);
            verticalScrollLayoutControl.addRow(button);

            // Ajouter un bouton pour marquer la donnée comme fermée
            button = new VSLButtonRow(resourceManager.getString(DetailResources.CLOSE_BUTTON_FOR_SUGGESTIBLE_DATA), bitmapFactory.createFromResource(new ImageResource("suggestionButtonClose")));
            button.setImagePlace(VSLButtonRow.ImagePlacement.RIGHT);
            button.setClickListener(new VSLButtonRow.OnClickListener() {
                @Override
                public void handleClick() {
                    editMapWorkflowController.deleteMapObjectToASuggestionLayer(mo);
                }
            });
            // Only the close button gets a custom label colour, which sets it apart from the edit
            // button.
            button.setLabelColor(new Color("#a64444", false));
            button.setRowDividerVisible(false);
            verticalScrollLayoutControl.addRow(button);
        }
    }


    /**
     * Fills in every form field missing from the wrapper so the form binds a value for each one.
     * Values already present are never overwritten, and non-wrapper data is left untouched.
     */
    private void prepareFormFieldValues(Form form, MapElement data) {
        // Il faut que tous les champs soient renseignés
        if (data instanceof FromOMBFormHandlerMapElementWrapper) {
            FromOMBFormHandlerMapElementWrapper dataWrapper = (FromOMBFormHandlerMapElementWrapper) data;
            if (form != null) {
                List<FormField> formFields = form.getFields();
                if (formFields != null) {
                    for (FormField formField : formFields) {
                        String fieldId = formField.getId();
                        if (!dataWrapper.hasField(fieldId)) {
                            // Il faut mettre la valeur par défaut
                            FormField.DataFormatType dataFormatType = formField.getDataFormatType();
                            // Integer, long and duration fields default to the int 0, while double
                            // fields default to 0d. Everything else takes the field's own default
                            // value, which may be null. For example, a missing visibility value
                            // gets the field's default level, and a missing creationDate gets
                            // today's date string.
                            if (FormField.DataFormatType.INTEGER.equals(dataFormatType) ||
                                    FormField.DataFormatType.LONG.equals(dataFormatType) ||
                                    FormField.DataFormatType.DURATION.equals(dataFormatType)) {
                                dataWrapper.set(fieldId, 0);
                            } else if (FormField.DataFormatType.DOUBLE.equals(dataFormatType)) {
                                dataWrapper.set(fieldId, 0d);
                            } else {
                                dataWrapper.set(fieldId, formField.getDefaultValue());
                            }
                        }
                    }
                }
            }
        }
    }
}
