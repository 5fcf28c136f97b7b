/*
 * Map tool for picking an area and a maximum zoom to save for offline use. Moving the area
 * selector or the seek bar converts the selected screen corners to locations through the map
 * control, estimates the download size and stores it in actualDownloadSize. Download checks that
 * stored estimate against the size limit, asks for a name, then queues one build operation per
 * RasterTileInfo and hides the tool. The map control is held weakly; once it is gone, the estimate
 * stops updating and confirming a name queues nothing.
 */
package com.raldelio.ondagocommon.application.map.tool;

import com.raldelio.ondagocommon.map.tileset.MapTilesetCreator;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.RasterTileInfo;
import com.raldelio.ondagocommon.operation.BuildTilesetFromUrlOperation;
import com.raldelio.ondagocommon.operation.OperationFactory;
import com.raldelio.ondagocommon.operation.OperationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithInputControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.RectangleAreaSelectorControl;
import com.raldelio.ondagocommon.ui.control.SeekBarControl;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControl;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

public class DownloadMapTilesetTool extends MapTool {

	public interface DownloadMapTilesetToolView extends MapToolView {
		LabelControl instructionLabel();

		RectangleAreaSelectorControl areaSelector();

		SeekBarControl zoomLevelSeekBar();

		LabelControl downloadSizeLabel();

		LabelControl downloadSizeValueLabel();

		LabelControl zoomLevelLabel();

		LabelControl zoomLevelValueLabel();

		ButtonControl downloadButton();

		ButtonControl cancelButton();
	}

	/**
	 * Starting maximum zoom for the seek bar; the first estimate is computed for this value.
	 */
	private static final int INITIAL_MAX_OSM_ZOOM = 12;
	/**
	 * Rough megabytes per tile, used for the size estimate.
	 */
	private static final double APPROXIMATE_RASTER_TILE_SIZE_IN_MB = 0.02;
	/**
	 * Limit in megabytes; handleDownload accepts only estimates strictly below it, so exactly 500
	 * is refused.
	 */
	private static final double MAXIMUM_ALLOWED_DOWNLOAD_SIZE = 500;

	private final DownloadMapTilesetToolView view;
	private final OperationManager operationManager;
	private final OperationFactory operationFactory;
	private final ResourceManager resourceManager;
	private final MapTilesetCreator mapTilesetCreator;
	private final AlertManager alertManager;
	private final WeakReference<NewMapControl> mapControl;
	/**
	 * One tileset is built per entry, so the estimate multiplies the tile count by the size of
	 * this list.
	 */
	private final List<RasterTileInfo> rasterTileInfos;

	/**
	 * Last computed estimate in whole megabytes; starts at 0 and keeps its previous value whenever
	 * the map control is gone.
	 */
	private int actualDownloadSize;

	public DownloadMapTilesetTool(DownloadMapTilesetToolView view, OperationManager operationManager, OperationFactory operationFactory, ResourceManager resourceManager,
			MapTilesetCreator mapTilesetCreator, AlertManager alertManager, NewMapControl mapcontrol, List<RasterTileInfo> rasterTileInfos) {
		super(view);
		this.view = view;
		this.operationManager = operationManager;
		this.operationFactory = operationFactory;
		this.resourceManager = resourceManager;
		this.mapTilesetCreator = mapTilesetCreator;
		this.alertManager = alertManager;
		this.mapControl = new WeakReference<NewMapControl>(mapcontrol);
		this.rasterTileInfos = rasterTileInfos;
		initializeUI();
	}

	/**
	 * Recomputes both value labels from the current seek bar position and selection corners.
	 */
	public void refresh() {
		adjustMaximumZoomLabel(view.zoomLevelSeekBar().getProgress());
		adjustDownloadSizeLabel(view.areaSelector().getTopLeft(), view.areaSelector().getBottomRight(), view.zoomLevelSeekBar().getProgress());
	}

