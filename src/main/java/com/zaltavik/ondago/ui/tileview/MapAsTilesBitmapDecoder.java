package com.zaltavik.ondago.ui.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.util.LruCache;

import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MultiLangAndResValue;
import com.raldelio.ondagocommon.ui.tile.Tile;
import com.raldelio.ondagocommon.ui.tile.TileProvider;
import com.zaltavik.ondago.utils.GraphicsUtils;
import com.qozix.tileview.graphics.BitmapProvider;

import java.io.IOException;
import java.util.UUID;

/**
 * bitmap decoder dealing with full size image
 */
public class MapAsTilesBitmapDecoder implements BitmapProvider {

	private BitmapFactory.Options options ;
	private String fullImageFileName;
	private BitmapRegionDecoder fullImageDecoder;
	private final Point imageSize;// need on image size down the road, so cast once for all
	/**
	 * Pairs each provider request's UUID with its result, null included; the drawing thread polls
	 * this map for the key.
	 */
	private java.util.Map<UUID, Tile> tilesByCall;

	private LruCache<String,Bitmap> bitmapMemoryCache;
	private final TileProvider tileProvider;

	private int baseZoom;
	private int maxZoom;

	private static final int TILE_WIDTH = 256;
	private static final int TILE_HEIGHT = 256;
	private static final String TAG = "MapAsTilesBitmapDecoder";
	private static final Rect TILE_RECT = new Rect(0, 0, TILE_WIDTH, TILE_HEIGHT);

