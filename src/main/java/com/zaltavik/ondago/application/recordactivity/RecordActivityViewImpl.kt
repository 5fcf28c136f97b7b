/*
 * Hosts the record-activity screen: it inflates its layout, registers each child view with a
 * NativeControlImplManager under that view's resource id, and then builds a
 * RecordActivityController from services held by the shared application engine. The controller
 * drives the screen only through the interface getters. Each getter reads back the control that
 * was registered under the same id, using a lookup typed as group, label, button, scroll layout or
 * loading indicator. A global layout listener tells the controller on every layout pass whether
 * expanding is allowed. setup must be given the sliding layer before setAllowUserDrag can switch
 * that layer's touch handling on or off.
 */
package com.zaltavik.ondago.application.recordactivity

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.cardview.widget.CardView

import com.raldelio.ondagocommon.application.recordedactivity.RecordActivityController
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl
import com.raldelio.ondagocommon.ui.control.ButtonControl
import com.raldelio.ondagocommon.ui.control.GroupControl
import com.raldelio.ondagocommon.ui.control.LabelControl
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.activity.OndagoActivity
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager
import com.zaltavik.ondago.engine.ui.view.SlidingLayerEx

class RecordActivityViewImpl : RelativeLayout, RecordActivityController.RecordActivityView {

    // ANDROID

    constructor(context: Context) : super(context)  {
        // All three constructors end in init, so the controls, alerts and controller exist whether
        // the view is built in code or inflated from XML.
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)  {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)  {
        init()
    }

    // MEMBER

    private lateinit var controlManager: NativeControlImplManager
    /**
     * Assigned once, at the end of init. Because every constructor runs init, getController never
     * reaches the lateinit field before it is set.
     */
    private lateinit var controller: RecordActivityController
        private set
    override fun getController(): RecordActivityController = controller

    /**
     * The three alerts are created once in init, and their getters return these same instances on
     * every call.
     */
    private lateinit var discardActivityConfirmAlertImpl: AlertWithYesNoButtonControl
    private lateinit var askForLoginAlertImpl: AlertWithYesNoButtonControl
    private lateinit var errorAlertImpl: AlertWithOkButtonControl
    /**
     * Kept in a field so that the same instance can be removed later, since
     * removeOnGlobalLayoutListener matches by instance.
     */
    private var layoutListener : ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Stays null until setup runs. While it is null, setAllowUserDrag changes only the handle's
     * visibility and skips the layer.
     */
    private var containingSlidingLayer: SlidingLayerEx? = null

