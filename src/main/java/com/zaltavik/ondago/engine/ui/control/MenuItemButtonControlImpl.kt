/*
 * Presents an Android MenuItem as a ButtonControl. The item may be null at construction and
 * supplied later through setMenuItem, so visibility and a pending title are held in fields and
 * applied when an item arrives. Clicks are not wired to the item here: the owner must call
 * callClickListeners, which notifies the listeners in the order they were added. The base control
 * is given no view.
 */
package com.zaltavik.ondago.engine.ui.control

import android.view.MenuItem

import com.raldelio.ondagocommon.graphics.GenericBitmap
import com.raldelio.ondagocommon.model.Color
import com.raldelio.ondagocommon.ui.control.ButtonControl

class MenuItemButtonControlImpl(private var menuItem: MenuItem?) : BaseNativeControl(null), ButtonControl {
    override fun setId(id: String?) {
        this.id = id
    }

    private var id: String? = null
    /**
     * A title is buffered here only while no menu item is attached. Once an item exists, setTitle
     * writes to the item directly.
     */
    private var menuItemTitle: String? = null
    private val listeners = arrayListOf<ButtonControl.OnClickListener>()
    /**
     * Mirrors the last show or hide call and starts true, so setMenuItem can apply it to an item
     * attached later.
     */
    var visible = true

    /**
     * Throws NullPointerException if setId has not been given a non-null id.
     */
    override fun getId(): String {
        return id!!
    }

    override fun disable() {
    }

    override fun enable() {
    }

    override fun hide(animated: Boolean) {
        visible = false
        menuItem?.isVisible = false
    }

    override fun show(animated: Boolean) {
        visible = true
        menuItem?.isVisible = true
    }

    override fun addClickListener(listener: ButtonControl.OnClickListener?) {
        // A null listener is skipped, so setClickListener(null) leaves no listeners.
        listener?.let {
            listeners.add(it)
        }
    }

    override fun setClickListener(listener: ButtonControl.OnClickListener?) {
        listeners.clear()
        addClickListener(listener)
    }

    override fun setTitle(text: String?) {
        if(menuItem != null) {
            menuItem!!.title = text
        } else {
            menuItemTitle = text
        }
    }

    override fun setTitleSize(size: Int) {
    }

    override fun setTitleColor(hexColor: String?) {
    }

    override fun setImage(imageBitmap: GenericBitmap?) {
    }

    override fun reset() {
    }

    override fun showBadge(content: String?, animated: Boolean) {
    }

    override fun hideBadge(animated: Boolean) {
    }

    fun callClickListeners() {
        listeners.forEach {
            it.onClick(this)
        }
    }

    /**
     * Passing null detaches the item. Later show and hide calls then only update the visible
     * field.
     */
    fun setMenuItem(menuItem: MenuItem?) {
        this.menuItem = menuItem
        menuItem?.let {
            // Visibility is always applied here. The title is applied only when one was buffered.
            menuItemTitle?.let { title ->
                menuItem.title = title
            }
            it.isVisible = visible
        }
    }

    override fun setTouchDownListener(listener: ButtonControl.OnTouchDownListener?) {

    }

    override fun setBackgroundColor(color: Color?) {
    }
}
