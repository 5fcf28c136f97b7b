/*
 * Drives a form whose data is a raw JSONMap fetched and stored over HTTP. The form definition
 * comes from FormService, while loading and saving send resolved copies of two preconfigured
 * NetworkRequest templates through NetworkManager. Before each send, resolveNetworkRequest
 * replaces tokens in the template's URL, parameters and headers. It uses a JSONMapTokenDataObject
 * built from the publisher, map bundle, map and map object ids, plus the record id when loading or
 * the record itself when saving. All constructor state is final, so one instance serves one form
 * type and one pair of endpoints; deletion is refused.
 */
package com.raldelio.ondagocommon.ui.controller.detail;

import com.raldelio.ondagocommon.application.helper.BasePhotoControllerHelper;
import com.raldelio.ondagocommon.application.helper.BaseVideoRecordControllerHelper;
import com.raldelio.ondagocommon.application.map.workflow.EditMapWorkflowController;
import com.raldelio.ondagocommon.controller.form.FormFieldEventProcessor;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkResponse;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.FormService;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLForeignListRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLImageGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLVideoRecordGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;
import com.raldelio.ondagocommon.ui.controller.ForeignListPreClickDefaultCallback;
import com.raldelio.ondagocommon.ui.generic.JSONMapTokenDataObject;

import java.util.Map;

/**
 * FormHandler with specific NetworkRequest
 */
public class NetworkRequestFormHandler implements FormHandler<JSONMap> {

    /**
     * Services used for sending requests, token resolution and form loading
     */
    private final NetworkManager networkManager;
    private final TokenResolver tokenResolver;
    private final FormService formService;

    /**
     * Network requests for loading and saving the item
     */
    private final NetworkRequest loadRequest;
    /**
     * Both are templates: only resolved copies are sent or given content, so repeated calls leave
     * the templates unchanged.
     */
    private final NetworkRequest saveRequest;

    /**
     * Current publisher details
     */
    private final String publisherId;

    /**
     * Current map objects details
     */
    private final String mapBundleId;
    private final String mapId;
    private final String mapObjectId;

    /**
     * Form to load
     */
    private final Form.Type formType;
    /**
     * formType must be non-null for loadForm to request anything; formQualifier is forwarded to
     * FormService unchanged, with no null check.
     */
    private final String formQualifier;

    /**
     * FormHandler constructor
     *
     * @param networkManager
     * @param tokenResolver
     * @param formService
     * @param loadRequest
     * @param saveRequest
     * @param publisherId
     * @param mapBundleId
     * @param mapId
     * @param mapObjectId
     * @param formType
     * @param formQualifier
     */
    public NetworkRequestFormHandler(final NetworkManager networkManager,
                                     final TokenResolver tokenResolver,
                                     final FormService formService,
                                     final NetworkRequest loadRequest,
                                     final NetworkRequest saveRequest,
                                     final String publisherId,
                                     final String mapBundleId,
                                     final String mapId,
                                     final String mapObjectId,
                                     final Form.Type formType,
                                     final String formQualifier) {
        this.networkManager = networkManager;
        this.tokenResolver = tokenResolver;
        this.formService = formService;
        this.loadRequest = loadRequest;
        this.saveRequest = saveRequest;
        this.publisherId = publisherId;
        this.mapBundleId = mapBundleId;
        this.mapId = mapId;
        this.mapObjectId = mapObjectId;
        this.formType = formType;
        this.formQualifier = formQualifier;
    }

