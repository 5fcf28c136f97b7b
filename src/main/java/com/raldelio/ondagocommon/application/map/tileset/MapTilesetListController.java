/*
 * Drives the screen that lists downloaded generic map tilesets. setup labels the controls, wires
 * the close and download buttons to the listener, installs one cell controller per row and starts
 * loading. Loading asks MapService for the installed tilesets and switches between the list and
 * the empty-state label. Row deletions come back through handleDelete, which asks for
 * confirmation, uninstalls through MapTilesetInstaller and reloads on success. The listener is
 * held weakly, so the caller must keep its own reference for close and download events to arrive.
 */
package com.raldelio.ondagocommon.application.map.tileset;

import com.raldelio.ondagocommon.application.map.MapTilesetListResources;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.map.tileset.MapTilesetInstaller;
import com.raldelio.ondagocommon.model.MapTileset;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.MapService;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MapTilesetListController implements MapTilesetCellController.MapTilesetCellListener {

	public interface MapTilesetListListener {
		void handleClose();
		void handleDownloadNewTileset();
	}

	public interface MapTilesetListView {
		ButtonControl closeButton();
		LabelControl downloadedTilesetsLabel();
		LoadingIndicatorControl loadingIndicator();
		ButtonControl downloadNewTilesetButton();
		ListControl<MapTileset> mapTilesetList();
		LabelControl noTilesetDownloadedLabel();
	}

	private final MapTilesetListView view;
	private final ResourceManager resourceManager;
	private final MapService mapService;
	private final AlertManager alertManager;
	private final MapTilesetInstaller mapTilesetInstaller;
	/**
	 * Weak so the controller does not keep the listener alive. It is null until setup, and stays
	 * null when setup gets null, which silences close and download.
	 */
	private WeakReference<MapTilesetListListener> listener;

	public MapTilesetListController(MapTilesetListView view, ResourceManager resourceManager, MapService mapService, AlertManager alertManager, MapTilesetInstaller mapTilesetInstaller) {
		this.view = view;
		this.resourceManager = resourceManager;
		this.mapService = mapService;
		this.alertManager = alertManager;
		this.mapTilesetInstaller = mapTilesetInstaller;
	}

	/**
	 * Binds the view and starts the first load; until it runs, the buttons have no handlers and
	 * the list has no providers.
	 */
	public void setup(MapTilesetListListener listener) {
		this.listener = listener == null ? null : new WeakReference<MapTilesetListListener>(listener);

		view.downloadedTilesetsLabel().setText(resourceManager.getString(MapTilesetListResources.DOWNLOADED_MAPS_LABEL));
		// The empty-state label starts hidden and is only shown by loadData once the result is
		// known to be empty or the load fails.
		view.noTilesetDownloadedLabel().hide(false);
		view.noTilesetDownloadedLabel().setText(resourceManager.getString(MapTilesetListResources.NO_DOWNLOADED_MAPS_LABEL));

		view.closeButton().setTitle(resourceManager.getString(MapTilesetListResources.CLOSE_BUTTON));
		view.closeButton().setClickListener(new ButtonControl.OnClickListener() {

			@Override
			public void onClick(ButtonControl buttonControl) {
				handleClose();
			}
		});
		view.downloadNewTilesetButton().setTitle(resourceManager.getString(MapTilesetListResources.DOWNLOAD_NEW_TILESET_BUTTON));
		view.downloadNewTilesetButton().setClickListener(new ButtonControl.OnClickListener() {

			@Override
			public void onClick(ButtonControl buttonControl) {
				handleDownloadNewTileset();
			}
		});
		view.mapTilesetList().setListControlCellControllerProvider(new ListControl.ListControlCellControllerProvider<MapTileset>() {

			@Override
			public ListControl.ListControlCellController<MapTileset, ?> chooseController(MapTileset data) {
				// Each row gets a fresh cell controller whose delete events come back to this
				// controller's handleDelete.
				return new MapTilesetCellController(resourceManager, MapTilesetListController.this);
			}
		});
		view.mapTilesetList().setListControlCellDefinitionProvider(new ListControl.ListControlCellDefinitionProvider<MapTileset>() {

			@Override
			public ListControl.ListControlCellDefinition chooseCellDefinition(MapTileset data, List<ListControl.ListControlCellDefinition> cellDefinitions) {
				// Every row uses the first cell definition, so the list needs at least one
				// definition registered.
				return cellDefinitions.get(0);
			}
		});

		loadData();

	}

	private void loadData() {
		// Also reached after a successful delete, so a reload shows the indicator again until the
		// service answers.
		view.loadingIndicator().show(true);
		mapService.loadInstalledGenericTilesets(new BaseOndagoAPIService.ReadCallback<List<MapTileset>>() {

			@Override
			public void handleSuccess(List<MapTileset> list) {
				view.loadingIndicator().hide(true);
				// A null list counts as empty: the empty label is shown and the list hidden, and
				// the null is still passed to setData below.
				if ((list == null) || (list.size() == 0)) {
					view.noTilesetDownloadedLabel().show(false);
					view.mapTilesetList().hide(false);
				} else {
					view.noTilesetDownloadedLabel().hide(false);
					view.mapTilesetList().show(false);
				}

				view.mapTilesetList().setData(list);
			}

			@Override
			public void handleFailure(OndagoError error) {
				view.loadingIndicator().hide(true);
				// On failure the list is cleared rather than left showing older rows, the empty
				// label is shown and an error alert follows.
				view.mapTilesetList().setData(new ArrayList<MapTileset>());

				view.noTilesetDownloadedLabel().show(false);
				view.mapTilesetList().hide(false);

				alertManager.showAlertWithOKButton(resourceManager.getString(MapTilesetListResources.ERROR_TITLE), resourceManager.getString(MapTilesetListResources.ERROR_MESSAGE),
						null);
			}
		});
	}

	private void handleClose() {
		if (listener != null) {
			// The referent may have been collected; the close click is then dropped.
			MapTilesetListListener activeListener = listener.get();
			if (activeListener != null) {
				activeListener.handleClose();
			}
		}
	}

	private void handleDownloadNewTileset() {
		if (listener != null) {
			MapTilesetListListener activeListener = listener.get();
			if (activeListener != null) {
				activeListener.handleDownloadNewTileset();
			}
		}
	}

	@Override
	public void handleDelete(final MapTileset mapTileset) {
		if (mapTileset != null) {
			// A null tileset is ignored; otherwise the user must answer Yes before anything is
			// uninstalled.
			alertManager.showAlertWithYesNoButton(resourceManager.getString(MapTilesetListResources.ARE_YOU_SURE_YOU_WANT_TO_DELETE), null, new AlertWithYesNoButtonControl.OnCloseListener() {

				@Override
				public void onYes() {
					mapTilesetInstaller.uninstallGenericTileset(mapTileset, new MapTilesetInstaller.MapTilesetInstallerCallback() {

						@Override
						public void handleSuccess() {
							// Reloads from the service instead of removing the row locally, so the
							// list matches what the service reports.
							loadData();
						}

						@Override
						public void handleProgress(double progress) {
						}

						@Override
						public void handleFailure(OndagoError error) {
							// A failed uninstall leaves the list as it was and only shows the
							// error alert.
							alertManager.showAlertWithOKButton(resourceManager.getString(MapTilesetListResources.ERROR_TITLE), resourceManager.getString(MapTilesetListResources.ERROR_MESSAGE),
									null);
						}
					});
				}

				@Override
				public void onNo() {
				}
			});
		}
	}
}
