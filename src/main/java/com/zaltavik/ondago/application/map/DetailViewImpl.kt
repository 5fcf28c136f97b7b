/*
 * Serves as the Android view behind a shared DetailController for map objects. On construction it
 * inflates the detail layout and registers each widget with a NativeControlImplManager under its
 * resource id. It then builds a MapObjectStatusController and the DetailController from managers
 * held by the application engine. The controller reaches widgets through the accessor overrides,
 * which fetch them from the manager with the same ids used at registration. A global-layout
 * listener, added while the view is attached to a window, hides the button container whenever the
 * visible window area shrinks past a threshold.
 */
package com.zaltavik.ondago.application.map

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.animation.doOnEnd
import androidx.core.animation.doOnStart
import androidx.core.content.res.ResourcesCompat

import com.raldelio.ondagocommon.application.map.detail.DetailController
import com.raldelio.ondagocommon.application.mapobject.MapObjectStatusController
import com.raldelio.ondagocommon.model.Color
import com.raldelio.ondagocommon.model.MapObject
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl
import com.raldelio.ondagocommon.ui.control.ButtonControl
import com.raldelio.ondagocommon.ui.control.ImageControl
import com.raldelio.ondagocommon.ui.control.LabelControl
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl
import com.raldelio.ondagocommon.ui.control.PictogramListControl
import com.raldelio.ondagocommon.ui.control.RatingControl
import com.raldelio.ondagocommon.ui.control.SwitchControl
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.activity.OndagoActivity
import com.zaltavik.ondago.engine.ui.control.AlertWithOkButtonControlImpl
import com.zaltavik.ondago.engine.ui.control.AlertWithYesNoButtonControlImpl
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager
import com.zaltavik.ondago.engine.ui.mapobject.MapObjectStatusViewImpl

/**
 * Each of the three constructors delegates to the matching FrameLayout constructor and then calls
 * init. Kotlin runs the property initializers declared further down before that body, so fields
 * such as the alerts and drawables already exist when init runs.
 */
class DetailViewImpl : FrameLayout, DetailController.DetailView<MapObject> {

    /**
     * Maps layout resource ids to control wrappers. Every accessor below must ask for an id that
     * init registered, and with the wrapper type it was registered as.
     */
    private lateinit var controlManager: NativeControlImplManager
    private lateinit var mapObjectStatusController: MapObjectStatusController

    /**
     * Built in init with this view as its view, so the controller and this view hold references to
     * each other.
     */
    private lateinit var controller: DetailController<MapObject>

    /**
     * Assigned at the end of init, which runs inside the constructor, so it is set before
     * onAttachedToWindow can register it.
     */
    private lateinit var keyboardLayoutListener: ViewTreeObserver.OnGlobalLayoutListener