    /**
     * Data without an id, or whose id starts with 'temp_id_', is new
     *
     * {@inheritDoc}
     */
    public boolean isNewData(JSONMap data) {
        // data must be non-null. When the id field exists but getString gives null, the data also
        // counts as new: {"id": "temp_id_7"} gives true, while {"id": "42"} gives false.
        if(data.hasField("id")) {
            String id = data.getString("id");
            return id == null || id.startsWith("temp_id_");
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public Promise<Form> loadForm(final JSONMap data) {
        return new Promise<>(callback -> {
            // Both publisherId and formType are needed to identify the form, which is always
            // requested for the MAIN UI hook.
            if(publisherId != null && formType != null){
                formService.loadForm(publisherId, formType, Form.UIHook.MAIN, formQualifier,
                        new BaseOndagoAPIService.ReadCallback<Form>() {
                    @Override
                    public void handleSuccess(Form data) {
                        callback.resolve(data);
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        callback.reject(error);
                    }
                });
            }
            else{
                // Fail silently and resolve the promise with no result
                callback.resolve(null);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    public Promise<JSONMap> loadData(final String id) {
        return new Promise<JSONMap>(callback -> {
            // The template is resolved with null data and the requested id as remote id; a null id
            // is passed through as well.
            NetworkRequest request = resolveNetworkRequest(loadRequest, null, id);

            networkManager.send(request, new NetworkManager.NetworkManagerCallback() {
                @Override
                public void handleSuccess(NetworkResponse response) {
                    // The response body is decoded as a JSON map and becomes the loaded record;
                    // the raw response is not kept.
                    JSONMap value = response.decodeJSONMap();
                    callback.resolve(value);
                }

                @Override
                public void handleFailure(OndagoError error, NetworkResponse response) {
                    // Only the error is forwarded; any response that came with the failure is
                    // dropped.
                    callback.reject(error);
                }

                @Override
                public void handleProgress(long bytesTransferred, long bytesTotal) {
                    // nothing
                }
            });
        });
    }

    /**
     * {@inheritDoc}
     */
    public Promise<JSONMap> saveData(final JSONMap data, final Form form) {
        return new Promise<JSONMap>(callback -> {
            // Here the record itself feeds token resolution, and the remote id is null.
            NetworkRequest request = resolveNetworkRequest(saveRequest, data, null);
            // The whole record becomes the request body; it is set on the resolved copy, so the
            // template stays unchanged.
            request.setJSONContent(data);

            networkManager.send(request, new NetworkManager.NetworkManagerCallback() {
                @Override
                public void handleSuccess(NetworkResponse response) {
                    // The response body is ignored, and the promise resolves with the same JSONMap
                    // that was sent, so nothing the server returns is merged into it.
                    callback.resolve(data);
                }

                @Override
                public void handleFailure(OndagoError error, NetworkResponse response) {
                    callback.reject(error);
                }

                @Override
                public void handleProgress(long bytesTransferred, long bytesTotal) {
                    // nothing
                }
            });
        });
    }

    /**
     * {@inheritDoc}
     */
    public Promise<Void> deleteData(final JSONMap data) {
        // Request-based forms cannot be deleted: the promise is rejected at once with a
        // "not_supported" error, and no request is sent.
        return Promise.reject(new OndagoError("not_supported", null));
    }

    /**
     * {@inheritDoc}
     */
    public Promise<Void> adjustVSLContent(JSONMap data, Form form, VerticalScrollLayoutControl vslControl, EditMapWorkflowController controller) {
        // Resolves immediately without changing the layout.
        return Promise.resolve(null);
    }

    /**
     * Resolve request tokens with annotation data
     *
     * @param request
     * @param data
     * @param remoteId
     * @return
     */
    private NetworkRequest resolveNetworkRequest(NetworkRequest request, JSONMap data, String remoteId) {
        // loadData passes (null, id) and saveData passes (data, null), so at most one of the last
        // two arguments is set in those calls.
        JSONMapTokenDataObject dataWrapper = new JSONMapTokenDataObject(
                publisherId,
                mapBundleId,
                mapId,
                mapObjectId,
                data,
                remoteId);
        // The new request starts from the resolved URL and the template's method; parameters and
        // headers are copied in below, each after its own token resolution.
        NetworkRequest resolvedRequest = NetworkRequest.create(tokenResolver.resolveTextTokens(dataWrapper, request.getUrl().getResolvedUrl()))
                .withMethod(request.getMethod());

        // resolve parameters
        Map<String, String> parameters = request.getParameters();
        // Templates without parameters or headers are allowed; a null map just skips that step.
        if(parameters != null){
            for(String paramName:parameters.keySet()){
                String paramValue = parameters.get(paramName);
                // This test also skips null values, since instanceof is false for null. For
                // example, parameters {"q": "x", "r": null} yield a request carrying only q, with
                // x token-resolved.
                if(!(paramValue instanceof String)){
                    continue;
                }
                String resolvedParamValue = tokenResolver.resolveTextTokens(dataWrapper, paramValue);
                resolvedRequest.withParameter(paramName, resolvedParamValue);
            }
        }

        // resolve headers
        Map<String, String> headers = request.getHeaders();
        if(headers != null){
            // Every header is copied, and each value goes through the same token resolution as the
            // URL.
            for(String headerName:headers.keySet()){
                String headerValue = headers.get(headerName);
                String resolvedHeaderValue = tokenResolver.resolveTextTokens(dataWrapper, headerValue);
                resolvedRequest.withHeader(headerName, resolvedHeaderValue);
            }
        }

        return resolvedRequest;
    }

    /**
     * JSON-map records need no per-field value preparation.
     */
    @Override
    public void prepareDataFieldValue(JSONMap currentAnnotation, FormField field) {

    }

    @Override
    public VSLForeignListRow.PreClickCallback getForeignListPreClickCallback(Form form, JSONMap formData, ForeignListPreClickDefaultCallback.ForeignListSaveFormController formController) {
        // The remaining hooks give no foreign-list pre-click, field event, photo or video
        // behaviour, and each returns null.
        return null;
    }

    @Override
    public FormFieldEventProcessor getFormFieldEventProcessor(FormField field, JSONMap currentAnnotation) {
        return null;
    }

    @Override
    public BasePhotoControllerHelper getPhotoControllerHelper(VSLImageGalleryRow imageGalleryRow, final FormField field, JSONMap currentAnnotation) {
        return null;
    }

    @Override
    public BaseVideoRecordControllerHelper getVideoRecordControllerHelper(VSLVideoRecordGalleryRow videoRecordGalleryRow, final FormField field, JSONMap currentAnnotation) {
        return null;
    }
}
