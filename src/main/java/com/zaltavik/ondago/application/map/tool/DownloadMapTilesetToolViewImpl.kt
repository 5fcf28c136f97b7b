/*
 * Provides the view side of the map tileset download tool. init inflates its layout and registers
 * each of nine child views with controlManager under its own id, and every accessor reads the
 * matching control back by that id and kind. The tool drives the instruction text, the zoom level
 * seek bar and labels, the size labels, the rectangle area selector and the download and cancel
 * buttons through these accessors. setVisible hides or shows the whole tool.
 */
package com.zaltavik.ondago.application.map.tool

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.raldelio.ondagocommon.application.map.tool.DownloadMapTilesetTool
import com.raldelio.ondagocommon.ui.control.ButtonControl
import com.raldelio.ondagocommon.ui.control.LabelControl
import com.raldelio.ondagocommon.ui.control.RectangleAreaSelectorControl
import com.raldelio.ondagocommon.ui.control.SeekBarControl
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager

class DownloadMapTilesetToolViewImpl : FrameLayout, DownloadMapTilesetTool.DownloadMapTilesetToolView {

    private val controlManager = NativeControlImplManager()

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    /**
     * Runs from every constructor, so registration is done before any accessor can be called on
     * the instance.
     */
    private fun init() {
        inflate(context, R.layout.tool_download_map_tileset, this)

        controlManager.addControl(R.id.instruction_label, findViewById(R.id.instruction_label))
        controlManager.addControl(R.id.zoom_level_seekbar, findViewById(R.id.zoom_level_seekbar))
        controlManager.addControl(R.id.zoom_level_label, findViewById(R.id.zoom_level_label))
        controlManager.addControl(R.id.zoom_level_value, findViewById(R.id.zoom_level_value))
        controlManager.addControl(R.id.download_size_label, findViewById(R.id.download_size_label))
        controlManager.addControl(R.id.download_size_value_label, findViewById(R.id.download_size_value_label))
        controlManager.addControl(R.id.area_selector, findViewById(R.id.area_selector))
        controlManager.addControl(R.id.download_button, findViewById(R.id.download_button))
        controlManager.addControl(R.id.cancel_button, findViewById(R.id.cancel_button))
    }

    override fun instructionLabel(): LabelControl {
        return controlManager.labelControl(R.id.instruction_label)
    }

    override fun zoomLevelSeekBar(): SeekBarControl {
        return controlManager.seekBarControl(R.id.zoom_level_seekbar)
    }

    /**
     * Reads zoom_level_value, which is distinct from the zoom_level_label that zoomLevelLabel
     * returns.
     */
    override fun zoomLevelValueLabel(): LabelControl {
        return controlManager.labelControl(R.id.zoom_level_value)
    }

    override fun downloadSizeLabel(): LabelControl {
        return controlManager.labelControl(R.id.download_size_label)
    }

    /**
     * Reads download_size_value_label, which is distinct from the download_size_label that
     * downloadSizeLabel returns.
     */
    override fun downloadSizeValueLabel(): LabelControl {
        return controlManager.labelControl(R.id.download_size_value_label)
    }

    override fun cancelButton(): ButtonControl {
        return controlManager.buttonControl(R.id.cancel_button)
    }

    override fun zoomLevelLabel(): LabelControl {
        return controlManager.labelControl(R.id.zoom_level_label)
    }

    override fun downloadButton(): ButtonControl {
        return controlManager.buttonControl(R.id.download_button)
    }

    override fun areaSelector(): RectangleAreaSelectorControl {
        return controlManager.rectangleAreaSelectorControl(R.id.area_selector)
    }

    override fun setVisible(visible: Boolean) {
        // Uses GONE rather than INVISIBLE, so a hidden tool takes no space in its parent's layout.
        visibility = if (visible) View.VISIBLE else View.GONE
    }
}
