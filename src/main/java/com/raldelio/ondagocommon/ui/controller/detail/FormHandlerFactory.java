/*
 * Builds the form handler objects for each backing source, each wired to the collaborators it
 * needs. The constructor captures twenty-four shared services and managers once. Every create
 * method then constructs a new handler, passing a fixed subset of those fields together with its
 * own per-call arguments. Nothing is cached, so two calls with the same arguments yield two
 * separate instances. Which fields reach which handler differs by method, so adding a dependency
 * to one handler touches only its create method and its constructor.
 */
package com.raldelio.ondagocommon.ui.controller.detail;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.map.detail.DetailInfo;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.controller.form.FormValueTransformerFactory;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.model.DatasourceFieldMapping;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.platform.PlatformObjectComparator;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.SecurityManager;
import com.raldelio.ondagocommon.service.EquipmentService;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.service.FormService;
import com.raldelio.ondagocommon.service.GeoJSONService;
import com.raldelio.ondagocommon.service.LogService;
import com.raldelio.ondagocommon.service.MapObjectService;
import com.raldelio.ondagocommon.service.MediaService;
import com.raldelio.ondagocommon.service.MessageService;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.alert.AlertManager;

import java.util.List;

public class FormHandlerFactory {

    /**
     * All of these fields are assigned only in the constructor and read only by the create methods
     * below. Several of them, such as securityManager, mediaService, objectComparator,
     * mapObjectService and appConfig, reach just the FromOMBFormHandler.
     */
    private final SecurityManager securityManager;
    private final MediaService mediaService;
    private final CameraManager cameraManager;
    private final AlertManager alertManager;
    private final ResourceManager resourceManager;
    private final NetworkManager networkManager;
    private final AuthenticationManager authenticationManager;
    private final FormService formService;
    private final GenericBitmapFactory bitmapFactory;
    private final LogService logService;
    private final PlatformObjectComparator objectComparator;
    private final MapObjectService mapObjectService;
    private final EvoualaRestAPIService evoualaRestAPIService;
    private final ApplicationConfiguration appConfig;
    private final FirebaseManager firebaseManager;
    private final TokenResolver tokenResolver;
    private final EquipmentService equipmentService;
    private final MessageService messageService;
    private final GeoJSONService geoJSONService;
    private final AssetManager assetManager;
    private final FormValueTransformerFactory formValueTransformerFactory;
    private final FileManager fileManager;
    private final AsyncManager asyncManager;
    private final AnalyticsManager analyticsManager;

    /**
     * Stores each argument in the field of the same name, without checks or copies, so every
     * handler built later shares these exact instances with the other handlers and with whoever
     * supplied them.
     */
    public FormHandlerFactory(SecurityManager securityManager, MediaService mediaService,
                              CameraManager cameraManager, AlertManager alertManager,
                              ResourceManager resourceManager, NetworkManager networkManager,
                              AuthenticationManager authenticationManager, FormService formService,
                              GenericBitmapFactory bitmapFactory, LogService logService,
                              PlatformObjectComparator objectComparator, MapObjectService mapObjectService,
                              EvoualaRestAPIService evoualaRestAPIService, ApplicationConfiguration appConfig,
                              FirebaseManager firebaseManager, TokenResolver tokenResolver,
                              EquipmentService equipmentService, MessageService messageService,
                              GeoJSONService geoJSONService, AssetManager assetManager,
                              FormValueTransformerFactory formValueTransformerFactory,
                              FileManager fileManager, AsyncManager asyncManager, AnalyticsManager analyticsManager) {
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
        this.evoualaRestAPIService = evoualaRestAPIService;
        this.appConfig = appConfig;
        this.firebaseManager = firebaseManager;
        this.tokenResolver = tokenResolver;
        this.equipmentService = equipmentService;
        this.messageService = messageService;
        this.geoJSONService = geoJSONService;
        this.assetManager = assetManager;
        this.formValueTransformerFactory = formValueTransformerFactory;
        this.fileManager = fileManager;
        this.asyncManager = asyncManager;
        this.analyticsManager = analyticsManager;
    }