    private fun init() {

        // Inflates the layout with this view as root and attaches the result, so the findViewById
        // lookups below can find the children.
        View.inflate(context, R.layout.view_record_activity, this)

        controlManager = NativeControlImplManager()

        // The id passed as key must match the id the getter uses later. Changing a key here
        // without changing its getter makes the lookup miss.
        controlManager.addGroupControl(R.id.sign_in_container, findViewById(R.id.sign_in_container))
        controlManager.addGroupControl(R.id.record_activity_interface,
                findViewById(R.id.record_activity_interface))
        controlManager.addGroupControl(R.id.live_fields_container, findViewById(R.id.live_fields_container))
        controlManager.addGroupControl(R.id.activity_detail_container, findViewById(R.id.activity_detail_container))
        controlManager.addGroupControl(R.id.collapsed_container, findViewById(R.id.collapsed_container))
        controlManager.addControl(R.id.collapsed_play_pause_button, findViewById(R.id.collapsed_play_pause_button))


        controlManager.addControl(R.id.navigate_to_login_label, findViewById(R.id.navigate_to_login_label))
        controlManager.addControl(R.id.navigate_to_login_button, findViewById(R.id.navigate_to_login_button))
        controlManager.addControl(R.id.name_label, findViewById(R.id.name_label))

        controlManager.addControl(R.id.start_recording_button, findViewById(R.id.start_recording_button))
        controlManager.addControl(R.id.stop_recording_button, findViewById(R.id.stop_recording_button))
        controlManager.addControl(R.id.resume_button, findViewById(R.id.resume_button))
        controlManager.addControl(R.id.terminate_button, findViewById(R.id.terminate_button))
        controlManager.addControl(R.id.minimize_button, findViewById(R.id.minimize_button))
        controlManager.addControl(R.id.settings_button, findViewById(R.id.settings_button))

        controlManager.addControl(R.id.save_button, findViewById(R.id.save_button))
        controlManager.addControl(R.id.close_button, findViewById(R.id.close_button))
        controlManager.addControl(R.id.delete_button, findViewById(R.id.delete_button))

        controlManager.addControl(R.id.distance_label, findViewById(R.id.distance_label))
        controlManager.addControl(R.id.distance_value_label, findViewById(R.id.distance_value_label))
        controlManager.addControl(R.id.duration_label, findViewById(R.id.duration_label))
        controlManager.addControl(R.id.duration_value_label, findViewById(R.id.duration_value_label))
        controlManager.addControl(R.id.speed_label, findViewById(R.id.speed_label))
        controlManager.addControl(R.id.speed_value_label, findViewById(R.id.speed_value_label))
        controlManager.addControl(R.id.average_speed_label, findViewById(R.id.average_speed_label))
        controlManager.addControl(R.id.average_speed_value_label, findViewById(R.id.average_speed_value_label))

        controlManager.addControl(R.id.collapsed_button_label, findViewById(R.id.collapsed_button_label))
        controlManager.addControl(R.id.title_label, findViewById(R.id.title_label))
        // The scroll layout has its own registration call because activityDetailVSL reads it back
        // with the scroll-layout-specific lookup.
        controlManager.addVerticalScrollLayout(R.id.activity_detail_vsl, findViewById(R.id.activity_detail_vsl))
        controlManager.addControl(R.id.loading_indicator, findViewById(R.id.loading_indicator))

        controlManager.addControl(R.id.details_button, findViewById(R.id.details_button))
        controlManager.addControl(R.id.share_button, findViewById(R.id.share_button))
        controlManager.addControl(R.id.collapse_button, findViewById(R.id.collapse_button))

        // Two yes/no alerts and one OK alert are built from this view's context. The discard
        // confirmation and the login prompt are separate objects, so configuring one does not
        // change the other.
        discardActivityConfirmAlertImpl = controlManager.newAlertWithYesNoButtonControl(context)
        askForLoginAlertImpl = controlManager.newAlertWithYesNoButtonControl(context)
        errorAlertImpl = controlManager.newAlertWithOkButtonControl(context)

        // Built last, after every control is registered, so any getter the controller calls from
        // now on finds its entry. All services come from the single engine on the shared
        // application instance.
        controller = RecordActivityController(
                this,
                OndagoApplication.sharedInstance().engine.recordedActivityService(),
                OndagoApplication.sharedInstance().engine.equipmentService(),
                OndagoApplication.sharedInstance().engine.authenticationManager(),
                OndagoApplication.sharedInstance().engine.navigationManager(),
                OndagoApplication.sharedInstance().engine.resourceManager(),
                OndagoApplication.sharedInstance().engine.gpsRecorder(),
                OndagoApplication.sharedInstance().engine.settingsManager(),
                OndagoApplication.sharedInstance().engine.asyncManager(),
                OndagoApplication.sharedInstance().engine.analyticsManager(),
                OndagoApplication.sharedInstance().engine.tokenResolver(),
                OndagoApplication.sharedInstance().engine.applicationConfiguration(),
                OndagoApplication.sharedInstance().engine.cameraManager(),
                OndagoApplication.sharedInstance().engine.mediaService(),
                OndagoApplication.sharedInstance().engine.alertManager(),
                OndagoApplication.sharedInstance().engine.networkManager(),
                OndagoApplication.sharedInstance().engine.shareInformationManager(),
                OndagoApplication.sharedInstance().engine.gpxService(),
                OndagoApplication.sharedInstance().engine.genericBitmapRepository(),
                OndagoApplication.sharedInstance().engine.genericBitmapFactory()
        )

        // on every layout, allow the controller to expand only in portrait orientation.
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            // The orientation is read again on every layout pass. For example, portrait gives true
            // and landscape gives false, and a rotation takes effect at the next layout.
            controller.setExpandAllowed( resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT )
        }