	/**
	 * Constructor
	 * @param map current map descriptor
	 * @param language language that we're using
	 * @param tileProvider tile provider
	 */
	public MapAsTilesBitmapDecoder(Map map, String language, TileProvider tileProvider) {

		this.options = new BitmapFactory.Options();
		MultiLangAndResValue<String> imageFilename = map.getImageFilename();
		if (imageFilename != null) {
			fullImageFileName = imageFilename.get(language, "default");
		}
		if (fullImageFileName != null) {
			// A file that cannot be opened makes the constructor throw a RuntimeException.
			createFullImageDecoder();
		}
		this.tileProvider = tileProvider;
		this.imageSize = new Point((int)map.getSize().getWidth(), (int)map.getSize().getHeight());

		// Get memory class of this device, exceeding this amount will throw an
		// OutOfMemory exception.
		final int memClass = (int) Runtime.getRuntime().maxMemory() / 1024;
		// We don't use the entire amount of available memory
		final int cacheSize = memClass / 8;
		// Only full-image tiles are stored here.
		bitmapMemoryCache = new LruCache<String,Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than number of items.
				return bitmap.getByteCount() / 1024;
			}
		};
		// keep basic tile data
		if (map != null && map.getProjection() != null && map.getProjection().getMapTileDetail() != null) {
			// Both stay 0 when the map has no tile detail.
			this.baseZoom = map.getProjection().getMapTileDetail().getBaseZoom();
			this.maxZoom = map.getProjection().getMapTileDetail().getMaxZoom();
		}
		tilesByCall = java.util.Collections.synchronizedMap(new java.util.HashMap<UUID, Tile>());
	}

	/**
	 * Decode tile
	 * {@inheritDoc}
	 */
	@Override
	public Bitmap getBitmap(com.qozix.tileview.tiles.Tile tile, Context context) {
		// The full image wins over the provider; with neither, the tile's own bitmap comes back
		// unchanged.
		Bitmap ret = tile.getBitmap();
		if (fullImageDecoder != null) {
			ret = drawFullImageTile(tile);
		}
		else if (tileProvider != null) {
			if (tileProvider.isOffsetableWhenZoomedOut()) {
				// tileview doesn't support offsettable tiles properly so
				// we have to do something quick and dirty.
				ret = drawOffsetableTile(tile, ret);
			}

			else {
				ret = drawNormalTile(tile);
			}
		}
		return ret;
	}

	/**
	 * Draw a tile within a full size map
	 * @param tile QOZIX tile
	 * @return bitmap with that tile drawn inside
	 */
	private Bitmap drawFullImageTile(com.qozix.tileview.tiles.Tile tile) {

		Bitmap output = getBitmapFromCache(tile);
		if (output == null)
		{
			final int column = tile.getColumn();
			final int row = tile.getRow();
			final float scaleFactor = tile.getDetailLevel().getScale();
			//
			final int width = tile.getWidth();
			final int height = tile.getHeight();
			//
			int regionWidth = Math.round(width / scaleFactor);
			int regionHeight = Math.round(height / scaleFactor);
			int left = column * regionWidth;
			int top = row * regionHeight;
			int right = left + regionWidth;
			int bottom = top + regionHeight;
			Rect region = new Rect(left, top, right, bottom);
			// Tiles lying wholly beyond the image give null and are not cached.
			if (region.left >= imageSize.x || region.top >= imageSize.y) {
				// out of the picture for this tile, no need for
				// any additional drawing, return null
				return null;
			}
			if (region.right > imageSize.x) {
				region.right = imageSize.x;
			}
			if (region.bottom > imageSize.y) {
				region.bottom = imageSize.y;
			}

			Bitmap bitmap = fullImageDecoder.decodeRegion(region, options);
			output = tile.getBitmap();
			if (output == null) {
				// Output is always drawn into the fixed 256×256 TILE_RECT, whatever the tile size.
				output = Bitmap.createBitmap(TILE_WIDTH, TILE_HEIGHT, Bitmap.Config.ARGB_8888);
			}

			Canvas canvas = new Canvas(output);
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, new Rect(0, 0, regionWidth, regionHeight), TILE_RECT, null);
			}
			// add resulting bitmap to the cache
			addBitmapToCache(tile, output);
		}
		return output;
	}

	/**
	 * Tile View does not support offsettable tiles so we've created this method to render what what can be supported
	 * among other yet so simple in the tileview api.
	 * We cannot specify tiles offsets at rendering time. We're try this quick fix.
	 * @param tile QOZIX tile
	 * @param ret baseline bitmap
	 * @return bitmap with the tile's render units drawn inside
	 */
	private Bitmap drawOffsetableTile(final com.qozix.tileview.tiles.Tile tile, Bitmap ret) {

		Bitmap output = ret;
		final float scaleFactor = tile.getDetailLevel().getScale();
		final int column = tile.getColumn();
		final int row = tile.getRow();
		final int width = tile.getWidth();
		// create the bitmap if we have to
		if (output == null) {
			// Square, using the tile width for both sides.
			output = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
		}
		// create the canvas
		Canvas canvas = new Canvas(output);
		// get the source tile (we need the baseline scale)
		final UUID callId = java.util.UUID.randomUUID();
		// The 1f asks for the tile at its baseline scale.
		tileProvider.getTile(column, row, scaleFactor, 1f, width, new TileProvider.TileProviderCallback() {
			@Override
			public void handleTile(Tile t) {
				tilesByCall.put(callId, t);
			}
		});
		// wait until we can retrieve that tile
		while (!tilesByCall.containsKey(callId)) {
		}
		// retrieve tile object
		Tile originalTile = tilesByCall.remove(callId);
		// handle remote error by filling with the background color
		if (originalTile == null) {
			com.raldelio.ondagocommon.model.Color bgColor = tileProvider.getMissingTileBackgroundColor();
			if (bgColor != null) {
				canvas.drawColor(GraphicsUtils.toIntColor(bgColor));
			}
		}
		// no bitmap to show for that tile, so show background zooming out
		else if (originalTile.getRenderUnits() == null || originalTile.getRenderUnits().size() <= 0) {
			com.raldelio.ondagocommon.model.Color bgColor = tileProvider.getMissingTileBackgroundColor();
			if (bgColor != null) {
				canvas.drawColor(GraphicsUtils.toIntColor(bgColor));
			}
		}
		// assume we've found a good tile, render data according to render units
		else
		{
			for (Tile.RenderUnit unit : originalTile.getRenderUnits()) {

				// extract bitmap source rectangle
				Rect sourceRect = getRect(unit.getSourceRect());
				final Rect destRect = getRect(unit.getDestRect());
				final byte[] bitmapData = unit.getBitmapData();
				if (bitmapData != null) {
					// Each unit is decoded, drawn once, then recycled straight away.
					final Bitmap b = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
					final Paint paint = new Paint();
					paint.setAntiAlias(true);
					// paint slice in canvas
					canvas.drawBitmap(b, sourceRect, destRect, paint);
					// recycle bitmap so that GC can claim it
					b.recycle();
				}
			}
		}
		return output;
	}

	/**
	 * Draw a tile fetched from the tile provider, stretched to the tile size
	 */
	private Bitmap drawNormalTile(com.qozix.tileview.tiles.Tile tile) {

		// Stays null when the provider gives no tile.
		Bitmap output = null;
		final float scaleFactor = tile.getDetailLevel().getScale();
		final int column = tile.getColumn();
		final int row = tile.getRow();
		final int width = tile.getWidth();
		final int height = tile.getHeight();
		final UUID callId = UUID.randomUUID();
		// ask for that tile
		this.tileProvider.getTile(column, row, scaleFactor, width, height, new TileProvider.TileProviderCallback() {
			@Override
			public void handleTile(Tile t) {
				tilesByCall.put(callId, t);
			}
		});
		// wait until we can retrieve that tile
		while (!tilesByCall.containsKey(callId)) {
		}
		// retrieve tile object
		Tile originalTile = tilesByCall.remove(callId);
		if (originalTile != null) {

			if (tile.getBitmap() != null) {
				output = tile.getBitmap();
			}
			else {
				output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}

			Canvas canvas = new Canvas(output);
			// Only the data at (0, 0) is drawn, stretched to width×height, e.g. 512×512 data is
			// halved into 256×256.
			byte[] bitmapData = originalTile.getBitmapData(0, 0);
			if (bitmapData != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
				canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, width, height), null);
				bitmap.recycle();
			}
		}
		else {
			Log.d(TAG, "tile not found: " + column +", "+ row +" - "+ scaleFactor);
		}
		return output;
	}

	/**
	 * Create QOZIX full image decoder if any
	 */
	private void createFullImageDecoder() {
		try
		{
			fullImageDecoder = BitmapRegionDecoder.newInstance(fullImageFileName, false);
		}
		catch (IOException e)
		{
			throw new RuntimeException("Problem with bundle content.", e);
		}
	}

	/**
	 * public API, the value is currently ignored
	 */
	public void setComputedOSMBaseZoom(int computedOSMBaseZoom) {
	}

	/**
	 * Convert model rect to an android rect, rounding outwards
	 * @param rect input rect
	 * @return android.graphics.Rect instance
	 */
	private Rect getRect(com.raldelio.ondagocommon.model.Rect rect) {
		// Rounds outward, e.g. left 10.4 becomes 10 and right 20.2 becomes 21.
		return new Rect(
			(int)Math.floor(rect.getLeft()),
			(int)Math.floor(rect.getTop()),
			(int)Math.ceil(rect.getRight()),
			(int)Math.ceil(rect.getBottom())
		);
	}

	// Decoder cache

	private Bitmap getBitmapFromCache(com.qozix.tileview.tiles.Tile tile) {
		final String imageKey = buildBitmapCacheKey(tile);
		return bitmapMemoryCache.get(imageKey);
	}

	private void addBitmapToCache(com.qozix.tileview.tiles.Tile tile, Bitmap bitmap) {
		final String imageKey = buildBitmapCacheKey(tile);
		bitmapMemoryCache.put(imageKey, bitmap);
	}

	private String buildBitmapCacheKey(com.qozix.tileview.tiles.Tile tile) {
		// Gives keys such as "3_5_0.5", one per column, row and scale.
		return tile.getColumn() + "_" + tile.getRow() + "_" + tile.getDetailLevel().getScale();
	}
}
