/*
 * Builds, saves and deletes the detail form for one map object on one map. loadFormData picks an
 * editable or a read-only row list and hands it to the caller's callback. Editable rows write user
 * input straight into the MapObject, and placeholder rows mark where the header, main and footer
 * VSLFormControllers place their rows. Read-only rows come from detailInfos, which are turned into
 * a synthetic Form and bound to detailInfoListFormModelObject. saveFormData writes the object
 * first and then the three hooked forms in order; saveForm dereferences the form controllers,
 * which only the editable branch of loadFormData creates, so saving expects that branch to have
 * run.
 */
package com.raldelio.ondagocommon.application.map.detail;

import com.raldelio.ondagocommon.application.helper.MediaServicePhotoControllerHelper;
import com.raldelio.ondagocommon.application.mapobject.MapObjectDetailResources;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.controller.form.FormBinding;
import com.raldelio.ondagocommon.controller.form.VSLFormController;
import com.raldelio.ondagocommon.controller.form.VSLRowFactory;
import com.raldelio.ondagocommon.controller.form.eventprocessor.MapObjectFormFieldEventProcessor;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.model.form.FormFieldValue;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.platform.PlatformObjectComparator;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.Permission;
import com.raldelio.ondagocommon.security.SecurityContext;
import com.raldelio.ondagocommon.security.SecurityManager;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.FormService;
import com.raldelio.ondagocommon.service.LogService;
import com.raldelio.ondagocommon.service.MapObjectService;
import com.raldelio.ondagocommon.service.MediaService;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLDatePickerRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLForeignListRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormUIHookRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLImageGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLMultilineTextInputRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSelectorRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSingleSelectorRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLTextInputRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;
import com.raldelio.ondagocommon.ui.controller.DetailDataController;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Detail data controller for a MapObjectMapElement; one instance serves one element on one
 * publisher, bundle and map.
 */
@Deprecated
public class MapObjectDataController implements DetailDataController<MapObjectMapElement> {
	private final TokenResolver tokenResolver;
	private final ResourceManager resourceManager;
	private final VSLRowFactory vslRowFactory;
	private final FormService formService;
	private final GenericBitmapFactory bitmapFactory;
	private final PlatformObjectComparator objectComparator;
	private final LogService logService;
	private final MediaService mediaService;
	private final CameraManager cameraManager;
	private final AlertManager alertManager;
	private final NetworkManager networkManager;
	private final AuthenticationManager authenticationManager;
	private final MapObjectService mapObjectService;
    private final AsyncManager asyncManager;
	/**
	 * Publisher, bundle and map scope: used for the permission context, service calls, form
	 * controller setup and the photo path.
	 */
	private final String publisherId;
	private final String mapBundleId;
	/**
	 * Also the key under which the visibility level of the object is stored in its per-map
	 * visibility table.
	 */
	private final String mapId;

	/**
	 * The element whose MapObject every method here reads and edits; deleteFormData and the edit
	 * rows use this field, not the element passed to them.
	 */
	private final MapObjectMapElement mapObjectMapElement;
	/**
	 * May be null; the read-only form then gets no field list and yields no rows.
	 */
	private final List<DetailInfo> detailInfos;
	/**
	 * Built once from detailInfos in the constructor; every read-only row binding reads from this
	 * model.
	 */
	private final DetailInfoListFormModelObject detailInfoListFormModelObject;
	/**
	 * Assigned by loadFormData and passed to the form controllers when they are first created, so
	 * it must be set before setupEditVSLFormControllers runs.
	 */
	private VerticalScrollLayoutControl verticalScrollLayout;

	/**
	 * Replaced each time the editable rows are built; it loads and manages the photos of the
	 * gallery row.
	 */
	private MediaServicePhotoControllerHelper photoHelper;
	/**
	 * The three hook controllers are created lazily, once, and reused on later loads; saveForm
	 * chains them header, main, footer.
	 */
	private VSLFormController headerFormController;
	private VSLFormController mainFormController;
	private VSLFormController footerFormController;
    private final SecurityManager securityManager;