    /**
     * Passes the map element and its detail infos on together with the ids. This is the only
     * factory method that supplies securityManager, mediaService, objectComparator,
     * mapObjectService and appConfig.
     */
    public FromOMBFormHandler createFromOMBFormDataHandler(String dataId, String dataType, String serviceId,
                                                           MapElement mapElement, List<DetailInfo> allInfos) {
        return new FromOMBFormHandler(securityManager, mediaService, cameraManager, alertManager,
                resourceManager, networkManager, authenticationManager, formService,
                bitmapFactory, logService, objectComparator, mapObjectService, appConfig, asyncManager,
                analyticsManager, dataId, dataType, serviceId, mapElement, allInfos);
    }

    /**
     * Takes an already built Form and a formRendition string along with the zoom level and ids.
     * The constructor expects serviceId before form and mapId after formRendition, with
     * bitmapFactory and fileManager last. Swapping these same-typed String arguments would still
     * compile but would mix up the values.
     */
    public EvoualaFormHandler createEvoualaFormDataHandler(final String dataId, final int zoomLevel,
                                                           final String serviceId,
                                                           final Form form, final String formRendition, final String mapId) {
        return new EvoualaFormHandler(formService, logService,
                resourceManager, alertManager, cameraManager,
                evoualaRestAPIService, assetManager, formValueTransformerFactory,
                asyncManager, dataId, zoomLevel, serviceId, form, formRendition, mapId, bitmapFactory, fileManager);
    }

    /**
     * Works like the Evouala variant, but it is bound to a MapObjectMapElement and a list of
     * DatasourceFieldMapping. It is additionally given analyticsManager and geoJSONService.
     */
    public SaveToEvoualaFormDataHandler createOndagoSaveToEvoualaFormDataHandler(MapObjectMapElement mapObjectMapElement,
                                                                                 final String dataId,
                                                                                 final int zoomLevel,
                                                                                 final Form form,
                                                                                 final List<DatasourceFieldMapping> datasourceFieldMappings,
                                                                                 final String serviceId,
                                                                                 final String mapId) {
        // The two constructor slots right after form are filled with null, whereas the Evouala
        // call puts formRendition and mapId in the slots after form. Here serviceId and mapId are
        // passed only after the mapping list.
        return new SaveToEvoualaFormDataHandler(analyticsManager, formService, logService,
                resourceManager, alertManager, cameraManager,
                evoualaRestAPIService, geoJSONService, assetManager, formValueTransformerFactory,
                asyncManager, dataId, zoomLevel, form, null, null,
                mapObjectMapElement, datasourceFieldMappings, serviceId, mapId, bitmapFactory, fileManager);
    }

    /**
     * Forwards the three path strings, remote service, ids, form type and data type in order after
     * firebaseManager, tokenResolver and formService. Nothing here checks whether any path is null
     * or empty.
     */
    public FirebaseFormHandler createFirebaseFormHandler(String path1, String path2, String path3,
                                                         String remoteService, String dataId, String mapId,
                                                         Form.Type formType, String dataType) {
        return new FirebaseFormHandler(firebaseManager, tokenResolver, formService,
                path1, path2, path3, remoteService, dataId, mapId, formType, dataType);
    }

    /**
     * Receives separate NetworkRequest objects for save and delete plus a responseDataName, and
     * forwards them unchanged with networkManager and tokenResolver. The caller builds both
     * requests.
     */
    public NetworkRequestFormHandler createNetworkRequestFormHandler(NetworkRequest saveRequest, NetworkRequest deleteRequest,
                                                                     String responseDataName,
                                                                     String dataId, String mapId,
                                                                     String serviceId, Form.Type formType, String dataType) {
        return new NetworkRequestFormHandler(networkManager, tokenResolver, formService,
                saveRequest, deleteRequest, responseDataName, dataId, mapId, serviceId, formType, dataType);
    }

    /**
     * Needs no per-call arguments. authenticationManager comes first here but second in
     * createMessageFormHandler, so the two constructors do not share a parameter order.
     */
    public EquipmentFormHandler createEquipmentFormHandler() {
        return new EquipmentFormHandler(authenticationManager, equipmentService);
    }

    public MessageFormHandler createMessageFormHandler() {
        return new MessageFormHandler(messageService, authenticationManager);
    }
}
