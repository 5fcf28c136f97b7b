/*
 * Drives a detail screen for one map object. It binds the object's name, observation, visibility,
 * dates, photos and server-defined form rows into a view that it reaches only through the
 * MapObjectDetailView accessors. The constructor only stores services. setup binds the object and
 * subscribes to its changes, then asks the security manager whether the user may edit the map, and
 * builds either an editable or a read-only form inside that callback. User actions (save, delete,
 * photos, icon, share, report) call MapObjectService asynchronously and answer through alerts and
 * the MapObjectDetailListener. The object's modified flag is shared state: it decides when the
 * collapsed save button appears and whether sharing is allowed.
 */
package com.raldelio.ondagocommon.application.mapobject;

import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.controller.form.VSLFormController;
import com.raldelio.ondagocommon.controller.form.VSLRowFactory;
import com.raldelio.ondagocommon.controller.form.eventprocessor.MapObjectFormFieldEventProcessor;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.Media;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.platform.PlatformObjectComparator;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.Observer;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.Permission;
import com.raldelio.ondagocommon.security.SecurityContext;
import com.raldelio.ondagocommon.security.SecurityManager;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.FormService;
import com.raldelio.ondagocommon.service.LogService;
import com.raldelio.ondagocommon.service.MapObjectService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.social.ShareInformationManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageGalleryControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.raldelio.ondagocommon.ui.control.event.OnValueChangedListener;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLDatePickerRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormUIHookRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLImageGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLMultilineTextInputRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSelectorRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSingleSelectorRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLTextInputRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLVideoRecordGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the current map object, its media list and three form controllers. Every method after the
 * constructor assumes setup has run, because mapObject and the ids stay null until then.
 */
@Deprecated
public class MapObjectDetailController {

    /**
     * Screen contract the controller drives. The controller fetches a control through its accessor
     * each time it needs one and keeps no reference, so the text and listeners set here live on
     * whatever instance the accessor returns.
     */
    @Deprecated
    public interface MapObjectDetailView {

        MapObjectDetailController getController();
        LoadingIndicatorControl loadingIndicator();
        LabelControl nameLabel();
        LabelControl summaryLabel();
        TextInputControl nameTextInput();
        ButtonControl collapsedSaveButton();
        ButtonControl changeIconButton();
        ButtonControl dragButton();
        ButtonControl saveButton();
        ButtonControl sendReportButton();
        ButtonControl deleteButton();
        ButtonControl closeButton();
        ButtonControl shareButton();
        AlertWithYesNoButtonControl deleteConfirmAlert();
        AlertWithYesNoButtonControl deletePhotoConfirmAlert();
        AlertWithOkButtonControl actionConfirmationAlert();
        AlertWithOkButtonControl errorAlert();
        AlertWithOkButtonControl infoAlert();
        AlertWithOkButtonControl successAlert();
        AlertWithButtonsControl askForLoginAlert();
        AlertWithYesNoButtonControl confirmSendReportAlert();
        VerticalScrollLayoutControl verticalScrollLayout();

        /**
         * Called by setupForm once the form is built and by this controller's own switch methods;
         * the controller tracks the current mode separately in inViewMode.
         */
        void switchToEditMode();
        void switchToViewMode();
    }

    /**
     * Fired after the server confirms a save, delete or icon change, or when close is pressed. An
     * object with a null id is reported as deleted with no server call, and an anonymous user's
     * icon change is reported without being saved.
     */
    public interface MapObjectDetailListener {

        void handleMapObjectSaved(MapObject mapObject);
        void handleMapObjectDeleted(MapObject mapObject);
        void handleMapObjectIconChanged(MapObject mapObject);
        void handleClose();
    }

    private final MapObjectDetailView view;
    private final ResourceManager resourceManager;
    private final MapObjectService mapObjectService;
    private final AuthenticationManager authenticationManager;
    private final NavigationManager navigationManager;
    private final CameraManager cameraManager;
    private final GenericBitmapFactory bitmapFactory;
    private final FormService formService;
    private final ShareInformationManager shareInformationManager;
    private final LogService logService;
    private final PlatformObjectComparator objectComparator;
    private final SecurityManager securityManager;
    private final SettingsManager settingsManager;
    private final VSLRowFactory vslRowFactory;
    private final TokenResolver tokenResolver;
    private final NetworkManager networkManager;

    /**
     * Publisher, bundle and map ids scope every service call and security check; setup assigns
     * them.
     */
    private String publisherId;
    private String bundleId;
    private String mapId;
    /**
     * Bound in setup and changed in place by the input listeners, so a save sends whatever the
     * user has entered so far.
     */
    private MapObject mapObject;
    private MapObjectDetailListener listener;
    /**
     * Server media records for this object; removePhoto looks up a gallery index in this list.
     * Each load replaces it and each upload appends to it.
     */
    private List<Media> mapObjectMedias;
    /**
     * One controller per UI hook, created once by loadForms and reused by saveForm; saveForm
     * therefore needs loadForms to have run first.
     */
    private VSLFormController headerFormController;
    private VSLFormController mainFormController;
    private VSLFormController footerFormController;
    /**
     * Set only inside the asynchronous edit-permission callback, so it stays false until the
     * security manager answers.
     */
    private boolean canSwitchToEditMode;
    /**
     * Starts false. The switch methods set it, and setMapObjectHasModifications reads it to decide
     * whether the collapsed save button shows.
     */
    private boolean inViewMode;
    /**
     * Assigned by whichever form builder ran; loadPhotos, saveAddedPhoto and removePhoto all use
     * it.
     */
    private VSLImageGalleryRow imageGalleryRow;
    private VSLVideoRecordGalleryRow videoRecordGalleryRow;

    /**
     * Only stores the collaborators; nothing is drawn and no object is bound until setup runs.
     */
    public MapObjectDetailController(
            MapObjectDetailView view,
            ResourceManager resourceManager,
            MapObjectService mapObjectService,
            AuthenticationManager authenticationManager,
            NavigationManager navigationManager,
            CameraManager cameraManager,
            GenericBitmapFactory bitmapFactory,
            FormService formService,
            ShareInformationManager shareInformationManager,
            LogService logService,
            PlatformObjectComparator objectComparator,
            SecurityManager securityManager,
            SettingsManager settingsManager,
            NetworkManager networkManager,
            VSLRowFactory vslRowFactory,
            TokenResolver tokenResolver) {

        this.view = view;
        this.resourceManager = resourceManager;
        this.mapObjectService = mapObjectService;
        this.authenticationManager = authenticationManager;
        this.navigationManager = navigationManager;
        this.cameraManager = cameraManager;
        this.bitmapFactory = bitmapFactory;
        this.formService = formService;
        this.shareInformationManager = shareInformationManager;
        this.logService = logService;
        this.objectComparator = objectComparator;
        this.securityManager = securityManager;
        this.settingsManager = settingsManager;
        this.vslRowFactory = vslRowFactory;
        this.tokenResolver = tokenResolver;
        this.networkManager = networkManager;
    }