    override fun getController(): DetailController<MapObject> = controller

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int)  : super(context, attrs, defStyle){
        init()
    }

    private fun init() {
        // Inflating with this as the root adds the layout's widgets as children of this view, so
        // the findViewById calls below can reach them.
        View.inflate(context, R.layout.view_map_element_detail, this)

        // OR-ing the flag adds an underline and keeps whatever paint flags the button already has.
        findViewById<Button>(R.id.add_review_button).apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }

        // Scroll layout and pictogram list use dedicated add methods, while every other widget
        // goes through addControl. The accessors later read these entries back by the same ids.
        controlManager = NativeControlImplManager()
        controlManager.addControl(R.id.header_icon_image, findViewById(R.id.header_icon_image))
        controlManager.addControl(R.id.header_label, findViewById(R.id.header_label))
        controlManager.addControl(R.id.name_label, findViewById(R.id.name_label))
        controlManager.addControl(R.id.summary_label, findViewById(R.id.summary_label))
        controlManager.addControl(R.id.more_detail_button, findViewById(R.id.more_detail_button))
        controlManager.addControl(R.id.go_to_map_button, findViewById(R.id.go_to_map_button))
        controlManager.addControl(R.id.add_review_button, findViewById(R.id.add_review_button))
        controlManager.addControl(R.id.routing_button_from_detail, findViewById(R.id.routing_button_from_detail))
        controlManager.addControl(R.id.subscribe_button, findViewById(R.id.subscribe_button))
        controlManager.addControl(R.id.check_in_on_social_media_button_from_detail, findViewById(R.id.check_in_on_social_media_button_from_detail))
        controlManager.addControl(R.id.close_button, findViewById(R.id.close_button))
        controlManager.addControl(R.id.save_button, findViewById(R.id.save_button))
        controlManager.addControl(R.id.delete_button, findViewById(R.id.delete_button))
        controlManager.addControl(R.id.edit_button, findViewById(R.id.edit_button))
        controlManager.addControl(R.id.visible_switch, findViewById(R.id.visible_switch))
        controlManager.addControl(R.id.header_save_button, findViewById(R.id.header_save_button))
        controlManager.addControl(R.id.header_cancel_button, findViewById(R.id.header_cancel_button))
        controlManager.addVerticalScrollLayout(R.id.vertical_scroll_layout, findViewById(R.id.vertical_scroll_layout))
        controlManager.addControl(R.id.pictograms_list_label, findViewById(R.id.pictograms_list_label))
        controlManager.addPictogramListControl(R.id.pictograms_list, findViewById(R.id.pictograms_list))
        controlManager.addControl(R.id.rating_bar, findViewById(R.id.rating_bar))
        controlManager.addControl(R.id.nb_reviews_label, findViewById(R.id.nb_reviews_label))
        controlManager.addControl(R.id.loading_indicator, findViewById(R.id.loading_indicator))
        controlManager.addControl(R.id.previous_selection_button, findViewById(R.id.previous_selection_button))
        controlManager.addControl(R.id.items_count_label, findViewById(R.id.items_count_label))
        controlManager.addControl(R.id.next_selection_button, findViewById(R.id.next_selection_button))
        // Kept as a raw Button as well, because updateUI sets its compound drawables directly. The
        // null initializer of this field runs before init, so it does not overwrite this value.
        this.subscribeButton = findViewById(R.id.subscribe_button)

        // Reads the engine from the application singleton, so the application must be set up
        // before this view is constructed.
        val engine = OndagoApplication.sharedInstance().engine

        val mapObjectStatusView = findViewById<MapObjectStatusViewImpl>(R.id.map_object_status)
        this.mapObjectStatusController = MapObjectStatusController(mapObjectStatusView, engine.resourceManager(), engine.settingsManager())

        // Every control is registered above before the controller is created, so each is already
        // in place whenever the controller reaches it through the accessors.
        val controller = DetailController(this,
                                        engine.resourceManager(),
                                        engine.navigationManager(),
                                        engine.analyticsManager(),
                                        engine.vslRowFactory(),
                                        engine.authenticationManager(),
                                        engine.featureAvailabilityManager(),
                                        engine.alertManager(),
                                        engine.gpsManager(),
                                        engine.subscriptionManager(),
                                        engine.settingsManager(),
                                        engine.securityManager(),
                                        engine.recordingSystem())

        this.controller = controller

        // Compares the root view's height with the height of the visible window frame. For
        // example, a root of 2000 with a frame from 0 to 1200 gives 800, which is over 500, so the
        // buttons are hidden. A frame from 0 to 1900 gives 100, so they are shown again.
        keyboardLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val r = Rect()

            getWindowVisibleDisplayFrame(r)
            val screenHeight = rootView.height
            val keypadHeight = screenHeight - (r.bottom - r.top)
            if (keypadHeight > 500) {
                // keyboard is opened
                findViewById<View>(R.id.buttons_container).visibility = GONE
            } else {
                // keyboard is closed
                findViewById<View>(R.id.buttons_container).visibility = VISIBLE
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Pairs with the removal in onDetachedFromWindow, so the listener runs only while the view
        // is in a window.
        viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutListener)
    }

    override fun onDetachedFromWindow() {
        // Removed before super so the listener does not fire during or after detachment.
        viewTreeObserver.removeOnGlobalLayoutListener(keyboardLayoutListener)
        super.onDetachedFromWindow()
    }

    /**
     * A null color or an alpha of 0 hides the header band. Otherwise the channels are packed into
     * an Android ARGB int and used as the band's background.
     */
    override fun setHeaderColor(color: Color?) {
        val header = findViewById<View>(R.id.header_background)
        if (color != null && color.alpha > 0) {
            header.visibility = VISIBLE
            header.setBackgroundColor(android.graphics.Color.argb(color.alpha, color.red, color.green, color.blue))
        } else {
            header.visibility = GONE
        }
    }

    override fun headerIconImage(): ImageControl = controlManager.imageControl(R.id.header_icon_image)
    override fun headerLabel(): LabelControl = controlManager.labelControl(R.id.header_label)
    override fun nameLabel(): LabelControl = controlManager.labelControl(R.id.name_label)
    override fun summaryLabel(): LabelControl = controlManager.labelControl(R.id.summary_label)
    override fun mapObjectStatusController(): MapObjectStatusController = mapObjectStatusController
    override fun editButton(): ButtonControl = controlManager.buttonControl(R.id.edit_button)
    override fun moreDetailButton(): ButtonControl = controlManager.buttonControl(R.id.more_detail_button)
    override fun goToMapButton(): ButtonControl = controlManager.buttonControl(R.id.go_to_map_button)
    override fun reviewButton(): ButtonControl = controlManager.buttonControl(R.id.add_review_button)
    override fun pictogramsListLabel(): LabelControl = controlManager.labelControl(R.id.pictograms_list_label)
    override fun pictogramsList(): PictogramListControl = controlManager.pictogramListControl(R.id.pictograms_list)
    override fun previousButton(): ButtonControl = controlManager.buttonControl(R.id.previous_selection_button)
    override fun itemsCountLabel(): LabelControl = controlManager.labelControl(R.id.items_count_label)
    override fun nextButton(): ButtonControl = controlManager.buttonControl(R.id.next_selection_button)
    override fun routingButton(): ButtonControl = controlManager.buttonControl(R.id.routing_button_from_detail)
    override fun subscriptionButton(): ButtonControl = controlManager.buttonControl(R.id.subscribe_button)
    override fun checkInButton(): ButtonControl = controlManager.buttonControl(R.id.check_in_on_social_media_button_from_detail)
    override fun visibleSwitch(): SwitchControl = controlManager.switchControl(R.id.visible_switch)
    override fun closeButton(): ButtonControl = controlManager.buttonControl(R.id.close_button)
    override fun saveButton(): ButtonControl = controlManager.buttonControl(R.id.save_button)
    override fun deleteButton(): ButtonControl = controlManager.buttonControl(R.id.delete_button)
    override fun headerSaveButton(): ButtonControl = controlManager.buttonControl(R.id.header_save_button)
    override fun headerCancelButton(): ButtonControl = controlManager.buttonControl(R.id.header_cancel_button)
    override fun vsl(): VerticalScrollLayoutControl = controlManager.verticalScrollLayoutControl(R.id.vertical_scroll_layout)
    override fun reviewRating(): RatingControl = controlManager.ratingControl(R.id.rating_bar)
    override fun nbReviewsLabel(): LabelControl = controlManager.labelControl(R.id.nb_reviews_label)

    /**
     * Anchors the middle container below the header band when that band is visible, and below the
     * drawer handle otherwise. In this class only setHeaderColor changes that visibility, so call
     * it first. The rule is added to the existing layout params in place, with no setLayoutParams
     * or requestLayout here, so it applies on the next layout pass.
     */
    override fun adjustLayout() {
        val middleContainer = findViewById<LinearLayout>(R.id.middle_container)
        val lp: RelativeLayout.LayoutParams
        if (findViewById<View>(R.id.header_background).visibility == VISIBLE) {
            lp = middleContainer.layoutParams as RelativeLayout.LayoutParams
            lp.addRule(RelativeLayout.BELOW, R.id.header_background)
        } else {
            lp = middleContainer.layoutParams as RelativeLayout.LayoutParams
            lp.addRule(RelativeLayout.BELOW, R.id.drawer_handle)
        }
    }

    private var subscribeButton: Button? = null
    /**
     * Expanding and collapsing only request a new layout pass; neither changes any view state
     * itself.
     */
    override fun expandHeader() {
        this.requestLayout()
    }

    override fun collapseHeader() {
        this.requestLayout()
    }

    /**
     * Created once per view with its context, so the controller gets the same alert instance on
     * every call. The same holds for the other alerts below.
     */
    private val loginBeforeReviewAlert = AlertWithYesNoButtonControlImpl(getContext())
    override fun loginBeforeReviewAlert(): AlertWithYesNoButtonControl = loginBeforeReviewAlert

    override fun showBottomToolbar() {
        findViewById<View>(R.id.bottom_toolbar).visibility = VISIBLE
    }

    override fun hideBottomToolbar() {
        findViewById<View>(R.id.bottom_toolbar).visibility = GONE
    }

    override fun hideKeyboard() {
        // Does nothing unless the application's current activity is an OndagoActivity.
        val activity = OndagoApplication.sharedInstance().currentActivity
        if (activity is OndagoActivity) {
            activity.hideKeyboard()
        }
    }

    /**
     * Both icons are loaded once with no theme and swapped onto the subscribe button by updateUI.
     * getResources works in this initializer because the FrameLayout constructor has already run.
     */
    private val activeSubscribeDrawable = ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_subscription_active_mini_button, null)
    private val inactiveSubscribeDrawable = ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_subscription_inactive_mini_button, null)

    private val errorAlert = AlertWithOkButtonControlImpl(getContext())
    override fun errorAlert(): AlertWithOkButtonControl = errorAlert

    private val deleteConfirmationAlert = AlertWithYesNoButtonControlImpl(getContext())
    override fun deleteConfirmationAlert(): AlertWithYesNoButtonControl = deleteConfirmationAlert

    override fun loadIndicator(): LoadingIndicatorControl = controlManager.loadingIndicatorControl(R.id.loading_indicator)

    /**
     * Animates y from its current value up by 50 and back down over 500 ms; for example, 300 goes
     * to 250 and then back to 300. The next and previous buttons are disabled when the animation
     * starts and re-enabled when it ends, so taps on them are blocked while it runs.
     */
    override fun bounce() {
        val animatedValueFinal = y
        ValueAnimator
                .ofFloat(animatedValueFinal, animatedValueFinal - 50, animatedValueFinal).apply {
                    duration = 500
                    addUpdateListener { animation ->
                        y = animation.animatedValue as Float
                    }
                    doOnStart {
                        nextButton().disable()
                        previousButton().disable()
                    }
                    doOnEnd {
                        nextButton().enable()
                        previousButton().enable()
                    }
            }.start()
    }

    /**
     * Puts the active or inactive icon above the subscribe button's text according to
     * controller.isSubscribed(). The safe call skips the update if the button was not found.
     */
    override fun updateUI() {
        if (controller.isSubscribed()) {
            subscribeButton?.setCompoundDrawablesWithIntrinsicBounds(null, activeSubscribeDrawable, null, null)
        } else {
            subscribeButton?.setCompoundDrawablesWithIntrinsicBounds(null, inactiveSubscribeDrawable, null, null)
        }
    }
}