	private void initializeUI() {
		view.instructionLabel().setText(resourceManager.getString(DownloadMapTilesetToolResources.INSTRUCTIONS));

		view.areaSelector().setListener(new RectangleAreaSelectorControl.RectangleAreaSelectorListener() {
			@Override
			public void handleSelectionChanged(Point topLeft, Point bottomRight) {
				// Recalculate the download size for the new selection
				adjustDownloadSizeLabel(topLeft, bottomRight, view.zoomLevelSeekBar().getProgress());
			}
		});

		view.zoomLevelLabel().setText(resourceManager.getString(DownloadMapTilesetToolResources.MAX_DOWNLOADED_ZOOM));
		view.downloadSizeLabel().setText(resourceManager.getString(DownloadMapTilesetToolResources.APPROXIMATE_DOWNLOAD_SIZE_LABEL));

		// Set before the change listener is attached, so this initial value does not go through
		// onProgressChanged; the labels are filled at the end of this method instead.
		view.zoomLevelSeekBar().setProgress(INITIAL_MAX_OSM_ZOOM);
		view.zoomLevelSeekBar().setOnSeekBarChangeListener(new SeekBarControl.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBarControl seekBar, int progress, boolean fromUser) {
				adjustMaximumZoomLabel(progress);
				adjustDownloadSizeLabel(view.areaSelector().getTopLeft(), view.areaSelector().getBottomRight(), progress);
			}
		});

		view.downloadButton().setTitle(resourceManager.getString(DownloadMapTilesetToolResources.DOWNLOAD_BUTTON));
		view.downloadButton().setClickListener(new ButtonControl.OnClickListener() {
			@Override
			public void onClick(ButtonControl buttonControl) {
				handleDownload();
			}
		});

		view.cancelButton().setTitle(resourceManager.getString(DownloadMapTilesetToolResources.CANCEL_BUTTON));
		view.cancelButton().setClickListener(new ButtonControl.OnClickListener() {
			@Override
			public void onClick(ButtonControl buttonControl) {
				handleCancel();
			}
		});

		adjustMaximumZoomLabel(view.zoomLevelSeekBar().getProgress());
		// The first estimate uses the initial zoom constant directly, while the zoom label above
		// reads the seek bar.
		adjustDownloadSizeLabel(view.areaSelector().getTopLeft(), view.areaSelector().getBottomRight(), INITIAL_MAX_OSM_ZOOM);
	}

	private void adjustMaximumZoomLabel(int progress) {
		view.zoomLevelValueLabel().setText(Integer.toString(progress));
	}

	/**
	 * Treats pt1 and pt2 as screen points of the selection corners; does nothing if the weakly
	 * held map control was collected.
	 */
	private void adjustDownloadSizeLabel(Point pt1, Point pt2, int progress) {
		NewMapControl activeMapControl = mapControl.get();
		if (activeMapControl != null) {
			Location location1 = activeMapControl.getLocationFromScreenPoint(pt1);
			Location location2 = activeMapControl.getLocationFromScreenPoint(pt2);
			// Tile count for zoom levels 0 through progress, times the number of tile sources,
			// times the per-tile size, rounded up: 1234 tiles with two sources gives 1234 * 2 *
			// 0.02 = 49.36, stored as 50 MB.
			actualDownloadSize = (int) Math.ceil(mapTilesetCreator.calculateNbTiles(location1, location2, 0, progress) * rasterTileInfos.size() * APPROXIMATE_RASTER_TILE_SIZE_IN_MB);
			view.downloadSizeValueLabel().setText(
					resourceManager.getFormattedString(DownloadMapTilesetToolResources.APPROXIMATE_DOWNLOAD_SIZE_VALUE, actualDownloadSize));
		}
	}

	private void handleDownload() {
		// Relies on the estimate stored at the last selection or zoom change, not on a fresh one.
		if (actualDownloadSize < MAXIMUM_ALLOWED_DOWNLOAD_SIZE) {
			String message = resourceManager.getString(DownloadMapTilesetToolResources.PLEASE_ENTER_NAME_OF_OFFLINE_MAP);
			String defaultName = resourceManager.getString(DownloadMapTilesetToolResources.UNNAMED_MAP);
			String validateButtonTitle = resourceManager.getString(DownloadMapTilesetToolResources.DOWNLOAD_BUTTON);
			String cancelButtonTitle = resourceManager.getString(DownloadMapTilesetToolResources.CANCEL_BUTTON);
			alertManager.showAlertWithInput(message, null, defaultName, null, validateButtonTitle, cancelButtonTitle, new AlertWithInputControl.OnCloseListener() {
				@Override
				public void onClose(String inputText) {
					// Zoom and corners are read when the name is confirmed, not when Download was
					// pressed.
					int maxZoom = view.zoomLevelSeekBar().getProgress();
					Point pt1 = view.areaSelector().getTopLeft();
					Point pt2 = view.areaSelector().getBottomRight();
					NewMapControl activeMapControl = mapControl.get();
					if (activeMapControl != null) {
						Location location1 = activeMapControl.getLocationFromScreenPoint(pt1);
						Location location2 = activeMapControl.getLocationFromScreenPoint(pt2);

						for (RasterTileInfo rti : rasterTileInfos) {
							// A null or blank name falls back to the unnamed-map text. Each
							// source's localized title is then appended, so input Trip with a
							// source titled T becomes "Trip (T)".
							String name = ((inputText == null) || "".equals(inputText.trim())) ? resourceManager.getString(DownloadMapTilesetToolResources.UNNAMED_MAP) : inputText;
							name += " (" + resourceManager.getString(rti.getTitle()) + ")";
							// Each operation gets a fresh random UUID string as its first argument
							// and covers zoom 0 up to maxZoom for the same corners.
							BuildTilesetFromUrlOperation operation = operationFactory.createBuildTilesetFromUrilOperation(UUID.randomUUID().toString(), location1, location2, 0, maxZoom,
									rti.getRemoteUrl(), name, rti.getTileType(), rti);
							operationManager.queueOperation(operation);
						}
						// The tool hides only after the operations are queued; if the map control
						// is gone, nothing is queued and the tool stays visible.
						setVisible(false);
					}
				}

				@Override
				public void onCancel() {
					// Cancel.. do nothing
				}
			});
		} else {
			alertManager.showAlertWithOKButton(resourceManager.getString(DownloadMapTilesetToolResources.DOWNLOAD_TOO_LARGE_TITLE),
					resourceManager.getString(DownloadMapTilesetToolResources.DOWNLOAD_TOO_LARGE_MESSAGE), null);
		}
	}

	private void handleCancel() {
		setVisible(false);
	}

}