    /**
     * Only stores dependencies; the one derived value is the read-only model object wrapped around
     * detailInfos.
     */
    public MapObjectDataController(SecurityManager securityManager, TokenResolver tokenResolver,
                                   ResourceManager resourceManager, VSLRowFactory vslRowFactory, FormService formService,
                                   GenericBitmapFactory bitmapFactory, PlatformObjectComparator objectComparator,
                                   LogService logService, MediaService mediaService,
                                   CameraManager cameraManager, AlertManager alertManager,
                                   NetworkManager networkManager, AuthenticationManager authenticationManager,
                                   MapObjectService mapObjectService, AsyncManager asyncManager,
                                   String publisherId, String mapBundleId, String mapId, MapObjectMapElement mapObjectMapElement, List<DetailInfo> detailInfos) {
        this.securityManager = securityManager;
        this.tokenResolver = tokenResolver;
		this.resourceManager = resourceManager;
		this.vslRowFactory = vslRowFactory;
		this.formService = formService;
		this.bitmapFactory = bitmapFactory;
		this.objectComparator = objectComparator;
		this.logService = logService;
		this.mediaService = mediaService;
		this.cameraManager = cameraManager;
		this.alertManager = alertManager;
		this.networkManager = networkManager;
		this.authenticationManager = authenticationManager;
		this.mapObjectService = mapObjectService;
        this.asyncManager = asyncManager;
        this.publisherId = publisherId;
		this.mapBundleId = mapBundleId;
		this.mapId = mapId;
		this.mapObjectMapElement = mapObjectMapElement;
		this.detailInfos = detailInfos;
		this.detailInfoListFormModelObject = new DetailInfoListFormModelObject(detailInfos);
	}

	/**
	 * An element counts as new when it carries a MapObject that has no id yet; an element without
	 * a MapObject is not new, and a "temp_id_" id is not treated as new here.
	 */
	@Override
	public boolean isNewData(MapObjectMapElement mapObjectMapElement) {
		return mapObjectMapElement.getMapObject() != null &&
				mapObjectMapElement.getMapObject().getId() == null;
	}

	/**
	 * Barcode data is ignored and the element is left unchanged.
	 */
	@Override
	public void fillDataFromBarcodeData(MapObjectMapElement dataObject, Map<String, String> barcodeData) {

	}

	/**
	 * Hands the row list to the callback, possibly later, because the permission check reports
	 * through its own callback.
	 */
	@Override
	public void loadFormData(VerticalScrollLayoutControl verticalScrollLayout, VSLForeignListRow.PreClickCallback preClickHandler, final FormLoadedCallback<MapObjectMapElement> callback) {
		// Stored before any branch so the form controllers created below get this layout.
		this.verticalScrollLayout = verticalScrollLayout;

        // Objects that are not editable skip the permission check and get read-only rows at once.
        if (mapObjectMapElement.getMapObject().isEditable()) {
            // Asks for EDIT_MAP in the context of this publisher, bundle and map; the answer
            // arrives in handleCan.
            securityManager.can(ArrayUtils.newList(Permission.EDIT_MAP),
                    SecurityContext.create().forPublisher(publisherId).forMapBundle(mapBundleId).forMap(mapId),
                    new SecurityManager.CanCallback() {
                        @Override
                        public void handleCan(boolean can, Map<Permission, Boolean> permissions) {
                            MapObject.POIType poiType = mapObjectMapElement.getMapObject().getPOIType();

                            // Terrain reports and emergencies are editable even without EDIT_MAP;
                            // for them the row list is reduced. Example: poiType EMERGENCY with
                            // can false gives createEditFormRows(true), so no visibility selector.
                            if (can || ObjectUtils.areValuesEqual(MapObject.POIType.TERRAIN_REPORT, poiType) || ObjectUtils.areValuesEqual(MapObject.POIType.EMERGENCY, poiType)) {
                                List<FormRow> formRows = createEditFormRows(ObjectUtils.areValuesEqual(MapObject.POIType.TERRAIN_REPORT, poiType) || ObjectUtils.areValuesEqual(MapObject.POIType.EMERGENCY, poiType));
                                // Runs after the rows are built, so the hook controllers are set
                                // up for the id the object has at that moment.
                                setupEditVSLFormControllers();
                                callback.handleSuccess(formRows, mapObjectMapElement);
                            } else {
                                // Without permission the same read-only rows as for a non-editable
                                // object are produced.
                                Form readOnlyForm = createReadOnlyForm();
                                List<FormRow> formRows = createFormRowsForForm(readOnlyForm, mapObjectMapElement.getMapObject());
                                callback.handleSuccess(formRows, mapObjectMapElement);
                            }
                        }
                    });
        } else {
            Form readOnlyForm = createReadOnlyForm();
            List<FormRow> formRows = createFormRowsForForm(readOnlyForm, mapObjectMapElement.getMapObject());
            callback.handleSuccess(formRows, mapObjectMapElement);
        }
	}

