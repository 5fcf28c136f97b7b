/*
 * Runs the map editing workflow: it picks a target data stream, shows on-map edit controls, adds
 * annotations or shape points through the data manager, and then restores the normal map UI. A
 * non-null editedMapDataStreamId marks an edit in progress. editedMapElement and a properties
 * snapshot let a cancelled edit put the element back as it was. setup() must run first so the
 * buttons have titles and listeners. unsetup() drops the view, spec and data manager, so it must
 * come last. prepareUIForMapEdition and unprepareUIForMapEdition are the paired entry and exit
 * points that every edit path passes through.
 */
package com.raldelio.ondagocommon.application.map.workflow;

import com.raldelio.ondagocommon.application.map.NewMapResources;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.gps.GPSLocation;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.map.MapDataManager;
import com.raldelio.ondagocommon.map.MapSpec;
import com.raldelio.ondagocommon.map.model.Annotation;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.Shape;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.map.stream.EvoualaDatasourceMapDataStream;
import com.raldelio.ondagocommon.map.stream.MapDataStream;
import com.raldelio.ondagocommon.map.stream.MapObjectServiceMapDataStream;
import com.raldelio.ondagocommon.map.stream.ShapeEditionMapDataStream;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithInputControl;
import com.raldelio.ondagocommon.ui.control.AlertWithSingleSelectorControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControl;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlLayer;
import com.raldelio.ondagocommon.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EditMapWorkflowController {

	/**
	 * Screen the workflow drives: it answers questions about the detail panel and the map bounds,
	 * and gives access to each control that edit mode shows or hides.
	 */
	public interface MapView {
		boolean isDetailPanelPreviewed();
		void previewDetailPanel();
		void openDetailPanel();
		boolean isDetailPanelOpened();
		void lockDetailPanel();
		void unlockDetailPanel();
		boolean canAddData();
		boolean isLocationWithinMapBounds(Location location);
		NewMapControl mapControl();
		ImageControl bullseyeImage();
		ButtonControl addButton();
		ButtonControl recordActivityButton();
		ButtonControl confirmAddPointButton();
		ButtonControl coordinatesAddButton();
		ButtonControl confirmRemovePointButton();
		ButtonControl cancelButton();
	}

	/**
	 * Not final because unsetup clears it.
	 */
	private MapView mapView;
	private MapDataManager mapDataManager;
	/**
	 * Set by prepareUIForMapEdition and the stream-selection callbacks, and reset to null by
	 * unprepareUIForMapEdition. confirmAddMapElementToMapDataStream does nothing while it is null.
	 */
	private String editedMapDataStreamId;
	/**
	 * Set by startEdition and cleared by stopEdition. isCurrentlyEditingAnnotation reads it.
	 */
	private MapElement editedMapElement;
	/**
	 * Properties taken when startEdition begins, and put back on the map object when stopEdition
	 * is called with cancelled set.
	 */
	private JSONMap mapElementPropertiesBeforeEdition=null;
	/**
	 * Element ids last reported by the screen-centre listener when at least one of them is a
	 * deletable shape point. confirmRemoveMapElementToMapDataStream consumes them.
	 */
	private List<String> editedShapeCenteredMapElementIds;

	private final ResourceManager resourceManager;
	private final AlertManager alertManager;
	private final ApplicationConfiguration appConfig;
	private final GPSManager gpsManager;
	private final AuthenticationManager authenticationManager;
	/**
	 * Not final because unsetup clears it.
	 */
	private MapSpec mapSpec;

	public EditMapWorkflowController(MapView mapView, ResourceManager resourceManager, AlertManager alertManager, ApplicationConfiguration appConfig, MapDataManager mapDataManager, GPSManager gpsManager, AuthenticationManager authenticationManager, MapSpec mapSpec) {
		this.mapView = mapView;
		this.resourceManager = resourceManager;
		this.alertManager = alertManager;
		this.appConfig = appConfig;
		this.mapDataManager = mapDataManager;
		this.gpsManager = gpsManager;
		this.authenticationManager = authenticationManager;
		this.mapSpec = mapSpec;
	}
	
	public void setup() {
		
		// Hiding everything first makes the starting state match a screen that is not editing.
		hideAllOnMapControls();
		
		this.mapView.confirmAddPointButton().setTitle(this.resourceManager.getString(NewMapResources.CONFIRM_ADD_BUTTON));
		this.mapView.confirmAddPointButton().setClickListener(new ButtonControl.OnClickListener() {

			@Override
			public void onClick(ButtonControl buttonControl) {
				// Confirms with no manual location, prefilled properties or source object, not
				// deleted and not centred.
				EditMapWorkflowController.this.confirmAddMapElementToMapDataStream(null, null, null, false, false);
			}
		});

		this.mapView.cancelButton().setTitle(this.resourceManager.getString(NewMapResources.CANCEL_BUTTON));
		this.mapView.cancelButton().setClickListener(new ButtonControl.OnClickListener() {

			@Override
			public void onClick(ButtonControl buttonControl) {
				// Cancel leaves edit mode without opening the detail panel, but it does unlock the
				// panel.
				EditMapWorkflowController.this.unprepareUIForMapEdition(false, true);
			}
		});

		this.mapView.coordinatesAddButton().setTitle(this.resourceManager.getString(NewMapResources.ENTER_MANUALLY_ADD_BUTTON));
		this.mapView.coordinatesAddButton().setClickListener(new ButtonControl.OnClickListener() {

			@Override
			public void onClick(ButtonControl buttonControl) {
				EditMapWorkflowController.this.alertManager.showAlertWithCoordinatesInput(NewMapResources.ENTER_COORDONNES_TITLE, NewMapResources.ENTER_COORDONNES_MESSAGE, NewMapResources.ENTER_COORDONNES_PLACE_HOLDER, null, NewMapResources.OK_BUTTON, NewMapResources.BACK_BUTTON_LOCK_CANCEL_BUTTON, new AlertWithInputControl.OnCloseListener() {
					@Override
					public void onClose(String input) {
						
						// Only non-empty input is normalised. Null, empty or still-invalid text
						// all lead to the same invalid-coordinates alert.
						if (input != null && !input.isEmpty()) {
							input = StringUtils.fixCoordinatesFormat(input);
						}
						if (input == null || input.isEmpty() || !StringUtils.isValidCoordinates(input)) {
							EditMapWorkflowController.this.alertManager.showAlertWithOKButton(null, NewMapResources.INVALID_COORDINATES, null);
						} else {
							final StringUtils.Coordinates coordinates = StringUtils.extractCoordinates(input);
							Location location = new Location(coordinates.latitude, coordinates.longitude);
							// Coordinates that parse but fall outside the map bounds get their own
							// alert, and nothing is added.
							if (!EditMapWorkflowController.this.mapView.isLocationWithinMapBounds(location)) {
								EditMapWorkflowController.this.alertManager.showAlertWithOKButton(null, NewMapResources.INVALID_COORDINATES_WITHIN_MAPBOUNDS, null);
							} else {
								// The point is added first and the map is then centred at the
								// spec's initial zoom. centerMap is passed as false, so centring
								// happens only here.
								EditMapWorkflowController.this.confirmAddMapElementToMapDataStream(location, null, null, false, false);
								EditMapWorkflowController.this.mapView.mapControl().centerOnLocation(location, (float)EditMapWorkflowController.this.mapSpec.getInitialOSMZoom(), true, null);
							}
						}
					}
					// Cancelling the coordinates dialog leaves edit mode unchanged.
					@Override public void onCancel() {}
				});
			}
		});

		
		this.mapView.confirmRemovePointButton().setTitle(this.resourceManager.getString(NewMapResources.CONFIRM_REMOVE_BUTTON));
		this.mapView.confirmRemovePointButton().setClickListener(new ButtonControl.OnClickListener() {

			@Override
			public void onClick(ButtonControl buttonControl) {
				// Acts only on the ids that the screen-centre listener registered during
				// point-adding mode last stored.
				EditMapWorkflowController.this.confirmRemoveMapElementToMapDataStream();
			}
		});

	}
	

	/**
	 * Any later call that touches the view, spec or data manager would throw NullPointerException.
	 */
	public void unsetup() {
		this.mapView = null;
		this.mapSpec = null;
		this.mapDataManager = null;
	}
	

	public void prepareEdition() {
		// The chosen stream decides the path. A stream that accepts annotations and is flagged to
		// bypass point location gets a new annotation at once. Any other stream enters
		// point-placing mode, with the cancel button shown.
		selectDataStream(this.mapDataManager.getDataStreamAvailableForEdition(), resourceManager.getString(NewMapResources.PLEASE_SELECT_EDITABLE_LAYER), new UserChoice() {

			@Override
			public void choiceIsMade(String editedMapDataStreamId) {
				if (EditMapWorkflowController.this.mapDataManager.canAddAnnotationToDataStream(editedMapDataStreamId) && EditMapWorkflowController.this.mapSpec.isBypassPointLocation(editedMapDataStreamId)) {
					// The id must be stored before confirming, because the confirm step does
					// nothing while the id is null.
					EditMapWorkflowController.this.editedMapDataStreamId = editedMapDataStreamId;
					GPSLocation currentLocation = EditMapWorkflowController.this.gpsManager.getLastKnownLocation();
					// Null when there is no GPS fix yet. The annotation is then added with no
					// manual location, and the map is not centred.
					Location locationClone = (currentLocation != null ? currentLocation.getLocation() : null);
					// The last argument is always true here, because the enclosing condition
					// already checked isBypassPointLocation. The map therefore centres on the GPS
					// location when there is one.
					EditMapWorkflowController.this.confirmAddMapElementToMapDataStream(locationClone, null, null, false, EditMapWorkflowController.this.mapSpec.isBypassPointLocation(editedMapDataStreamId));
					// The confirm step has already unlocked the panel through unprepare and then
					// relocked it. Locking again here is harmless, and the panel is then opened.
					EditMapWorkflowController.this.mapView.lockDetailPanel();
					EditMapWorkflowController.this.mapView.openDetailPanel();
				} 
				else {
					EditMapWorkflowController.this.prepareUIForMapEdition(editedMapDataStreamId, true, false);
				}
			}
		});
	}

	public void copyMapObjectToASuggestionLayer(final MapObject mapObject) {
		// The object's location, plus properties merged with its name resolved through the
		// resource manager, go to the chosen suggestion stream as a non-deleted addition without
		// centring.
		selectDataStream(this.mapDataManager.getDataStreamAvailableForSuggestion(), resourceManager.getString(NewMapResources.PLEASE_SELECT_SUGGESTION_LAYER), new UserChoice() {

			@Override
			public void choiceIsMade(String editedMapDataStreamId) {
				EditMapWorkflowController.this.editedMapDataStreamId = editedMapDataStreamId;
				EditMapWorkflowController.this.confirmAddMapElementToMapDataStream(mapObject.getLocation(), mapObject.getMergedProperties(EditMapWorkflowController.this.resourceManager.getString(mapObject.getName())), mapObject, false, false);
			}
		});
	}

	public void deleteMapObjectToASuggestionLayer(final MapObject mapObject) {
		// Only after the user answers yes does it run the same flow as
		// copyMapObjectToASuggestionLayer, but with deleted set to true.
		this.alertManager.showAlertWithYesNoButton(this.resourceManager.getString(NewMapResources.CONFIMR_DELETION_SUGGESTION_LAYER_TITLE), this.resourceManager.getString(NewMapResources.CONFIMR_DELETION_SUGGESTION_LAYER_DESCRIPTION), new AlertWithYesNoButtonControl.OnCloseListener() {
			@Override
			public void onYes() {
				selectDataStream(EditMapWorkflowController.this.mapDataManager.getDataStreamAvailableForSuggestion(), resourceManager.getString(NewMapResources.PLEASE_SELECT_SUGGESTION_LAYER), new UserChoice() {
					@Override
					public void choiceIsMade(String editedMapDataStreamId) {
						EditMapWorkflowController.this.editedMapDataStreamId = editedMapDataStreamId;
						EditMapWorkflowController.this.confirmAddMapElementToMapDataStream(mapObject.getLocation(), mapObject.getMergedProperties(EditMapWorkflowController.this.resourceManager.getString(mapObject.getName())), mapObject, true, false);
					}
				});
			}
			@Override
			public void onNo() {}
		});
	}

	/**
	 * Records the element and, for map-object elements, takes a properties snapshot and updates
	 * reserved fields. It then hides the callout, enters edit UI if no stream is being edited yet,
	 * and finally previews and locks the detail panel.
	 */
	public void startEdition(MapElement mapElement) {
	    
	    this.editedMapElement = mapElement;
	    
	    if (mapElement instanceof MapObjectMapElement) {
			MapObject mapObject = ((MapObjectMapElement)mapElement).getMapObject();
			if (mapObject != null) {
				JSONMap properties = mapObject.getProperties();
				// An empty map is attached when the object has none, so that the snapshot and
				// later edits both work on non-null properties.
				if (properties == null) {
					properties = new SimpleJSONMap();
					mapObject.setProperties(properties);
				}
				// This snapshot is what stopEdition puts back when the edit is cancelled.
				mapElementPropertiesBeforeEdition = new SimpleJSONMap(properties.toMap());
				mapDataManager.updateReservedFields(mapElement, true);
			}
		}

	    this.mapView.mapControl().hideCallout();
	    
	    // Skipped when a stream is already set, for example by prepareEdition, so the UI is not
	    // prepared twice.
	    if (this.editedMapDataStreamId == null) {
		    boolean shapeEdited = false;
		    if (mapElement instanceof Shape) {
		        shapeEdited = true;
			    // For shapes, editShape supplies the stream id and the UI enters point mode
			    // centred on the shape, with no cancel button. Other elements pass a null id, so
			    // no stream matches, and the coordinates button and layers stay as they are.
			    this.editedMapDataStreamId = mapDataManager.editShape((Shape)mapElement);
		    }
			prepareUIForMapEdition(this.editedMapDataStreamId, shapeEdited, true);
	    }

	    this.mapView.previewDetailPanel();
	    this.mapView.lockDetailPanel();
	}
	
	/**
	 * Shows the element's callout again and puts back the snapshot if the edit was cancelled. It
	 * then commits or discards shape changes, leaves edit mode with the panel unlocked, and
	 * forgets the element.
	 */
	public void stopEdition(MapElement mapElement, boolean cancelled, boolean openDetailMenu) {
	    if (mapElement != null) {
	        this.mapView.mapControl().showCalloutForMapElement(mapElement.getLocation(), null, null, null);
	    }
		// The snapshot is restored only for cancelled map-object edits. After a successful edit it
		// stays until the next startEdition replaces it.
		if (cancelled && mapElement instanceof MapObjectMapElement && mapElementPropertiesBeforeEdition != null) {
	        MapObject mapObject = ((MapObjectMapElement)mapElement).getMapObject();
	        if (mapObject != null) {
	            mapObject.setProperties(mapElementPropertiesBeforeEdition);
	            // The element is flagged as changed once its properties have been swapped back.
	            mapElement.markChanged();
	            mapElementPropertiesBeforeEdition = null;
	        }
	    }
	    // Shape edits are committed or discarded whatever the element's type.
	    if (!cancelled) {
	        this.mapDataManager.applyShapeEditionChanges();
	    }
	    else {
	        this.mapDataManager.cancelShapeEditionChanges();
	    }
	    unprepareUIForMapEdition(openDetailMenu, true);
	    this.editedMapElement = null;
	}
	
	public boolean isCurrentlyEditing() {
	    // True only while a stream id is set. Both the bypass path and every unprepare leave it
	    // false.
	    return this.editedMapDataStreamId != null;
	}

	public boolean isCurrentlyEditingAnnotation() {
        return this.editedMapElement != null && this.editedMapElement instanceof Annotation;
    }

	public boolean mustShowDetailHeaderButtons(MapElement mapElement) {
	    // Null, non-shape elements, or a fully opened detail panel all give false. A shape also
	    // needs an edit in progress.
	    return (mapElement != null && mapElement instanceof Shape && !this.mapView.isDetailPanelOpened() && isCurrentlyEditing());
	}

	//region Utils

	private void hideAllOnMapControls() {
	    // Each control is hidden without animation. The add and record-activity buttons are left
	    // alone.
	    this.mapView.bullseyeImage().hide(false);

	    this.mapView.confirmAddPointButton().hide(false);
		this.mapView.confirmRemovePointButton().hide(false);
		this.mapView.cancelButton().hide(false);
		this.mapView.coordinatesAddButton().hide(false);
	}

	/**
	 * Removes entries from the list it is given, so the list must support removal. With one stream
	 * the callback runs at once, with no dialog. With several, the user chooses from an alert
	 * anchored to the add button.
	 */
	private void selectDataStream(List<MapDataStream<?>> editableMapDataStreams, String pleaseSelectMessage, final UserChoice userChoice) {
		// The name and id filter applies only when there are several streams. A single stream is
		// used without that check.
		if (editableMapDataStreams.size() > 1) {
			// Streams without a display name or an id cannot be offered to the user
			Iterator<MapDataStream<?>> iterator = editableMapDataStreams.iterator();
			while (iterator.hasNext()) {
				MapDataStream<?> mapDataStream = iterator.next();
				if (mapDataStream.getDisplayName() == null || mapDataStream.getId() == null) {
					iterator.remove();
				}
			}
			// Every stream was filtered out, which gets a different warning from having no streams
			// at all.
			if (editableMapDataStreams.size() == 0) {
				this.alertManager.showAlertWithOKButton(this.resourceManager.getString(NewMapResources.WARNING_LAYERS_ARE_MISSING_INFO_TITLE), this.resourceManager.getString(NewMapResources.WARNING_LAYERS_ARE_MISSING_INFO_DESCRIPTION), null);
			}
		} else if (editableMapDataStreams.size() == 0) {
			this.alertManager.showAlertWithOKButton(this.resourceManager.getString(NewMapResources.WARNING_NO_EDITABLE_LAYER_TITLE), this.resourceManager.getString(NewMapResources.WARNING_NO_EDITABLE_LAYER_DESCRIPTION), null);
		}
		
		// This reads the size after filtering. For example, three streams of which two lack a
		// display name leave one stream, which is picked directly.
		if (editableMapDataStreams.size() == 1) {
			userChoice.choiceIsMade(editableMapDataStreams.get(0).getId());
		}
		else if (editableMapDataStreams.size() > 1) {
			List<AlertWithSingleSelectorControl.PossibleValue<String>> possibleValues = new ArrayList<AlertWithSingleSelectorControl.PossibleValue<String>>();
			for (MapDataStream<?> mapDataStream : editableMapDataStreams) {
				possibleValues.add(new AlertWithSingleSelectorControl.PossibleValue<String>(mapDataStream.getDisplayName(), mapDataStream.getId()));
			}
			// Cancelling the selector never calls the callback, so no edit state changes.
			this.alertManager.showAlertWithSingleSelector(pleaseSelectMessage, possibleValues,this.mapView.addButton(), new AlertWithSingleSelectorControl.OnCloseListener<String>() {
				@Override
				public void onValueSelected(String value) {
					userChoice.choiceIsMade(value);
				}
				@Override public void onCancel() {}
			});
		}
	}
	
	/**
	 * Annotation-capable streams get a new annotation and then leave edit mode. Streams that
	 * accept only shapes get a new point and stay in edit mode. Any other stream leaves edit mode
	 * with an error alert.
	 */
	private void confirmAddMapElementToMapDataStream(Location manualLocation, JSONMap preFilledproperties, MapObject mapObject, boolean deleted, boolean centerMap) {
		if (this.editedMapDataStreamId != null) {
			boolean canAddAnnotationToDataStream = this.mapDataManager.canAddAnnotationToDataStream(this.editedMapDataStreamId);
			boolean canAddShapeToDataStream = this.mapDataManager.canAddShapeToDataStream(this.editedMapDataStreamId);
			boolean canAddPolygonToDataStream = this.mapDataManager.canAddPolygonToDataStream(this.editedMapDataStreamId);
			// Annotation takes priority when a stream accepts both annotations and shapes.
			if ((canAddAnnotationToDataStream || canAddShapeToDataStream)) {
				if (canAddAnnotationToDataStream) {
					this.mapDataManager.addNewAnnotation(this.editedMapDataStreamId, manualLocation, preFilledproperties, mapObject, deleted);
					// unprepare unlocks the panel and clears the stream id, so the panel is locked
					// again straight away.
					this.unprepareUIForMapEdition(false, true);
					this.mapView.lockDetailPanel();
				}
				else {
				    // The polygon capability is passed along so the data manager knows which kind
				    // of shape the point belongs to.
				    this.mapDataManager.addNewPointToShape(this.editedMapDataStreamId, canAddPolygonToDataStream);
					// Once a point exists, cancel is hidden and editing goes on.
					this.mapView.cancelButton().hide(true);
				}
				// Centring needs both the flag and a non-null location. Only the GPS bypass path
				// from prepareEdition asks for it.
				if (centerMap && manualLocation != null) {
					this.mapView.mapControl().centerOnLocation(manualLocation, (float)mapSpec.getInitialOSMZoom(), true, null);
				}
			} else {
				unprepareUIForMapEdition(false, true);
				this.alertManager.showAlertWithOKButton(this.resourceManager.getString(NewMapResources.ERROR_AN_ERROR_HAS_OCCURRED), this.resourceManager.getString(NewMapResources.ERROR_CANNOT_EDIT_MAP), null);
			}
		}
	}

	private void confirmRemoveMapElementToMapDataStream() {
		// Needs stored ids and a shape-edition stream. After removal, confirm-add replaces
		// confirm-remove.
		if (this.editedShapeCenteredMapElementIds != null && this.editedShapeCenteredMapElementIds.size() > 0) {
			ShapeEditionMapDataStream shapeEditionMapDataStream = this.mapSpec.getShapeEditionDataStream();
			if (shapeEditionMapDataStream != null) {
				shapeEditionMapDataStream.removePointsFromShape(this.editedShapeCenteredMapElementIds);
				this.mapView.confirmAddPointButton().show(true);
				this.mapView.confirmRemovePointButton().hide(true);
			}
		}
	}

	/**
	 * isAddingPoint shows the bullseye and confirm buttons, and centeredOnShape suppresses cancel.
	 * It always hides the add and record buttons, locks the panel and stores the id. It looks up
	 * the first spec stream with that id, then decides whether to show the coordinates button and
	 * which layers to reveal.
	 */
	private void prepareUIForMapEdition(String mapDataStreamId, boolean isAddingPoint, boolean centeredOnShape) {
	    if (isAddingPoint) {
			this.mapView.bullseyeImage().show(true);
			this.mapView.confirmAddPointButton().show(true);
	    	if (!centeredOnShape) {
				this.mapView.cancelButton().show(true);
	    	}
		}
		this.mapView.addButton().hide(true);
	    this.mapView.recordActivityButton().hide(true);
		this.mapView.lockDetailPanel();
		this.editedMapDataStreamId = mapDataStreamId;
		MapDataStream<?> editedMapDataStream = null;
		for (MapDataStream<?> mapDataStream : mapSpec.getDataStreams()) {
			// Only the first stream with a matching id is used.
			if (mapDataStream.getId().equals(EditMapWorkflowController.this.editedMapDataStreamId)) {
				editedMapDataStream = mapDataStream;
				break;
			}
		}
		// Manual coordinates are offered only for point datasource streams or editable map-object
		// service streams.
		if (editedMapDataStream instanceof EvoualaDatasourceMapDataStream) {
			if (((EvoualaDatasourceMapDataStream)editedMapDataStream).isPoint()) {
				this.mapView.coordinatesAddButton().show(true);
			}
		} else if (editedMapDataStream instanceof MapObjectServiceMapDataStream) {
			if (((MapObjectServiceMapDataStream) editedMapDataStream).isEditable()) {
				this.mapView.coordinatesAddButton().show(true);
			}
		}
		if (editedMapDataStream != null) {
	    	for (NewMapControlLayer layer : mapSpec.getLayers()) {
				// This is a prefix match. An edited id such as "roads" would also reveal a layer
				// whose stream id is "roads_edit".
				if (layer.getDataStream() != null && layer.getDataStream().getId().startsWith(editedMapDataStream.getId())) {
					layer.setVisible(true);
				}
			}
		}
		ShapeEditionMapDataStream shapeEditionMapDataStream = mapSpec.getShapeEditionDataStream();
		if (shapeEditionMapDataStream != null) {
			// When a shape midpoint turns into a real point, dragging carries on with the new
			// point's id.
			shapeEditionMapDataStream.setListener(new ShapeEditionMapDataStream.ShapeEditionMapDataStreamListener() {
				@Override
				public void handleHandleShapeMidPointConvertedToShapePoint(String pointId) {
					mapView.mapControl().changeDraggedElementId(pointId);
				}
			});
		}
	    if (isAddingPoint) {
	        // Switches between confirm-add and confirm-remove depending on whether any element at
	        // the screen centre can be deleted. Deletable ids are kept for the remove action.
	        this.mapView.mapControl().setMapElementsInScreenCenterZoneListener(new NewMapControl.MapElementsInScreenCenterZoneListener() {
				@Override
				public void handleMapElementsInScreenCenterZone(List<String> mapElementIds) {
					ShapeEditionMapDataStream shapeEditionMapDataStream = mapSpec.getShapeEditionDataStream();
					if (shapeEditionMapDataStream != null) {
						// The stored ids are replaced only when at least one is deletable.
						// Otherwise they keep their old value, but the remove button is hidden.
						if (shapeEditionMapDataStream.canDeleteAtLeastOnePoint(mapElementIds)){
							EditMapWorkflowController.this.editedShapeCenteredMapElementIds = mapElementIds;
							EditMapWorkflowController.this.mapView.confirmAddPointButton().hide(true);
					    	EditMapWorkflowController.this.mapView.confirmRemovePointButton().show(true);
						} 
						else {
							EditMapWorkflowController.this.mapView.confirmAddPointButton().show(true);
					    	EditMapWorkflowController.this.mapView.confirmRemovePointButton().hide(true);
						}
					}
					else {
						EditMapWorkflowController.this.mapView.confirmAddPointButton().show(true);
				    	EditMapWorkflowController.this.mapView.confirmRemovePointButton().hide(true);
					}
				}
			}, 3);
	    }
	}

	/**
	 * Hides every edit control with animation and brings back the add and record buttons when
	 * allowed. It applies the panel flags, clears the stream id and detaches both listeners.
	 */
	private void unprepareUIForMapEdition(boolean openDetailMenu, boolean releasePanel) {
		this.mapView.bullseyeImage().hide(true);
		this.mapView.coordinatesAddButton().hide(true);

		this.mapView.confirmAddPointButton().hide(true);
		this.mapView.confirmRemovePointButton().hide(true);
		this.mapView.cancelButton().hide(true);
		
		// The add button returns only when a spec is set and the view allows adding data.
		if (this.mapSpec != null && this.mapView.canAddData()) this.mapView.addButton().show(true);
		// For example, with a landing page configured and the user not signed in, the record
		// button stays hidden.
		if (this.appConfig.isRecordActivityActivated() && (this.appConfig.getLandingPage() == null || this.authenticationManager.isUserAuthenticated()) ) this.mapView.recordActivityButton().show(true);

		if (releasePanel) this.mapView.unlockDetailPanel();
		if (openDetailMenu) this.mapView.openDetailPanel();
		// Clearing this ends isCurrentlyEditing and makes later confirm clicks do nothing.
		this.editedMapDataStreamId = null;
		ShapeEditionMapDataStream shapeEditionMapDataStream = mapSpec.getShapeEditionDataStream();
		if (shapeEditionMapDataStream != null) {
			// Detaching here stops midpoint conversions from retargeting the dragged element once
			// the edit is over.
			shapeEditionMapDataStream.setListener(null);
		}
		// Removes the screen-centre listener, so the add and remove buttons stop switching.
		this.mapView.mapControl().setMapElementsInScreenCenterZoneListener(null, 0);
	}

	//endregion

	private interface UserChoice {
		/**
		 * Gets the chosen stream id. It runs synchronously when only one stream exists, and
		 * otherwise from the selector alert.
		 */
		void choiceIsMade(String dataStreamId);
	}
	
}
