/*
 * Turns a MapStyle into a MapStyleCollection for the map engine. The style's tailor type picks one
 * of three converters, which copy style fields into a symbol, line or fill tailor. Symbol tailors
 * also load their icon bitmaps through the FileManager and resize them by the scale factor. The
 * resulting tailor is stored under the style's OSM zoom in a one-entry collection of the matching
 * kind.
 */
package com.zaltavik.shared.map

import com.zaltavik.mapengine.style.FillMapStyleTailor
import com.zaltavik.mapengine.style.LineMapStyleTailor
import com.zaltavik.mapengine.style.MapStyleCollection
import com.zaltavik.mapengine.style.SymbolMapStyleTailor
import com.zaltavik.mapengine.style.fillMapStyleTailorCollectionOf
import com.zaltavik.mapengine.style.lineMapStyleTailorCollectionOf
import com.zaltavik.mapengine.style.symbolMapStyleTailorCollectionOf
import com.zaltavik.models.graphics.Size
import com.zaltavik.models.map.MapStyle
import com.zaltavik.models.map.engine.MapStyleTailor
import com.zaltavik.models.utils.resized
import com.zaltavik.shared.system.FileManager
import korlibs.image.bitmap.Bitmap
import java.util.Locale

class MapStyleExtractor(
    private val fileManager: FileManager,
    private val baseOSMZoom: Int,
    private val scaleFactor: Float
) {
    fun convertToMapStyleCollection(mapStyle: MapStyle): MapStyleCollection {
        // The zoom key is computed by the style from baseOSMZoom, and each returned collection
        // holds exactly one tailor at that zoom.
        val osmZoom = mapStyle.osmZoom(baseOSMZoom)
        var mapStyleCollection: MapStyleCollection? = null
        val mapStyleTailor = convertToTailorStyle(mapStyle)
        when (mapStyleTailor) {
            is SymbolMapStyleTailor -> {
                val symbolMapStyleTailorCollection = symbolMapStyleTailorCollectionOf().apply {
                    this[osmZoom] = mapStyleTailor
                }
                mapStyleCollection = MapStyleCollection(symbolMapStyleTailorCollection = symbolMapStyleTailorCollection)
            }
            is LineMapStyleTailor -> {
                val lineMapStyleTailorCollection = lineMapStyleTailorCollectionOf().apply {
                    this[osmZoom] = mapStyleTailor
                }
                mapStyleCollection = MapStyleCollection(lineMapStyleTailorCollection = lineMapStyleTailorCollection)
            }
            is FillMapStyleTailor -> {
                val fillMapStyleTailorCollection = fillMapStyleTailorCollectionOf().apply {
                    this[osmZoom] = mapStyleTailor
                }
                mapStyleCollection = MapStyleCollection(fillMapStyleTailorCollection = fillMapStyleTailorCollection)
            }
        }
        // If the tailor is none of the three handled subclasses, an empty collection is returned
        // instead of null.
        return mapStyleCollection ?: MapStyleCollection()
    }

    private fun convertToTailorStyle(
        mapStyle: MapStyle
    ): MapStyleTailor {
        // This when has no else branch, so it must cover every TailorType, and each style gets
        // exactly one converter.
        return when (mapStyle.getTailorType()) {
            MapStyle.TailorType.SYMBOL -> convertSymbolMapStyleTailor(mapStyle)
            MapStyle.TailorType.LINE -> convertLineMapStyleTailor(mapStyle)
            MapStyle.TailorType.FILL -> convertToFillMapStyleTailor(mapStyle)
        }
    }

    fun convertSymbolMapStyleTailor(
        mapStyle: MapStyle,
    ): SymbolMapStyleTailor {
        // Icon color reuses strokeColor, and the normal and selected icons are both loaded at the
        // same style size.
        return SymbolMapStyleTailor(
            iconColor = mapStyle.strokeColor,
            iconImage = getImage(mapStyle),
            iconSelectedImage = getSelectedImage(mapStyle),
            iconOffset = mapStyle.originOffset?.toArray(),
            iconOpacity = mapStyle.opacity,
            textOffset = mapStyle.labelOriginOffset?.toArray(),
            textColor = mapStyle.textColor,
            textSize = mapStyle.fontSize,
            isScalable = mapStyle.scalable == MapStyle.Scalable.ON,
            // Unknown alignment names fall back to no justification
            textJustify = mapStyle.textAlign?.let {
                try {
                    // Upper-casing with the root locale keeps the lookup independent of the device
                    // language; valueOf throws for a name with no matching constant, and the catch
                    // turns that into null.
                    SymbolMapStyleTailor.Justify.valueOf(it.uppercase(Locale.ROOT).uppercase())
                } catch (e: Exception) {
                    null
                }
            }
        )
    }

    fun convertLineMapStyleTailor(
        mapStyle: MapStyle,
    ): LineMapStyleTailor {
        // Unlike symbols, scalability here comes from isScalableStrokeWidth, not from the scalable
        // setting.
        return LineMapStyleTailor(
            lineColor = mapStyle.strokeColor,
            lineDasharray = mapStyle.strokePattern,
            lineOpacity = mapStyle.opacity,
            lineWidth = mapStyle.strokeWidth,
            isScalable = mapStyle.isScalableStrokeWidth,
        )
    }

    fun convertToFillMapStyleTailor(
        mapStyle: MapStyle,
    ): FillMapStyleTailor {
        // The outline takes the stroke color, and the single opacity value applies to the fill.
        return FillMapStyleTailor(
            fillColor = mapStyle.fillColor,
            fillOpacity = mapStyle.opacity,
            fillOutlineColor = mapStyle.strokeColor,
        )
    }

    /**
     * Returns null when the style names no image file.
     */
    private fun getImage(mapStyle: MapStyle): Bitmap? {
        return mapStyle.imageFileName?.let {
            getImageFromFile(
                fileName = it,
                size = mapStyle.size,
            )
        }
    }

    private fun getSelectedImage(mapStyle: MapStyle): Bitmap? {
        return mapStyle.selectedImageFileName?.let {
            getImageFromFile(
                fileName = it,
                size = mapStyle.size,
            )
        }
    }

    private fun getImageFromFile(fileName: String, size: Size?): Bitmap? {
        // Returns null if the bundle has no such bitmap. Otherwise the bitmap is always resized
        // with scaleFactor, to the style size when one is given and to Size.defaultSize() when
        // size is null.
        return fileManager.getBitmapFromBundle(fileName)?.let { bitmap ->
            size?.let {
                bitmap.resized(
                    size = it,
                    scaleFactor = scaleFactor,
                )
            } ?: bitmap.resized(
                size = Size.defaultSize(),
                scaleFactor = scaleFactor,
            )
        }
    }
}