    /**
     * Fills the name and summary at once, then defers building the form until the EDIT_MAP check
     * answers. canDeleteMapObject is only carried through to setupEditForm, where it decides
     * whether the delete action is wired.
     */
    public void setup(
            String publisherId,
            String bundleId,
            String mapId,
            MapObject mapObject,
            boolean canDeleteMapObject,
            MapObjectDetailListener listener) {

        this.publisherId = publisherId;
        this.bundleId = bundleId;
        this.mapId = mapId;
        this.mapObject = mapObject;
        this.listener = listener;
        // The observer field is initialised with the instance, before the constructor body runs,
        // so it exists here; unsetup must remove it again.
        this.mapObject.subscribe(mapObjectObserver);

        view.nameLabel().setText(getMapObjectName());
        view.nameTextInput().setPlaceHolder(resourceManager.getString(MapObjectDetailResources.NAME_PLACE_HOLDER));
        // A blank or whitespace-only name leaves the input empty so its placeholder shows, while
        // the label above still gets the default name.
        if (isMapObjectHaveName()) {
            view.nameTextInput().setText(getMapObjectName());
        } else {
            view.nameTextInput().setText(null);
        }
        // Each change mirrors into the label and the model and marks the object modified. An empty
        // value still becomes a MultiValue here; saveMapObject later turns a blank input into a
        // null name.
        view.nameTextInput().setValueChangedListener(new OnValueChangedListener() {
            @Override
            public void handleValueChanged(String value) {
                view.nameLabel().setText(value);
                mapObject.setName(new MultiValue<String>(value));
                setMapObjectHasModifications(true);
            }
        });

        formatSummaryLabel();

        List<Permission> permissions = ArrayUtils.<Permission>newList(Permission.EDIT_MAP);
        // Final copy captured by the selector listener below; it keys this map's visibility entry.
        final String mapIdF = mapId;
        SecurityContext securityContext = SecurityContext.create()
                .forPublisher(publisherId)
                .forMapBundle(bundleId)
                .forMap(mapId);
        // Everything below runs in the callback, so the form rows, the edit permission and the
        // visibility default appear only once the security manager answers.
        securityManager.can(permissions, securityContext, new SecurityManager.CanCallback() {
            @Override
            public void handleCan(boolean can, Map<Permission, Boolean> permissions) {
                // With EDIT_MAP the visibility selector is built here and placed at the top, ahead
                // of the rows that setupEditForm adds next.
                if (can) {
                    canSwitchToEditMode = true;
                    VSLSingleSelectorRow visibilityLevelSelector =
                            new VSLSingleSelectorRow<Integer, Integer>(tokenResolver, null, resourceManager,
                                    resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_LABEL));
                    // Options are offered in this order: 999999, 5000, 0.
                    visibilityLevelSelector.addPossibleValue(999999);
                    visibilityLevelSelector.addPossibleValue(5000);
                    visibilityLevelSelector.addPossibleValue(0);
                    // Label rule shared by both display converters: 999999 gives the only-you
                    // string, any value strictly between 0 and 999999 (such as 5000) gives the
                    // team string, 0 gives the everybody string, and anything else, for example a
                    // negative number, gives null.
                    visibilityLevelSelector.setPossibleValueToDisplayValueConverter(new VSLSelectorRow.ValueConverter<Integer, String>() {
                        @Override
                        public String toValue(Integer from) {
                            if (from.equals(999999)) {
                                return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_ONLY_YOU);
                            } else if (from < 999999 && from > 0) {
                                return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_YOUR_TEAM);
                            } else if (from.equals(0)) {
                                return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_EVERYBODY);
                            }
                            return null;
                        }
                    });
                    // The selected option and the stored value are the same Integer, so the value
                    // converter passes it through unchanged.
                    visibilityLevelSelector.setPossibleValueToValueConverter(new VSLSelectorRow.ValueConverter<Integer, Integer>() {
                        @Override
                        public Integer toValue(Integer from) {
                            return from;
                        }
                    });
                    visibilityLevelSelector.setValueToDisplayValueConverter(new VSLSelectorRow.ValueConverter<Integer, String>() {
                        @Override
                        public String toValue(Integer from) {
                            if (from.equals(999999)) {
                                return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_ONLY_YOU);
                            } else if (from < 999999 && from > 0) {
                                return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_YOUR_TEAM);
                            } else if (from.equals(0)) {
                                return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_EVERYBODY);
                            }
                            return null;
                        }
                    });
                    visibilityLevelSelector.setOnValueChangedListener(new VSLFormRow.OnValueChangedListener<Integer>() {
                        @Override
                        public void onValueChanged(Integer currentValue) {
                            // The per-map visibility table is created on first use. Only this
                            // map's entry is written, so entries for other maps keep their values.
                            if (mapObject.getVisibilityLevelByMapIds() == null) {
                                mapObject.setVisibilityLevelByMapIds(new HashMap<String, Integer>());
                            }
                            mapObject.getVisibilityLevelByMapIds().put(mapIdF, currentValue);
                        }
                    });
                    // With no table, or no entry for this map, the selector defaults to 999999.
                    // For example, an object whose table holds only another map's id still shows
                    // the only-you label here.
                    if (mapObject.getVisibilityLevelByMapIds() == null) {
                        visibilityLevelSelector.setValue(999999);
                    } else if (mapObject.getVisibilityLevelByMapIds().get(mapIdF) == null) {
                        visibilityLevelSelector.setValue(999999);
                    } else {
                        visibilityLevelSelector.setValue(mapObject.getVisibilityLevelByMapIds().get(mapIdF));
                    }
                    // Inserted before the current first row, so the selector always heads the
                    // layout whatever rows already exist.
                    if (view.verticalScrollLayout().getRows().size() == 0) {
                        view.verticalScrollLayout().addRow(visibilityLevelSelector);
                    } else {
                        view.verticalScrollLayout().insertRowBefore(visibilityLevelSelector, view.verticalScrollLayout().getRows().get(0));
                    }
                } else if (MapObject.POIType.EMERGENCY.equals(mapObject.getPOIType()) || MapObject.POIType.TERRAIN_REPORT.equals(mapObject.getPOIType())) {
                    if (mapObject.getVisibilityLevelByMapIds() == null) {
                        mapObject.setVisibilityLevelByMapIds(new HashMap<String, Integer>());
                    }
                    mapObject.getVisibilityLevelByMapIds().put(mapId, 5000);
                    canSwitchToEditMode = true;
                } else {
                    // Any other type without permission stays read-only; can is false here.
                    canSwitchToEditMode = can;
                }
                // True for users with EDIT_MAP and for emergency or terrain reports; this value
                // alone picks the editable or the read-only form.
                boolean switchToEditMode = can || canSwitchToEditMode;
                setupForm(switchToEditMode, canDeleteMapObject);
            }
        });
    }

    /**
     * Pairs with setup; until it runs, the object keeps notifying this controller, which keeps
     * reformatting the summary on location changes.
     */
    public void unsetup() {
        mapObject.unsubscribe(mapObjectObserver);
    }

    /**
     * inViewMode is set before the modified flag is applied again, so an object with unsaved
     * changes now shows the collapsed save button.
     */
    public void switchToViewMode() {
        view.switchToViewMode();
        inViewMode = true;
        if (MapObject.POIType.EMERGENCY.equals(mapObject.getPOIType()) || MapObject.POIType.TERRAIN_REPORT.equals(mapObject.getPOIType())) {
            view.changeIconButton().hide(false);
        } else {
            view.changeIconButton().hide(false);
        }
        setMapObjectHasModifications(mapObject.isModified());
    }

    /**
     * Users never granted editing get the scroll layout hidden instead of a mode change. Before
     * the permission callback arrives, every caller lands in that branch.
     */
    public void switchToEditMode() {
        if (canSwitchToEditMode) {
            view.switchToEditMode();
            inViewMode = false;
            if (MapObject.POIType.EMERGENCY.equals(mapObject.getPOIType()) || MapObject.POIType.TERRAIN_REPORT.equals(mapObject.getPOIType())) {
                view.changeIconButton().hide(false);
            } else {
                view.changeIconButton().hide(false);
            }
            setMapObjectHasModifications(mapObject.isModified());
        } else {
            view.verticalScrollLayout().show(false);
        }
    }

    /**
     * Order matters. The row builders assign imageGalleryRow and add the HEADER, MAIN and FOOTER
     * hook rows, and loadPhotos and the controllers created in loadForms need those already in
     * place.
     */
    private void setupForm(boolean canEditForm, boolean canDeleteMapObject) {
        if (canEditForm) {
            setupEditForm(canDeleteMapObject);
        } else {
            setupReadOnlyForm();
        }
        setMapObjectHasModifications(mapObject.isModified());
        loadPhotos();
        loadVideos();
        // Read-only forms request a scope with the _readonly suffix; editable ones use the plain
        // POI-type scope.
        String readonly = canEditForm ? null : "_readonly";
        loadForms(readonly);
        if (canEditForm) {
            view.switchToEditMode();
        } else {
            view.switchToViewMode();
        }
    }

    /**
     * Builds the editable layout in this order: visibility selector, header hook, observation,
     * main hook, creation date, author, photo gallery, footer hook. It then wires the action
     * buttons and ends with the report button.
     */
    private void setupEditForm(boolean canDeleteMapObject) {
        // For emergency and terrain reports without EDIT_MAP, setup added no selector, so this one
        // becomes the top row; otherwise the check below leaves it unused.
        VSLSingleSelectorRow visibilityLevelSelector =
                new VSLSingleSelectorRow<Integer, Integer>(tokenResolver, null, resourceManager,
                        resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_LABEL));
        visibilityLevelSelector.addPossibleValue(999999);
        visibilityLevelSelector.addPossibleValue(5000);
        visibilityLevelSelector.addPossibleValue(0);
        visibilityLevelSelector.setPossibleValueToDisplayValueConverter(new VSLSelectorRow.ValueConverter<Integer, String>() {
            @Override
            public String toValue(Integer from) {
                if (from.equals(999999)) {
                    return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_ONLY_YOU);
                } else if (from < 999999 && from > 0) {
                    return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_YOUR_TEAM);
                } else if (from.equals(0)) {
                    return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_EVERYBODY);
                }
                return null;
            }
        });
        visibilityLevelSelector.setPossibleValueToValueConverter(new VSLSelectorRow.ValueConverter<Integer, Integer>() {
            @Override
            public Integer toValue(Integer from) {
                return from;
            }
        });
        visibilityLevelSelector.setValueToDisplayValueConverter(new VSLSelectorRow.ValueConverter<Integer, String>() {
            @Override
            public String toValue(Integer from) {
                if (from.equals(999999)) {
                    return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_ONLY_YOU);
                } else if (from < 999999 && from > 0) {
                    return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_YOUR_TEAM);
                } else if (from.equals(0)) {
                    return resourceManager.getString(MapObjectDetailResources.VISIBLE_BY_EVERYBODY);
                }
                return null;
            }
        });
        visibilityLevelSelector.setOnValueChangedListener(new VSLFormRow.OnValueChangedListener<Integer>() {
            @Override
            public void onValueChanged(Integer currentValue) {
                if (mapObject.getVisibilityLevelByMapIds() == null) {
                    mapObject.setVisibilityLevelByMapIds(new HashMap<String, Integer>());
                }
                // Writes under the mapId field, the same key that setup's selector and the forced
                // report level use.
                mapObject.getVisibilityLevelByMapIds().put(mapId, currentValue);
            }
        });
        if (mapObject.getVisibilityLevelByMapIds() == null) {
            visibilityLevelSelector.setValue(999999);
        } else if (mapObject.getVisibilityLevelByMapIds().get(mapId) == null) {
            visibilityLevelSelector.setValue(999999);
        } else {
            visibilityLevelSelector.setValue(mapObject.getVisibilityLevelByMapIds().get(mapId));
        }
        // Adds the selector only when the first row is not already a single selector, so a
        // selector that setup inserted is not repeated.
        if (view.verticalScrollLayout().getRows().size() == 0) {
            view.verticalScrollLayout().addRow(visibilityLevelSelector);
        } else if (!(view.verticalScrollLayout().getRows().get(0) instanceof VSLSingleSelectorRow)) {
            view.verticalScrollLayout().insertRowBefore(visibilityLevelSelector, view.verticalScrollLayout().getRows().get(0));
        }

        // Hook rows mark where the HEADER, MAIN and FOOTER form controllers insert their
        // server-defined rows. The observation sits between header and main; the date, author and
        // gallery sit between main and footer.
        view.verticalScrollLayout().addRow(new VSLFormUIHookRow(Form.UIHook.HEADER));

        VSLMultilineTextInputRow observationRow = new VSLMultilineTextInputRow(tokenResolver, null, resourceManager, resourceManager.getString(MapObjectDetailResources.OBSERVATIONS), 10, null);
        observationRow.setOnValueChangedListener(new VSLFormRow.OnValueChangedListener<String>() {
            @Override
            public void onValueChanged(String currentValue) {
                mapObject.setObservation(new MultiValue<String>(currentValue));
                setMapObjectHasModifications(true);
            }
        });
        // resourceManager resolves the MultiValue observation to a single display string.
        observationRow.setValue(resourceManager.getString(mapObject.getObservation()));
        view.verticalScrollLayout().addRow(observationRow);

        view.verticalScrollLayout().addRow(new VSLFormUIHookRow(Form.UIHook.MAIN));

        VSLDatePickerRow datePickerRow = new VSLDatePickerRow(tokenResolver, null, resourceManager, resourceManager.getString(MapObjectDetailResources.CREATION_DATE));
        // A non-positive creation date is shown as 0; for example -5 becomes 0, while 1200 stays
        // 1200.
        datePickerRow.setValue(mapObject.getCreationDate() > 0 ? mapObject.getCreationDate() : 0);
        datePickerRow.setOnValueChangedListener(new VSLFormRow.OnValueChangedListener<Long>() {
            @Override
            public void onValueChanged(Long currentValue) {
                mapObject.setCreationDate(currentValue);
                setMapObjectHasModifications(true);
            }
        });
        view.verticalScrollLayout().addRow(datePickerRow);

        VSLTextInputRow createdByRow = new VSLTextInputRow(tokenResolver, null, resourceManager, resourceManager.getString(MapObjectDetailResources.CREATED_BY), null);
        createdByRow.setValue(mapObject.getCreatedBy());
        createdByRow.setOnValueChangedListener(new VSLFormRow.OnValueChangedListener<String>() {
            @Override
            public void onValueChanged(String currentValue) {
                mapObject.setCreatedBy(currentValue);
                setMapObjectHasModifications(true);
            }
        });
        view.verticalScrollLayout().addRow(createdByRow);

        // Add opens the camera; remove asks for confirmation and then deletes the photo on the
        // server.
        imageGalleryRow = new VSLImageGalleryRow(tokenResolver, null, resourceManager, null, true, true, new ImageGalleryControl.OnAddButtonListener() {
            @Override
            public void handleAddButtonTouched() {
                handleAddPhoto();
            }
        }, new ImageGalleryControl.OnRemoveButtonListener() {
            @Override
            public void handleRemoveButtonTouched(int imageIndex) {
                handleRemovePhoto(imageIndex);
            }
        });
        view.verticalScrollLayout().addRow(imageGalleryRow);

        view.verticalScrollLayout().addRow(new VSLFormUIHookRow(Form.UIHook.FOOTER));

        // The collapsed save button saves with closeAfterSave true, which also shows the
        // completion alert; the full save button below passes false.
        view.collapsedSaveButton().setTitle(resourceManager.getString(MapObjectDetailResources.SAVE_BUTTON));
        view.collapsedSaveButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                saveMapObject(true);
            }
        });

        view.dragButton().setTitle(resourceManager.getString(MapObjectDetailResources.MOVE_BUTTON));
        view.dragButton().hide(false);
        view.dragButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                handleDragButtonClicked();
            }
        });

        // Reports get no icon-change handler; every other type gets a title and a click handler
        // that opens the pin image selector.
        if (MapObject.POIType.EMERGENCY.equals(mapObject.getPOIType()) || MapObject.POIType.TERRAIN_REPORT.equals(mapObject.getPOIType())) {
            view.changeIconButton().hide(false);
        } else {
            view.changeIconButton().setTitle(resourceManager.getString(MapObjectDetailResources.CHANGE_ICON_BUTTON));
            view.changeIconButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl control) {
                    handleChangeIconButtonClicked();
                }
            });
            view.changeIconButton().hide(false);
        }
        view.saveButton().setTitle(resourceManager.getString(MapObjectDetailResources.SAVE_BUTTON));
        view.saveButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                saveMapObject(false);
            }
        });
        // The delete action is wired only when the caller allowed deletion.
        if (!canDeleteMapObject) {
            view.deleteButton().hide(false);
        } else {
            view.deleteButton().setTitle(resourceManager.getString(MapObjectDetailResources.DELETE_BUTTON));
            view.deleteButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl control) {
                    deleteMapObject();
                }
            });
            view.deleteButton().show(false);
        }
        // Switching to view mode before notifying the listener lets the collapsed save button
        // reflect unsaved changes once the panel is closed.
        view.closeButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                switchToViewMode();
                listener.handleClose();
            }
        });

        // Sharing is wired for every type except emergency and terrain reports.
        if (!MapObject.POIType.EMERGENCY.equals(mapObject.getPOIType()) && !MapObject.POIType.TERRAIN_REPORT.equals(mapObject.getPOIType())) {
            view.shareButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl control) {
                    shareMapObject();
                }
            });
            view.shareButton().show(false);
        } else {
            view.shareButton().hide(false);
        }

        // The report button's visibility comes from its own permission check, separate from
        // EDIT_MAP.
        setupSendReportButton();
    }

    /**
     * Read-only layout keeps the hook rows so the forms still render, and leaves out the
     * visibility, date and author rows. It hides the save, icon, delete and share buttons; close
     * and the report button stay active.
     */
    private void setupReadOnlyForm() {
        view.verticalScrollLayout().addRow(new VSLFormUIHookRow(Form.UIHook.HEADER));

        VSLMultilineTextInputRow observationRow = new VSLMultilineTextInputRow(tokenResolver, null, resourceManager, resourceManager.getString(MapObjectDetailResources.OBSERVATIONS), 10, null);
        observationRow.setReadOnly(true);
        observationRow.setValue(resourceManager.getString(mapObject.getObservation()));
        view.verticalScrollLayout().addRow(observationRow);

        view.verticalScrollLayout().addRow(new VSLFormUIHookRow(Form.UIHook.MAIN));

        // The gallery is built with false where the edit form passes true; its add and remove
        // handlers are still wired.
        imageGalleryRow = new VSLImageGalleryRow(tokenResolver, null, resourceManager, null, false, false, new ImageGalleryControl.OnAddButtonListener() {
            @Override
            public void handleAddButtonTouched() {
                handleAddPhoto();
            }
        }, new ImageGalleryControl.OnRemoveButtonListener() {
            @Override
            public void handleRemoveButtonTouched(int imageIndex) {
                handleRemovePhoto(imageIndex);
            }
        });
        view.verticalScrollLayout().addRow(imageGalleryRow);

        view.verticalScrollLayout().addRow(new VSLFormUIHookRow(Form.UIHook.FOOTER));

        view.collapsedSaveButton().hide(false);

        view.changeIconButton().hide(false);

        view.saveButton().hide(false);

        view.deleteButton().hide(false);

        view.closeButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                switchToViewMode();
                listener.handleClose();
            }
        });

        view.shareButton().hide(false);

        setupSendReportButton();
    }

    /**
     * Asks for both report permissions on this specific object. Emergency and terrain reports each
     * depend on their own flag, normal objects depend on the overall result, and any other type
     * leaves the button as it was.
     */
    private void setupSendReportButton() {
        List<Permission> permissions = ArrayUtils.newList(
                Permission.SEE_EMERGENCY_REPORT,
                Permission.SEE_TERRAIN_REPORT);
        SecurityContext context = SecurityContext.create()
                .forPublisher(publisherId)
                .forMapBundle(bundleId)
                .forMap(mapId)
                .forMapObject(mapObject.getId());
        securityManager.can(permissions, context, new SecurityManager.CanCallback() {
            @Override
            public void handleCan(boolean can, Map<Permission, Boolean> permissions) {
                if (MapObject.POIType.EMERGENCY.equals(mapObject.getPOIType())) {
                    // Only an entry equal to true shows the button; false or any other value hides
                    // it.
                    if (ObjectUtils.areValuesEqual(permissions.get(Permission.SEE_EMERGENCY_REPORT), true)) {
                        view.sendReportButton().show(false);
                    } else {
                        view.sendReportButton().hide(false);
                    }
                } else if (MapObject.POIType.TERRAIN_REPORT.equals(mapObject.getPOIType())) {
                    if (ObjectUtils.areValuesEqual(permissions.get(Permission.SEE_TERRAIN_REPORT), true)) {
                        view.sendReportButton().show(false);
                    } else {
                        view.sendReportButton().hide(false);
                    }
                } else if (MapObject.POIType.NORMAL.equals(mapObject.getPOIType())) {
                    if (can) {
                        view.sendReportButton().show(false);
                    } else {
                        view.sendReportButton().hide(false);
                    }
                }
            }
        });
        // The click handler is attached at once, without waiting for the asynchronous visibility
        // decision.
        view.sendReportButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                handleSendReport();
            }
        });
    }

    /**
     * Resolves the MultiValue name to a string; null, empty and whitespace-only all count as no
     * name.
     */
    private boolean isMapObjectHaveName() {
        String name = resourceManager.getValue(mapObject.getName());
        return name != null && !name.trim().isEmpty();
    }

    /**
     * Falls back to the localized default name, so the label never shows blank.
     */
    private String getMapObjectName() {
        if (!isMapObjectHaveName()) {
            return resourceManager.getString(MapObjectDetailResources.MAP_OBJECT_DEFAULT_NAME);
        }
        return resourceManager.getValue(mapObject.getName());
    }

    /**
     * Rounds each coordinate to six decimals and puts the localized location label in front. For
     * example, latitude 45.1234567 scales to 45123456.7, rounds to 45123457 and reads 45.123457.
     */
    private void formatSummaryLabel() {
        Location location = mapObject.getLocation();
        if (location != null) {
            double latitude = (double) Math.round(location.getLatitude() * 1000000d) / 1000000d;
            double longitude = (double) Math.round(location.getLongitude() * 1000000d) / 1000000d;
            String location_String = resourceManager.getString(MapObjectDetailResources.LOCATION);
            // The coordinates are appended right after the label text, with a comma and a space
            // between them, so any separator after the label must come from the resource string.
            String summary = location_String + latitude + ", " + longitude;
            view.summaryLabel().setText(summary);
        } else {
            view.summaryLabel().setText(null);
        }
    }

    /**
     * Anonymous users may save only emergency and terrain reports; any other type prompts for
     * login first.
     */
    private void saveMapObject(final boolean closeAfterSave) {
        if (!isLoggedIn() && !MapObject.POIType.TERRAIN_REPORT.equals(mapObject.getPOIType()) && !MapObject.POIType.EMERGENCY.equals(mapObject.getPOIType())) {
            askForLogin();
        } else {
            // The indicator stays up across both the object save and the form save, and every exit
            // path hides it again.
            view.loadingIndicator().show(true);
            // The input text is read again at save time; a blank or whitespace-only entry clears
            // the name rather than saving spaces.
            String mapObjectName = view.nameTextInput().getText();
            if (mapObjectName != null && !mapObjectName.trim().isEmpty()) {
                mapObject.setName(new MultiValue<String>(mapObjectName));
            } else {
                mapObject.setName(null);
            }
            // Reports are flagged as ready to report on every save.
            if (MapObject.POIType.TERRAIN_REPORT.equals(mapObject.getPOIType()) || MapObject.POIType.EMERGENCY.equals(mapObject.getPOIType())) {
                mapObject.setReadyToReport(true);
            }
            // The object is saved first and the three forms only after that succeeds, so form data
            // is not written for an object the server rejected.
            mapObjectService.saveMapObject(authenticationManager.getAuthenticatedUser(), publisherId, bundleId, mapId, mapObject, new BaseOndagoAPIService.WriteCallback() {
                @Override
                public void handleSuccess() {
                    saveForm(new BaseOndagoAPIService.WriteCallback() {
                        @Override
                        public void handleSuccess() {
                            // Only full success clears the modified flag and informs the listener;
                            // after either failure the object stays marked modified.
                            setMapObjectHasModifications(false);
                            view.loadingIndicator().hide(true);
                            listener.handleMapObjectSaved(mapObject);
                            if (closeAfterSave) {
                                String title = resourceManager.getString(MapObjectDetailResources.SAVE_COMPLETED_TITLE);
                                String message = resourceManager.getString(MapObjectDetailResources.SAVE_COMPLETED_MESSAGE);
                                view.actionConfirmationAlert().show(title, message);
                            }
                        }
                        @Override
                        public void handleFailure(OndagoError e) {
                            view.loadingIndicator().hide(true);
                            String title = resourceManager.getString(MapObjectDetailResources.ERROR_HAS_OCCURRED);
                            String message = resourceManager.getString(MapObjectDetailResources.ERROR_SAVING_MAP_OBJECT);
                            view.errorAlert().show(title, message);
                        }
                    });
                }

                @Override
                public void handleFailure(OndagoError e) {
                    view.loadingIndicator().hide(true);
                    String title = resourceManager.getString(MapObjectDetailResources.ERROR_HAS_OCCURRED);
                    String message = resourceManager.getString(MapObjectDetailResources.ERROR_SAVING_MAP_OBJECT);
                    view.errorAlert().show(title, message);
                }
            });
        }
    }

    /**
     * An object with no id was never saved, so it is removed by notifying the listener, with no
     * confirmation and no server call. A saved object needs a logged-in user and a yes in the
     * confirmation.
     */
    private void deleteMapObject() {
        if (mapObject.getId() != null) {
            if (isLoggedIn()) {
                // The close listener is registered again on each delete request, replacing the
                // previous one before the alert is shown.
                view.deleteConfirmAlert().setOnCloseListener(new AlertWithYesNoButtonControl.OnCloseListener() {
                    @Override
                    public void onYes() {
                        view.loadingIndicator().show(true);
                        // After the server deletes it, the same object instance is handed to the
                        // listener.
                        mapObjectService.deleteMapObject(authenticationManager.getAuthenticatedUser(), publisherId, bundleId, mapId, mapObject, new BaseOndagoAPIService.WriteCallback() {
                            @Override
                            public void handleSuccess() {
                                view.loadingIndicator().hide(true);
                                listener.handleMapObjectDeleted(mapObject);
                            }

                            @Override
                            public void handleFailure(OndagoError e) {
                                view.loadingIndicator().hide(true);
                                String title = resourceManager.getString(MapObjectDetailResources.ERROR_HAS_OCCURRED);
                                String message = resourceManager.getString(MapObjectDetailResources.ERROR_DELETING_MAP_OBJECT);
                                view.errorAlert().show(title, message);
                            }
                        });
                    }

                    // Declining leaves the object and the view unchanged.
                    @Override
                    public void onNo() {

                    }
                });
                String title = resourceManager.getString(MapObjectDetailResources.DELETE_CONFIRM_TITLE);
                String message = resourceManager.getString(MapObjectDetailResources.DELETE_CONFIRM_MESSAGE);
                view.deleteConfirmAlert().show(title, message);
            } else {
                askForLogin();
            }
        } else {
            listener.handleMapObjectDeleted(mapObject);
        }
    }

    /**
     * A null user and an anonymous user both count as logged out.
     */
    private boolean isLoggedIn() {
        AuthenticatedUser user = authenticationManager.getAuthenticatedUser();
        return user != null && !user.isAnonymous();
    }

    /**
     * Does nothing for a real user; otherwise it offers login. Returning from login or cancelling
     * hides the loading indicator in case a save had shown it, and the neutral button does
     * nothing.
     */
    private void askForLogin() {
        AuthenticatedUser user = authenticationManager.getAuthenticatedUser();
        if (user == null || user.isAnonymous()) {
            view.askForLoginAlert().setOnCloseListener(new AlertWithButtonsControl.OnCloseListener() {
                @Override
                public void onCloseWithPositiveActionButton() {
                    navigationManager.navigateToUserLogin(false, new NavigationManager.NavigationManagerCallback<Boolean>() {
                        @Override
                        public void handleNavigateBack(Boolean result) {
                            view.loadingIndicator().hide(true);
                        }
                    });
                }

                @Override
                public void onCloseWithNeutralActionButton() {

                }

                @Override
                public void onCloseWithCancelButton() {
                    view.loadingIndicator().hide(true);
                }
            });
            String title = resourceManager.getString(MapObjectDetailResources.YOU_MUST_BE_LOGGED_IN_TITLE);
            String message = resourceManager.getString(MapObjectDetailResources.YOU_MUST_BE_LOGGED_IN_MESSAGE);
            String actionButton = resourceManager.getString(MapObjectDetailResources.YOU_MUST_BE_LOGGED_ACTION_BUTTON);
            String cancelButton = resourceManager.getString(MapObjectDetailResources.YOU_MUST_BE_LOGGED_CANCEL_BUTTON);
            view.askForLoginAlert().show(title, message, actionButton, cancelButton);
        }
    }

    /**
     * The collapsed save button shows only when there are changes and the panel is in view mode.
     * For example, after edits in edit mode, switchToViewMode applies isModified again with
     * inViewMode true and reveals it. The flag is also written back to the model, where
     * shareMapObject reads it.
     */
    private void setMapObjectHasModifications(boolean hasModifications) {
        if (hasModifications) {
            if (inViewMode) {
                view.collapsedSaveButton().show(true);
            } else {
                view.collapsedSaveButton().hide(true);
            }
        } else {
            view.collapsedSaveButton().hide(true);
        }
        mapObject.setModified(hasModifications);
    }

    /**
     * Runs only after a form builder has created the gallery. On success the fetched list replaces
     * mapObjectMedias, and each media that has a bitmap is added to the gallery while the others
     * are skipped. On failure the list becomes empty, so later uploads and removals still have a
     * list.
     */
    private void loadPhotos() {
        if (imageGalleryRow != null) {
            imageGalleryRow.showProgress(0);
            mapObjectService.loadMapObjectImages(publisherId, mapObject.getId(), new MapObjectService.MediaDownloadCallback() {
                @Override
                public void handleSuccess(List<Media> mapObjectMedias) {
                    MapObjectDetailController.this.mapObjectMedias = mapObjectMedias;
                    for (Media media : mapObjectMedias) {
                        GenericBitmap photo = media.getBitmap();
                        if (photo != null) {
                            imageGalleryRow.addImage(photo);
                        }
                    }
                    imageGalleryRow.hideProgress();
                }
                @Override
                public void handleFailure(OndagoError e) {
                    mapObjectMedias = new ArrayList<Media>();
                    imageGalleryRow.hideProgress();
                }
            });

        }
    }

    /**
     * Runs only when a video gallery row is present. Like loadPhotos, it replaces mapObjectMedias
     * with the fetched list, or with an empty one on failure.
     */
    private void loadVideos() {
        if (videoRecordGalleryRow != null) {
            videoRecordGalleryRow.showProgress(0);
            mapObjectService.loadMapObjectVideos(publisherId, mapObject.getId(), new MapObjectService.MediaDownloadCallback() {
                @Override
                public void handleSuccess(List<Media> mapObjectMedias) {
                    MapObjectDetailController.this.mapObjectMedias = mapObjectMedias;
                    for (Media media: mapObjectMedias) {
                        media.getVideoPath();
                    }
                    videoRecordGalleryRow.hideProgress();
                }
                @Override
                public void handleFailure(OndagoError e) {
                    mapObjectMedias = new ArrayList<Media>();
                    videoRecordGalleryRow.hideProgress();
                }
            });

        }
    }

    /**
     * A cancelled capture does nothing, a capture error shows an alert, and a taken photo goes
     * straight to upload.
     */
    private void handleAddPhoto() {
        cameraManager.takePhoto(new CameraManager.CameraManagerCallback() {
            @Override
            public void handlePhotoTaken(GenericBitmap photo)     {
                saveAddedPhoto(photo);
            }
            @Override
            public void handlePhotoNotTaken() {
                // nothing to do
            }
            @Override
            public void handleErrorWhileTakingPhoto(OndagoError e) {
                String title = resourceManager.getString(MapObjectDetailResources.ERROR_HAS_OCCURRED);
                String message = resourceManager.getString(MapObjectDetailResources.ERROR_ADDING_PHOTO);
                view.errorAlert().show(title, message);
            }
        });
    }

    /**
     * Removal needs a logged-in user and a confirmation; the index is final so the confirm handler
     * removes the photo that was touched.
     */
    private void handleRemovePhoto(final int imageIndex) {
        if (isLoggedIn()) {
            view.deletePhotoConfirmAlert().setOnCloseListener(new AlertWithYesNoButtonControl.OnCloseListener() {
                @Override
                public void onYes() {
                    removePhoto(imageIndex);
                }

                @Override
                public void onNo() {
                    // do nothing
                }
            });
            String title = resourceManager.getString(MapObjectDetailResources.DELETE_PHOTO_CONFIRM_TITLE);
            String message = resourceManager.getString(MapObjectDetailResources.DELETE_PHOTO_CONFIRM_MESSAGE);
            view.deletePhotoConfirmAlert().show(title, message);
        } else {
            askForLogin();
        }
    }

    /**
     * An unsaved object gets a random UUID so the upload has an id to attach to; the object itself
     * is not saved here.
     */
    private void saveAddedPhoto(final GenericBitmap photo) {
        if (mapObject.getId() == null) {
            mapObject.setId(UUID.randomUUID().toString());
        }
        // Upload progress drives the gallery's progress display. The media list and the gallery
        // grow only after success, and the new image is then selected as the last one.
        mapObjectService.addImageToMapObject(authenticationManager.getAuthenticatedUser(), publisherId, mapObject.getId(),
                photo, new MapObjectService.MediaSavedCallback() {
            @Override
            public void handleSuccess(Media media) {
                imageGalleryRow.hideProgress();
                if (mapObjectMedias == null) {
                    mapObjectMedias = new ArrayList<Media>();
                }
                mapObjectMedias.add(media);
                imageGalleryRow.addImage(photo);
                imageGalleryRow.selectImage(imageGalleryRow.getImageCount() - 1);
                // After a successful upload, a network check decides whether to warn that the
                // photo was kept locally: any quality other than GOOD, or a failed check, shows
                // the info alert.
                networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
                    @Override
                    public void handleSuccess(NetworkManager.NetworkConnectionQuality quality) {
                        if (!NetworkManager.NetworkConnectionQuality.GOOD.equals(quality)) {
                            String title = resourceManager.getString(MapObjectDetailResources.PHOTO_SAVED_LOCALLY_TITLE);
                            String message = resourceManager.getString(MapObjectDetailResources.PHOTO_SAVED_LOCALLY_MESSAGE);
                            view.infoAlert().show(title, message);
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError e) {
                        String title = resourceManager.getString(MapObjectDetailResources.PHOTO_SAVED_LOCALLY_TITLE);
                        String message = resourceManager.getString(MapObjectDetailResources.PHOTO_SAVED_LOCALLY_MESSAGE);
                        view.infoAlert().show(title, message);
                    }
                });
            }
            @Override
            public void handleFailure(OndagoError e) {
                imageGalleryRow.hideProgress();
                String title = resourceManager.getString(MapObjectDetailResources.ERROR_HAS_OCCURRED);
                String message = resourceManager.getString(MapObjectDetailResources.ERROR_ADDING_PHOTO);
                view.errorAlert().show(title, message);
            }
            @Override
            public void handleProgress(double progress) {
                imageGalleryRow.showProgress(progress);
            }
        });
    }

    /**
     * An index beyond the media list is ignored. The gallery image and the list entry at that same
     * index are removed only after the server confirms.
     */
    private void removePhoto(final int index) {
        if (index < mapObjectMedias.size()) {
            final Media media = mapObjectMedias.get(index);
            String mapObjectId = mapObject.getId();
            mapObjectService.removeImageFromMapObject(publisherId, mapObjectId, media.getId(), new BaseOndagoAPIService.WriteCallback() {
                @Override
                public void handleSuccess() {
                    imageGalleryRow.removeImage(index);
                    mapObjectMedias.remove(index);
                }

                @Override
                public void handleFailure(OndagoError e) {
                    String title = resourceManager.getString(MapObjectDetailResources.ERROR_HAS_OCCURRED);
                    String message = resourceManager.getString(MapObjectDetailResources.ERROR_REMOVING_PHOTO);
                    view.errorAlert().show(title, message);
                }
            });
        }
    }

    /**
     * Toggles whether the object can be dragged on the map; the model alone carries the change.
     */
    private void handleDragButtonClicked() {
        mapObject.setDraggable(!mapObject.isDraggable());
    }

    /**
     * Opens the pin picker, and a null result means nothing was picked. The chosen image's id is
     * written into the default style along with a freshly built icon bitmap, so the change exists
     * locally before any save.
     */
    private void handleChangeIconButtonClicked() {
        navigationManager.navigateToImageSelector(GenericBitmapFactory.ImageSet.MAP_OBJECT_PINS, new NavigationManager.NavigationManagerCallback<Object>() {

            @Override
            public void handleNavigateBack(Object result) {
                if (result != null) {
                    GenericBitmap image = (GenericBitmap) result;
                    MapStyle mapStyle = mapObject.getStyle().getDefaultValue();
                    mapStyle.setEmbeddedIconId(image.getId());
                    mapStyle.setImageBitmap(bitmapFactory.createMapObjectMapIconFromId(image.getId()));
                    AuthenticatedUser user =  authenticationManager.getAuthenticatedUser();
                    // For anonymous users the listener is told right away and nothing is saved.
                    // Logged-in users save first; if that fails the listener is not told, although
                    // the style was already changed.
                    if (user == null || user.isAnonymous()) {
                        listener.handleMapObjectIconChanged(mapObject);
                    } else {
                        mapObjectService.saveMapObject(user, publisherId, bundleId, mapId, mapObject, new BaseOndagoAPIService.WriteCallback() {
                            @Override
                            public void handleSuccess() {
                                listener.handleMapObjectIconChanged(mapObject);
                            }

                            @Override
                            public void handleFailure(OndagoError e) {
                                String title = resourceManager.getString(MapObjectDetailResources.ERROR_HAS_OCCURRED);
                                String message = resourceManager.getString(MapObjectDetailResources.ERROR_CHANGING_MAP_OBJECT_ICON);
                                view.errorAlert().show(title, message);
                            }
                        });
                    }
                }
            }

        });
    }

    /**
     * Controllers are created once and reused so saveForm can find them. The scope joins the
     * lower-cased POI type and the suffix with an underscore: a type whose toString is EMERGENCY
     * gives emergency with no suffix, or emergency__readonly with the _readonly suffix. With no
     * POI type, the suffix is used alone.
     */
    private void loadForms(String scope) {
        if (headerFormController == null) {
            headerFormController = new VSLFormController(formService, vslRowFactory, view.verticalScrollLayout(), Form.UIHook.HEADER);
        }
        if (mainFormController == null) {
            mainFormController = new VSLFormController(formService, vslRowFactory,view.verticalScrollLayout(), Form.UIHook.MAIN);
        }
        if (footerFormController == null) {
            footerFormController = new VSLFormController(formService, vslRowFactory, view.verticalScrollLayout(), Form.UIHook.FOOTER);
        }
        String basicScope = mapObject.getPOIType() != null ? mapObject.getPOIType().toString().toLowerCase() : null;
        if (scope != null) {
            if (basicScope != null) {
                scope = basicScope + "_" + scope;
            }
        } else {
            scope = basicScope;
        }
        // Each hook gets its own field event processor bound to the same map object, so field
        // events from any of the three forms act on that object.
        headerFormController.setupForMapObject(publisherId, mapObject.getId(), Form.UIHook.HEADER, scope, new MapObjectFormFieldEventProcessor(
                formService, logService, bitmapFactory, objectComparator, publisherId, bundleId, mapId, mapObject), mapObject);
        mainFormController.setupForMapObject(publisherId, mapObject.getId(), Form.UIHook.MAIN, scope, new MapObjectFormFieldEventProcessor(
                formService, logService, bitmapFactory, objectComparator, publisherId, bundleId, mapId, mapObject), mapObject);
        footerFormController.setupForMapObject(publisherId, mapObject.getId(), Form.UIHook.FOOTER, scope, new MapObjectFormFieldEventProcessor(
                formService, logService, bitmapFactory, objectComparator, publisherId, bundleId, mapId, mapObject), mapObject);
    }

    /**
     * Saves header, then main, then footer, each only after the previous one succeeded. The first
     * failure goes straight to the caller, and the footer's outcome is passed through unchanged.
     */
    private void saveForm(final BaseOndagoAPIService.WriteCallback callback) {
        headerFormController.saveFormForMapObject(publisherId, mapObject.getId(), new BaseOndagoAPIService.WriteCallback() {
            @Override
            public void handleSuccess() {
                mainFormController.saveFormForMapObject(publisherId, mapObject.getId(), new BaseOndagoAPIService.WriteCallback() {
                    @Override
                    public void handleSuccess() {
                        footerFormController.saveFormForMapObject(publisherId, mapObject.getId(), callback);
                    }

                    @Override
                    public void handleFailure(OndagoError e) {
                        callback.handleFailure(e);
                    }
                });
            }

            @Override
            public void handleFailure(OndagoError e) {
                callback.handleFailure(e);
            }
        });
    }

    /**
     * Unsaved changes block sharing, so the server's report matches what the user sees. Otherwise
     * the server's HTML report is fetched and shared with other apps, and a null body counts as an
     * error.
     */
    private void shareMapObject() {
        if (mapObject.isModified()) {
            String title = resourceManager.getString(MapObjectDetailResources.YOU_MUST_SAVE_FIRST_BEFORE_SHARING_TITLE);
            String message = resourceManager.getString(MapObjectDetailResources.YOU_MUST_SAVE_FIRST_BEFORE_SHARING_MESSAGE);
            view.errorAlert().show(title, message);
        } else {
            view.loadingIndicator().show(true);
            mapObjectService.loadMapObjectHTMLReport(publisherId, mapObject.getId(), new BaseOndagoAPIService.ReadCallback<String>() {
                @Override
                public void handleSuccess(String html) {
                    if (html != null) {
                        shareInformationManager.shareHTMLWithOtherApps(html, null);
                    } else {
                        String title = resourceManager.getString(MapObjectDetailResources.ERROR_HAS_OCCURRED);
                        String message = resourceManager.getString(MapObjectDetailResources.ERROR_SHARING_INFORMATION);
                        view.errorAlert().show(title, message);
                    }
                    view.loadingIndicator().hide(true);
                }

                @Override
                public void handleFailure(OndagoError e) {
                    view.loadingIndicator().hide(true);
                    String title = resourceManager.getString(MapObjectDetailResources.ERROR_HAS_OCCURRED);
                    String message = resourceManager.getString(MapObjectDetailResources.ERROR_SHARING_INFORMATION);
                    view.errorAlert().show(title, message);
                }
            });
        }
    }

    /**
     * The report goes to the logged-in user's email in the content display language; anonymous
     * users get an error instead of a login prompt.
     */
    private void handleSendReport() {
        final AuthenticatedUser user =  authenticationManager.getAuthenticatedUser();
        if (user == null || user.isAnonymous()) {
            String title = resourceManager.getString(MapObjectDetailResources.ERROR_HAS_OCCURRED);
            String message = resourceManager.getString(MapObjectDetailResources.ERROR_MUST_BE_AUTHENTICATED_TO_RECEIVE_REPORT);
            view.errorAlert().show(title, message);
        } else {
            view.confirmSendReportAlert().setOnCloseListener(new AlertWithYesNoButtonControl.OnCloseListener() {
                @Override
                public void onYes() {
                    // The user is captured when the button is touched, while the language is read
                    // at the moment yes is pressed.
                    sendReport(user.getEmail(), settingsManager.getContentDisplayLanguage());
                }
                @Override
                public void onNo() {
                    // do nothing
                }
            });
            String title = resourceManager.getString(MapObjectDetailResources.SEND_REPORT_CONFIRM_TITLE);
            // The confirmation message is a format string filled with the user's email.
            String message = resourceManager.getFormattedString(resourceManager.getString(MapObjectDetailResources.SEND_REPORT_CONFIRM_MESSAGE), user.getEmail());
            view.confirmSendReportAlert().show(title, message);
        }
    }

    /**
     * The indicator stays up for the call and is hidden on both outcomes, followed by a success or
     * an error alert.
     */
    private void sendReport(String email, String language) {
        view.loadingIndicator().show(true);
        mapObjectService.sendMapObjectHTMLReport(publisherId, mapObject.getId(), email, language, new BaseOndagoAPIService.ReadCallback<Void>() {
            @Override
            public void handleSuccess(Void response) {
                view.loadingIndicator().hide(true);
                String title = resourceManager.getString(MapObjectDetailResources.SEND_REPORT_SUCCESS_TITLE);
                String message = resourceManager.getString(MapObjectDetailResources.SEND_REPORT_SUCCESS_MESSAGE);
                view.successAlert().show(title, message);
            }

            @Override
            public void handleFailure(OndagoError e) {
                view.loadingIndicator().hide(true);
                String title = resourceManager.getString(MapObjectDetailResources.ERROR_HAS_OCCURRED);
                String message = resourceManager.getString(MapObjectDetailResources.ERROR_SENDING_REPORT);
                view.errorAlert().show(title, message);
            }
        });
    }

    /**
     * Created with the instance and subscribed in setup. Only location changes trigger a reaction:
     * the summary is reformatted and the object is marked modified, while changes to other fields
     * are ignored.
     */
    private final Observer<ObjectData<?, ?>> mapObjectObserver = new BaseObserver<ObjectData<?, ?>>() {
        @Override
        public void next(ObjectData<?, ?> data) {
            // Refresh the summary when the map object's location changes
            if ("location".equals(data.getFieldName())) {
                formatSummaryLabel();
                setMapObjectHasModifications(true);
            }
        }
    };
}