	/**
	 * Saves the object, then its hooked forms; a failure of the object save is passed on and the
	 * forms are not saved.
	 */
	@Override
	public void saveFormData(MapObjectMapElement dataObject, final DataSavedCallback callback) {
		final MapObject mapObject = dataObject.getMapObject();

		// A temporary or missing identifier is replaced by a real one before saving.
		if (mapObject.getId() == null || mapObject.getId().startsWith("temp_id_")) {
			mapObject.setId(UUID.randomUUID().toString());
		}

		// The authenticated user may be null if nobody is signed in; the service receives it as
		// is.
		this.mapObjectService.saveMapObject(authenticationManager.getAuthenticatedUser(), publisherId, mapBundleId, mapId, mapObject, new BaseOndagoAPIService.WriteCallback() {
			@Override
			public void handleSuccess() {
				// Form values are saved only after the object exists, under the id fixed above, so
				// the forms attach to the stored object.
				saveForm(new BaseOndagoAPIService.WriteCallback() {
					@Override
					public void handleSuccess() {
						callback.handleSuccess();
					}

					@Override
					public void handleFailure(OndagoError error) {
						callback.handleFailure(error);
					}
				});
			}

			@Override
			public void handleFailure(OndagoError error) {
				callback.handleFailure(error);
			}
		});
	}

	/**
	 * Reports success or the service error to the callback.
	 */
	@Override
	public void deleteFormData(MapObjectMapElement dataObject, final DataSavedCallback callback) {
		MapObject mapObject = mapObjectMapElement.getMapObject();
		// With no id nothing is sent and success is reported at once.
		if (mapObject.getId() != null) {
			this.mapObjectService.deleteMapObject(authenticationManager.getAuthenticatedUser(), publisherId, mapBundleId, mapId, mapObject, new BaseOndagoAPIService.WriteCallback() {
				@Override
				public void handleSuccess() {
					callback.handleSuccess();
				}

				@Override
				public void handleFailure(OndagoError error) {
					callback.handleFailure(error);
				}
			});
		} else {
			callback.handleSuccess();
		}
	}

