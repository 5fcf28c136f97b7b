/*
 * Fills one tileset list row from a MapTileset and turns a click on its delete button into a call
 * on the listener given at construction. The list asks for a controller per row and calls update
 * with that row's data. The deletion itself is left to the listener.
 */
package com.raldelio.ondagocommon.application.map.tileset;

import com.raldelio.ondagocommon.application.map.MapTilesetListResources;
import com.raldelio.ondagocommon.model.MapTileset;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ListControl;

public class MapTilesetCellController implements ListControl.ListControlCellController<MapTileset, MapTilesetCell> {

	public interface MapTilesetCellListener {
		void handleDelete(MapTileset mapTileset);
	}

	private final ResourceManager resourceManager;
	private final MapTilesetCellListener listener;

	public MapTilesetCellController(ResourceManager resourceManager, MapTilesetCellListener listener) {
		this.resourceManager = resourceManager;
		this.listener = listener;
	}

	@Override
	public void update(MapTilesetCell cell, final MapTileset data) {
		// Falls back to the localized unnamed-tileset text when the resource lookup of the
		// tileset's name yields null.
		String name = resourceManager.getString(data.getName());
		if (name == null) {
			name = resourceManager.getString(MapTilesetListResources.UNNAMED_TILESET);
		}
		cell.mapTilesetNameLabel().setText(name);

		cell.deleteButton().setTitle(resourceManager.getString(MapTilesetListResources.DELETE_BUTTON));
		// The click handler captures the data passed to this update, so a click deletes that
		// tileset.
		cell.deleteButton().setClickListener(new ButtonControl.OnClickListener() {

			@Override
			public void onClick(ButtonControl buttonControl) {
				handleDelete(data);
			}
		});

	}

	private void handleDelete(MapTileset mapTileset) {
		// With a null listener the delete button does nothing.
		if (listener != null) {
			listener.handleDelete(mapTileset);
		}
	}
}