        // Registered here and again in onAttachedToWindow. Because that method removes the
        // listener before adding it, only one registration stays in place.
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener)


    }

    /**
     * Stores the sliding layer and hides the drag handle until setAllowUserDrag shows it. It then
     * passes the ids and listener to the controller, and finally applies the speed-display
     * setting.
     */
    fun setup(mapBundleId: String?, mapId: String?, evoualaApplicationId: Int?, recordedActivityId: String?, sharedRecordedActivity: Boolean, listener: RecordActivityController.RecordActivityListener?, containingSlidingLayer: SlidingLayerEx) {
        this.containingSlidingLayer = containingSlidingLayer

        findViewById<ImageView>(R.id.drawer_handle).visibility = View.GONE

        controller.setup(mapBundleId, mapId, evoualaApplicationId, recordedActivityId, sharedRecordedActivity, listener)
        // Speed and average speed are shown or removed together from one configuration flag. GONE,
        // unlike INVISIBLE, leaves no empty space in the layout.
        val visibility = if (OndagoApplication.sharedInstance().engine.applicationConfiguration().isRecordActivityDisplaySpeed) View.VISIBLE else View.GONE
        findViewById<View>(R.id.speed_container).visibility = visibility
        findViewById<View>(R.id.average_speed_container).visibility = visibility
    }

    /**
     * Returns the measured height of the main interface group, which is 0 until that group has
     * gone through a measure pass.
     */
    val controllerSize: Int
        get() = findViewById<RelativeLayout>(R.id.record_activity_interface).measuredHeight

    /**
     * True only when the collapsed card is VISIBLE. INVISIBLE and GONE both count as not
     * collapsed.
     */
    val isCollasped: Boolean
        get() {
            val collapsedView = findViewById<View>(R.id.collapsed_container)
            return collapsedView.visibility == View.VISIBLE
        }

    /**
     * Sums the card's width, both paddings and both margins. Example: width 200, paddings 8 and 8,
     * margins 16 and 16 gives 200 + 8 + 8 + 16 + 16 = 248. When the layout params are not
     * MarginLayoutParams, each margin adds 0.
     */
    val collapsedWidth: Int
        get() {
            val collapsedCardView = findViewById<CardView>(R.id.collapsed_container)
            var width = collapsedCardView.width

            width += collapsedCardView.paddingLeft
            width += collapsedCardView.paddingRight
            width += (collapsedCardView.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin
                    ?: 0
            width += (collapsedCardView.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin
                    ?: 0

            return width
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removing before adding keeps attach cycles from stacking duplicate registrations. It
        // also re-registers the listener with the observer the view has while attached.
        viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // After detach, layout passes no longer reach the controller until the view is attached
        // again.
        viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    /**
     * Keeps the handle's visibility and the sliding layer's touch handling in step, both following
     * the same flag.
     */
    override fun setAllowUserDrag(allow: Boolean) {
        val dragHandle = findViewById<ImageView>(R.id.drawer_handle)
        if (allow) {
            dragHandle.visibility = View.VISIBLE
        }
        else {
            dragHandle.visibility = View.GONE
        }
        this.containingSlidingLayer?.setTouchInteractionEnabled(allow)
    }

    override fun hideKeyboard() {

        // Only an OndagoActivity can hide the keyboard here. If the current activity is of another
        // type, or is null, the call does nothing.
        val activity = OndagoApplication.sharedInstance().currentActivity
        if (activity is OndagoActivity) {
            activity.hideKeyboard()
        }
    }

    /**
     * Each getter below returns the control registered under the same id in init, read through the
     * lookup that matches its wrapper type.
     */
    override fun recordActivityInterface(): GroupControl {
        return controlManager.groupControl(R.id.record_activity_interface)
    }

    override fun signInContainer(): GroupControl {
        return controlManager.groupControl(R.id.sign_in_container)
    }

    override fun nameLabel(): LabelControl {
        return controlManager.labelControl(R.id.name_label)
    }

    override fun liveFieldsContainer(): GroupControl {
        return controlManager.groupControl(R.id.live_fields_container)
    }

    override fun activityDetailContainer(): GroupControl {
        return controlManager.groupControl(R.id.activity_detail_container)
    }

    /**
     * Declared nullable by the contract, but it reads the same registered card that isCollasped
     * and collapsedWidth measure.
     */
    override fun collapsedContainer(): GroupControl? {
        return controlManager.groupControl(R.id.collapsed_container)
    }

    override fun collapsedPlayPauseButton(): ButtonControl {
        return controlManager.buttonControl(R.id.collapsed_play_pause_button)
    }

    override fun collapsedLabelButton(): ButtonControl {
        // The collapsed label was registered with addControl and is read back through the button
        // lookup, not the label lookup.
        return controlManager.buttonControl(R.id.collapsed_button_label)
    }


    override fun navigateToLoginLabel(): LabelControl {
        return controlManager.labelControl(R.id.navigate_to_login_label)
    }

    override fun navigateToLoginButton(): ButtonControl {
        return controlManager.buttonControl(R.id.navigate_to_login_button)
    }



    override fun startRecordingButton(): ButtonControl {
        return controlManager.buttonControl(R.id.start_recording_button)
    }

    override fun stopButton(): ButtonControl {
        return controlManager.buttonControl(R.id.stop_recording_button)
    }

    override fun resumeButton(): ButtonControl {
        return controlManager.buttonControl(R.id.resume_button)
    }

    override fun terminateButton(): ButtonControl {
        return controlManager.buttonControl(R.id.terminate_button)
    }

    override fun minimizeButton(): ButtonControl {
        return controlManager.buttonControl(R.id.minimize_button)
    }

    override fun settingsButton(): ButtonControl {
        return controlManager.buttonControl(R.id.settings_button)
    }

    override fun saveButton(): ButtonControl {
        return controlManager.buttonControl(R.id.save_button)
    }

    override fun closeButton(): ButtonControl {
        return controlManager.buttonControl(R.id.close_button)
    }

    override fun deleteButton(): ButtonControl {
        return controlManager.buttonControl(R.id.delete_button)
    }

    override fun detailsButton(): ButtonControl {
        return controlManager.buttonControl(R.id.details_button)
    }

    override fun shareButton(): ButtonControl {
        return controlManager.buttonControl(R.id.share_button)
    }


    override fun liveDistanceLabel(): LabelControl {
        return controlManager.labelControl(R.id.distance_label)
    }

    override fun liveDistanceValueLabel(): LabelControl {
        return controlManager.labelControl(R.id.distance_value_label)
    }

    override fun liveDurationLabel(): LabelControl {
        return controlManager.labelControl(R.id.duration_label)
    }

    override fun liveDurationValueLabel(): LabelControl {
        return controlManager.labelControl(R.id.duration_value_label)
    }

    override fun liveSpeedLabel(): LabelControl {
        return controlManager.labelControl(R.id.speed_label)
    }

    override fun liveSpeedValueLabel(): LabelControl {
        return controlManager.labelControl(R.id.speed_value_label)
    }

    override fun liveAverageSpeedLabel(): LabelControl {
        return controlManager.labelControl(R.id.average_speed_label)
    }

    override fun liveAverageSpeedValueLabel(): LabelControl {
        return controlManager.labelControl(R.id.average_speed_value_label)
    }

    override fun titleLabel(): LabelControl {
        return controlManager.labelControl(R.id.title_label)
    }

    override fun activityDetailVSL(): VerticalScrollLayoutControl {
        return controlManager.verticalScrollLayoutControl(R.id.activity_detail_vsl)
    }

    override fun loadingIndicator(): LoadingIndicatorControl {
        // The result of the lookup is cast with as, which throws if the entry stored under this id
        // is not a LoadingIndicatorControl.
        return controlManager.loadingIndicatorControl(R.id.loading_indicator) as LoadingIndicatorControl
    }

    override fun collapseButton(): ButtonControl {
        return controlManager.buttonControl(R.id.collapse_button)
    }

    /**
     * Returns the instance created in init rather than a new alert, so state the controller sets
     * on it carries over between calls.
     */
    override fun discardActivityConfirmAlert(): AlertWithYesNoButtonControl {
        return discardActivityConfirmAlertImpl
    }

    override fun askForLoginAlert(): AlertWithYesNoButtonControl {
        return askForLoginAlertImpl
    }

    override fun errorAlert(): AlertWithOkButtonControl {
        return errorAlertImpl
    }

}
