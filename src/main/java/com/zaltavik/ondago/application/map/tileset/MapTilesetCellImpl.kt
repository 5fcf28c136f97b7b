/*
 * Exposes the name label and the delete button of one map tileset cell as controls. Each child
 * view is found on the first request and registered with controlManager under its resource id.
 * Later calls skip the lookup and return the manager's control.
 */
package com.zaltavik.ondago.application.map.tileset

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.raldelio.ondagocommon.application.map.tileset.MapTilesetCell
import com.raldelio.ondagocommon.ui.control.ButtonControl
import com.raldelio.ondagocommon.ui.control.LabelControl
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager

class MapTilesetCellImpl : RelativeLayout, MapTilesetCell {
    var mapTilesetNameTextView: TextView? = null
    var deleteButton: Button? = null

    val controlManager = NativeControlImplManager()

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    override fun mapTilesetNameLabel(): LabelControl {
        // If findViewById finds nothing, the field stays null and the next call looks again. A
        // field assigned from outside skips registration.
        if (mapTilesetNameTextView == null) {
            mapTilesetNameTextView = findViewById(R.id.map_tileset_name_label)
            controlManager.addControl(R.id.map_tileset_name_label, mapTilesetNameTextView)
        }
        return controlManager.labelControl(R.id.map_tileset_name_label)
    }

    override fun deleteButton(): ButtonControl {
        if (deleteButton == null) {
            deleteButton = findViewById(R.id.delete_button)
            controlManager.addControl(R.id.delete_button, deleteButton)
        }
        return controlManager.buttonControl(R.id.delete_button)
    }
}