	/**
	 * Builds rows in this order: name, visibility (unless reduced), HEADER hook, observations,
	 * MAIN hook, creation date, creator, photos, FOOTER hook. Each row gets a listener that writes
	 * its new value into the MapObject at once, which is why no binding or form field is attached
	 * to these rows.
	 */
	private List<FormRow> createEditFormRows(boolean onlyDescriptionAndPhotoFields) {
		List<FormRow> formRows = new ArrayList<FormRow>();

		final MapObject mapObject = mapObjectMapElement.getMapObject();

		VSLTextInputRow nameInput = new VSLTextInputRow(tokenResolver, mapObject,
                resourceManager, resourceManager.getString(MapObjectDetailResources.NAME_LABEL),
                resourceManager.getString(MapObjectDetailResources.NAME_PLACE_HOLDER));
		nameInput.setOnValueChangedListener(new VSLFormRow.OnValueChangedListener<String>() {
			@Override
			public void onValueChanged(String newValue) {
				// Stores the typed text as a new MultiValue built from that single string.
				mapObject.setName(new MultiValue<>(newValue));
			}
		});

		// Shows the current name as resolved by the resource manager from the stored MultiValue.
		nameInput.setValue(resourceManager.getString(mapObject.getName()));

		formRows.add(new FormRow(nameInput, null, null));

		// Reduced forms for terrain reports and emergencies leave out the visibility selector.
		if (!onlyDescriptionAndPhotoFields) {
			VSLSingleSelectorRow visibleByInput = new VSLSingleSelectorRow<Integer, Integer>(tokenResolver, null, resourceManager,
                    resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_LABEL));
			// The three choices offered, in display order.
			visibleByInput.addPossibleValue(999999);
			visibleByInput.addPossibleValue(5000);
			visibleByInput.addPossibleValue(0);
			visibleByInput.setPossibleValueToDisplayValueConverter(new VSLSelectorRow.ValueConverter<Integer, String>() {
                @Override
                public String toValue(Integer integer) {
                    // Maps a choice to its label: 999999 gives only you, 1 to 999998 gives your
                    // team (so 5000 does), 0 gives everybody; negative values or values above
                    // 999999 give null.
                    if (integer.equals(999999)) {
                        return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_ONLY_YOU);
                    } else if (integer < 999999 && integer > 0) {
                        return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_YOUR_TEAM);
                    } else if (integer.equals(0)) {
                        return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_EVERYBODY);
                    }
                    return null;
                }
            });
			// The chosen value is used unchanged as the row value.
			visibleByInput.setPossibleValueToValueConverter(new VSLSelectorRow.ValueConverter<Integer, Integer>() {
                @Override
                public Integer toValue(Integer integer) {
                    return integer;
                }
            });
			// Same mapping for the current value, so a stored level such as 2000, though not among
			// the choices, still shows as your team.
			visibleByInput.setValueToDisplayValueConverter(new VSLSelectorRow.ValueConverter<Integer, String>() {
                @Override
                public String toValue(Integer integer) {
                    if (integer.equals(999999)) {
                        return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_ONLY_YOU);
                    } else if (integer < 999999 && integer > 0) {
                        return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_YOUR_TEAM);
                    } else if (integer.equals(0)) {
                        return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_EVERYBODY);
                    }
                    return null;
                }
            });

			visibleByInput.setOnValueChangedListener(new VSLFormRow.OnValueChangedListener<Integer>() {
				@Override
				public void onValueChanged(Integer newValue) {
					// The visibility table is created on first change when the object has none.
					if (mapObject.getVisibilityLevelByMapIds() == null) {
						mapObject.setVisibilityLevelByMapIds(new HashMap<String, Integer>());
					}

					// Stored per map, so other maps keep their own level for the same object.
					mapObject.getVisibilityLevelByMapIds().put(mapId, newValue);
				}
			});

			// With no table, or no entry for this map, the selector shows 999999, the only-you
			// level.
			if (mapObject.getVisibilityLevelByMapIds() == null) {
				visibleByInput.setValue(999999);
			} else if (mapObject.getVisibilityLevelByMapIds().get(mapId) == null) {
				visibleByInput.setValue(999999);
			} else {
				visibleByInput.setValue(mapObject.getVisibilityLevelByMapIds().get(mapId));
			}

			formRows.add(new FormRow(visibleByInput, null, null));
		}

		// Placeholder tagged HEADER, matching the hook the header form controller is created for.
		formRows.add(new FormRow(new VSLFormUIHookRow(Form.UIHook.HEADER), null, null));

		VSLMultilineTextInputRow observationsInput = new VSLMultilineTextInputRow(tokenResolver, null,
                resourceManager, resourceManager.getString(MapObjectDetailResources.OBSERVATIONS), 10, null);
		observationsInput.setOnValueChangedListener(new VSLFormRow.OnValueChangedListener<String>() {
			@Override
			public void onValueChanged(String newValue) {
				mapObject.setObservation(new MultiValue<>(newValue));
			}
		});
		// Shows the current observation resolved through the resource manager.
		observationsInput.setValue(resourceManager.getString(mapObject.getObservation()));

		formRows.add(new FormRow(observationsInput, null, null));

		// Placeholder tagged MAIN, matching the main form controller's hook.
		formRows.add(new FormRow(new VSLFormUIHookRow(Form.UIHook.MAIN), null, null));

		VSLDatePickerRow creationDateInput = new VSLDatePickerRow(tokenResolver, null, resourceManager,
                resourceManager.getString(MapObjectDetailResources.CREATION_DATE));
		// Zero or negative creation dates are shown as 0; for example -5 becomes 0.
		creationDateInput.setValue(mapObject.getCreationDate() > 0L ? mapObject.getCreationDate() : 0L);
		creationDateInput.setOnValueChangedListener(new VSLFormRow.OnValueChangedListener<Long>() {
			@Override
			public void onValueChanged(Long newValue) {
				mapObject.setCreationDate(newValue);
			}
		});

		formRows.add(new FormRow(creationDateInput, null, null));

		VSLTextInputRow creatorInput = new VSLTextInputRow(tokenResolver, null, resourceManager,
                resourceManager.getString(MapObjectDetailResources.CREATED_BY), null);
		// The creator is plain text, unlike the name and observation, which are MultiValues.
		creatorInput.setValue(mapObject.getCreatedBy());
		creatorInput.setOnValueChangedListener(new VSLFormRow.OnValueChangedListener<String>() {
			@Override
			public void onValueChanged(String newValue) {
				mapObject.setCreatedBy(newValue);
			}
		});

		formRows.add(new FormRow(creatorInput, null, null));

		VSLImageGalleryRow photoInput = new VSLImageGalleryRow(tokenResolver, null, resourceManager, true, true);

        AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
        // uid is null when nobody is signed in; the helper receives that null.
        String uid = authenticatedUser != null ? authenticatedUser.getUID() : null;

		photoHelper = new MediaServicePhotoControllerHelper(mediaService, cameraManager, alertManager, resourceManager,  networkManager, uid, photoInput, new MediaServicePhotoControllerHelper.MediaPhotoControllerHelperDelegate() {
            @Override
            public String getFirebaseMediaPath() {
                // The photo path may be needed before the first save, so a temporary or missing id is swapped
                // for a UUID here. For example, publisher "p1" and id "abc" give
                // "/publishers/p1/mapObjects/abc".
                MapObject mapObject = mapObjectMapElement.getMapObject();

                if (mapObject.getId() == null || mapObject.getId().startsWith("temp_id_")) {
                    // The new id stays on the object, so a later saveFormData keeps it and the
                    // photos and the saved object share one id.
                    mapObject.setId(UUID.randomUUID().toString());
                }

                return "/publishers/" + publisherId + "/mapObjects/" + mapObject.getId();
            }
        }, bitmapFactory, asyncManager);
        // Photos are loaded while the rows are built, before the list is returned.
        photoHelper.loadPhotos();
        
        formRows.add(new FormRow(photoInput, null, null));
		
		// Placeholder tagged FOOTER, the last row, matching the footer form controller's hook.
		formRows.add(new FormRow(new VSLFormUIHookRow(Form.UIHook.FOOTER), null, null));

		return formRows;
	}

	/**
	 * Turns each DetailInfo into a field of a single form with id "main" on the MAIN hook. Section
	 * entries become no field but set the tab of every field after them. Example: [SECTION "s1",
	 * STRING "a", DATE_TIME "b"] gives fields "a" and "b", both in tab "s1"; fields before any
	 * section get a null tab.
	 */
	private Form createReadOnlyForm() {
		Form form = new Form();
		form.setId("main");
		form.setUIHook(Form.UIHook.MAIN);

		List<FormField> formFields = new ArrayList<FormField>();
		List<FormFieldValue> formFieldValues = new ArrayList<FormFieldValue>();

		if (detailInfos != null) {
			String sectionTab = null;

			for (DetailInfo detailInfo : detailInfos) {
				FormField formField = new FormField();
				formField.setId(detailInfo.getId());
				formField.setLabel(detailInfo.getLabel());

				// Hidden entries become HIDDEN fields whatever their detail type and have their
				// validator cleared; they are still added below.
				if (detailInfo.isHidden()) {
					formField.setType(FormField.Type.HIDDEN);
					formField.clearValidator();
				} else {
					// Detail types not listed here leave the field type unset.
					switch (detailInfo.getType()) {
						case IMAGES:
							formField.setType(FormField.Type.IMAGES);
							break;
						case STRING:
							formField.setType(FormField.Type.LABEL);
							break;
						case DATE_TIME:
							formField.setType(FormField.Type.LABEL);
							formField.setDataFormatType(FormField.DataFormatType.DATE_TIME);
							break;
						case DISTANCE:
							formField.setType(FormField.Type.LABEL);
							formField.setDataFormatType(FormField.DataFormatType.DISTANCE);
							break;
						case DURATION:
							formField.setType(FormField.Type.LABEL);
							formField.setDataFormatType(FormField.DataFormatType.DURATION);
							break;
						case SPEED:
							formField.setType(FormField.Type.LABEL);
							formField.setDataFormatType(FormField.DataFormatType.SPEED);
							break;
						case ELEVATION:
							formField.setType(FormField.Type.LABEL);
							formField.setDataFormatType(FormField.DataFormatType.ELEVATION);
							break;
						case PHONE:
							formField.setType(FormField.Type.LABEL);
							formField.setDataFormatType(FormField.DataFormatType.PHONE);
							// Phone, email and URL labels are flagged actionable; the other label
							// types are not.
							formField.setActionable(true);
							break;
						case EMAIL:
							formField.setType(FormField.Type.LABEL);
							formField.setDataFormatType(FormField.DataFormatType.EMAIL);
							formField.setActionable(true);
							break;
						case URL:
							formField.setType(FormField.Type.LABEL);
							formField.setDataFormatType(FormField.DataFormatType.URL);
							formField.setActionable(true);
							break;
						case SECTION:
							formField.setType(FormField.Type.SECTION);
							// Remembered so the following non-section fields are grouped under
							// this section.
							sectionTab = detailInfo.getId();
							break;
						case ELEVATION_GRAPH:
							formField.setType(FormField.Type.ELEVATION_GRAPH);
							break;
						case HTML:
							formField.setType(FormField.Type.HTML);
							break;
						case AUDIO:
							formField.setType(FormField.Type.AUDIO);
							break;
						case VIDEO:
							formField.setType(FormField.Type.VIDEO);
							break;
					}
				}

				// Only non-section fields reach the form; the SECTION field built above is
				// dropped.
				if (!FormField.Type.SECTION.equals(formField.getType())) {
					formField.setTab(sectionTab);
					formFields.add(formField);

					FormFieldValue formFieldValue = new FormFieldValue();
					formFieldValue.setId(detailInfo.getId());
					formFieldValue.setFormId(form.getId());
					formFieldValue.setFormFieldId(detailInfo.getId());
					formFieldValue.setValue(detailInfo.getValue());

					formFieldValues.add(formFieldValue);
				}
			}

			// Set only when detailInfos exist; createFormRowsForForm copes with a form without
			// fields.
			form.setFields(formFields);
		}

		return form;
	}
	
	/**
	 * Creates the three hook controllers on first use and points each at the current MapObject.
	 * Since creation happens only while a controller is null, each keeps the layout it got on the
	 * first load.
	 */
	private void setupEditVSLFormControllers() {
		MapObject mapObject = this.mapObjectMapElement.getMapObject();
		
		if (this.headerFormController == null) {
			this.headerFormController = new VSLFormController(this.formService, this.vslRowFactory, this.verticalScrollLayout, Form.UIHook.HEADER);
		}

		if (this.mainFormController == null) {
			this.mainFormController = new VSLFormController(this.formService, this.vslRowFactory, this.verticalScrollLayout, Form.UIHook.MAIN);
		}

		if (this.footerFormController == null) {
			this.footerFormController = new VSLFormController(this.formService, this.vslRowFactory, this.verticalScrollLayout, Form.UIHook.FOOTER);
		}
		
		// The tab id is the lowercased string form of the POI type, or null when the type is
		// missing.
		String tabId = mapObject.getPOIType() != null ? mapObject.getPOIType().toString().toLowerCase() : null;
		// Each controller gets its own event processor, all built over the same MapObject and
		// scope.
		this.headerFormController.setupForMapObject(this.publisherId, mapObject.getId(), Form.UIHook.HEADER, tabId, new MapObjectFormFieldEventProcessor(this.formService, this.logService, this.bitmapFactory, this.objectComparator, this.publisherId, this.mapBundleId, this.mapId, mapObject), mapObject);
		this.mainFormController.setupForMapObject(this.publisherId, mapObject.getId(), Form.UIHook.MAIN, tabId, new MapObjectFormFieldEventProcessor(this.formService, this.logService, this.bitmapFactory, this.objectComparator, this.publisherId, this.mapBundleId, this.mapId, mapObject), mapObject);
		this.footerFormController.setupForMapObject(this.publisherId, mapObject.getId(), Form.UIHook.FOOTER, tabId, new MapObjectFormFieldEventProcessor(this.formService, this.logService, this.bitmapFactory, this.objectComparator, this.publisherId, this.mapBundleId, this.mapId, mapObject), mapObject);
	}
	
	/**
	 * Builds one row per form field through the row factory; fields for which the factory returns
	 * null are skipped. Each row is bound by field id to detailInfoListFormModelObject, with the
	 * field's default value and its force-default flag.
	 */
	private List<FormRow> createFormRowsForForm(Form form, MapObject mapObject) {
		List<FormRow> formRows = new ArrayList<FormRow>();

		if (form != null && form.getFields() != null) {
			for (FormField formField : form.getFields()) {
				VSLRow vslRow = (VSLRow) this.vslRowFactory.createRowFromFormField(formField, mapObject);

				if (vslRow != null) {
					FormBinding formBinding = this.vslRowFactory.createBindingFromVSLRow(vslRow, formField.getId(), detailInfoListFormModelObject, formField.getDefaultValue(), formField.forceDefaultValue());
					formRows.add(new FormRow(vslRow, formBinding, formField));
				}
			}
		}

		return formRows;
	}
	
	/**
	 * Saves header, then main, then footer, each only after the previous one succeeded; the first
	 * failure goes to the caller and the remaining forms are not saved. The footer's result is
	 * passed straight to the caller's callback.
	 */
	private void saveForm(final BaseOndagoAPIService.WriteCallback callback) {
		final MapObject mapObject = this.mapObjectMapElement.getMapObject();
		
		// The id is read when saving starts, after saveFormData has made sure it is a real one.
		this.headerFormController.saveFormForMapObject(this.publisherId, mapObject.getId(), new BaseOndagoAPIService.WriteCallback() {
			@Override
			public void handleSuccess() {
				mainFormController.saveFormForMapObject(publisherId, mapObject.getId(), new BaseOndagoAPIService.WriteCallback() {
					@Override
					public void handleSuccess() {
						footerFormController.saveFormForMapObject(publisherId, mapObject.getId(), callback);
					}

					@Override
					public void handleFailure(OndagoError error) {
						callback.handleFailure(error);
					}
				});
			}
			
			@Override
			public void handleFailure(OndagoError error) {
				callback.handleFailure(error);
			}
		});
	}
}
