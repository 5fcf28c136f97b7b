/*
 * Adapts an Android RelativeLayout to the shared BasicListCell contract, so common code can drive
 * a list row through control wrappers instead of Android views. Each accessor finds its child view
 * by layout id once and caches it in a nullable field. It then registers the view with the cell's
 * own NativeControlImplManager under that id and returns the wrapper the manager gives back for
 * the same id. The cached field keeps registration to one call per id while the view is found, and
 * each cell holds its own manager instance.
 */
package com.zaltavik.ondago.engine.ui.controller

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl
import com.raldelio.ondagocommon.ui.control.ButtonControl
import com.raldelio.ondagocommon.ui.control.ImageControl
import com.raldelio.ondagocommon.ui.control.LabelControl
import com.raldelio.ondagocommon.ui.controller.BasicListCell
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager

/**
 * Cross platform list item used to simplify list like views within the common code.
 * Child views are looked up lazily and registered with the control manager on first access.
 */

class BasicListCellImpl : BasicListCell,RelativeLayout {
    /**
     * Cached child views, where null means the matching accessor has not found its view yet. If
     * the layout lacks the id, findViewById returns null, the field stays null, and the lookup and
     * registration are tried again on the next call.
     */
    private var modifyButton: Button? = null
    private var iconImage: ImageView? = null
    private var iconBadge: ImageView? = null
    private var titleLabel: TextView? = null
    private var actionButton: Button? = null
    private var openLabel: ImageButton? = null
    private var summaryLabel: TextView? = null
    /**
     * Owned by this cell and initialised before the secondary constructor body runs, so it is
     * ready when the alert is built there.
     */
    private val controlManager: NativeControlImplManager = NativeControlImplManager()
    /**
     * Assigned once in the constructor from the manager, and confirmDeleteAlert returns this same
     * instance on every call.
     */
    private val confirmDeleteAlertImpl: AlertWithYesNoButtonControl
    override fun confirmDeleteAlert():AlertWithYesNoButtonControl {
        return confirmDeleteAlertImpl
    }
    override fun swingBack() {
    }

    constructor(context: Context, attrs: AttributeSet?):super(context, attrs){
        confirmDeleteAlertImpl =controlManager.newAlertWithYesNoButtonControl(getContext())
    }
    /**
     * Code-only constructor that delegates with null attributes, so the alert is still created.
     */
    constructor(context: Context):this(context, null)

    /**
     * The navigate-to-detail control is backed by the modify_button view.
     */
    override fun navigateToDetailButton(): ButtonControl {
        // The let block names the id once for the lookup, the registration and the wrapper
        // request, keeping all three on the same id.
        R.id.modify_button.let { id->
            if (modifyButton==null){
                modifyButton=findViewById(id)
                controlManager.addControl(id,modifyButton)
            }
            return controlManager.buttonControl(id)
        }
    }

    override fun iconImage(): ImageControl {
        R.id.icon_image.let { id->
            if (iconImage==null){
                iconImage = findViewById(id)
                controlManager.addControl(id,iconImage)
            }
            return controlManager.imageControl(id)
        }
    }

    override fun iconBadge(): ImageControl {
        R.id.application_badge.let { id ->
            if (iconBadge == null) {
                iconBadge = findViewById<ImageView>(id)
                controlManager.addControl(id,iconBadge)
            }
            return controlManager.imageControl(id)
        }
    }

    override fun titleLabel(): LabelControl {
        R.id.title_label.let { id->
            if (titleLabel==null){
                titleLabel=findViewById(id)
                controlManager.addControl(id,titleLabel)
            }
            return controlManager.labelControl(id)
        }
    }

    override fun actionButton(): ButtonControl {
        // The action control maps to the delete_button layout id, not to an id named after the
        // accessor.
        R.id.delete_button.let { id->
            if (actionButton==null){
                actionButton=findViewById(id)
                controlManager.addControl(id,actionButton)
            }
            return controlManager.buttonControl(id)
        }
    }

    /**
     * This is an ImageButton, yet it is registered and returned as a ButtonControl like the plain
     * buttons.
     */
    override fun openLabel(): ButtonControl {
        R.id.open_label.let { id ->
            if (openLabel == null) {
                openLabel = findViewById<ImageButton>(id)
                controlManager.addControl(id, openLabel)
            }
            return controlManager.buttonControl(id)
        }
    }

    override fun summaryLabel(): LabelControl {
        R.id.summary_label.let { id ->
            if (summaryLabel == null) {
                summaryLabel = findViewById<TextView>(id)
                controlManager.addControl(id, summaryLabel)
            }
            return controlManager.labelControl(id)
        }
    }
}
