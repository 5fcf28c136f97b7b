/*
 * Base activity for a detail form screen. onCreate inflates the layout, makes sure an action bar
 * is present and registers the form list, save and delete buttons and loading indicator with a
 * NativeControlImplManager under their layout ids. It then asks the subclass for a controller and
 * calls setup with the id taken from the intent. The controller reaches back through the
 * BasicDetailView getters, which look controls up by those same ids, while the cancel and scanner
 * controls wrap toolbar menu items. A back press asks the user to confirm discarding changes
 * before leaving.
 */
package com.zaltavik.ondago.engine.ui.controller

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.raldelio.ondagocommon.controller.form.FormModelObject
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl
import com.raldelio.ondagocommon.ui.control.ButtonControl
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl
import com.raldelio.ondagocommon.ui.controller.BasicDetailController
import com.raldelio.ondagocommon.ui.controller.BasicDetailResources
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.activity.OndagoActivity
import com.zaltavik.ondago.engine.audio.RecordingSystemImpl
import com.zaltavik.ondago.engine.ui.control.MenuItemButtonControlImpl
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager

abstract class BasicDetailActivity<DATA : FormModelObject> : OndagoActivity(), BasicDetailController.BasicDetailView {
  companion object {
    /**
     * Key of the intent string extra read in onCreate and passed to controller setup; if the extra
     * is absent, setup receives null.
     */
    const val PARAM_DATA_ID = "data_id"
  }

  /**
   * Assigned in onCreate, and the getters dereference it with !!, so calling any of them earlier
   * throws.
   */
  private var controlManager: NativeControlImplManager? = null

  private var controller: BasicDetailController<DATA>? = null
  private var errorAlertImpl: AlertWithOkButtonControl? = null

  /**
   * Created without a menu item so that cancelButton() and scannerButton() return a control even
   * before onCreateOptionsMenu attaches the real items.
   */
  private var scannerButtonControlImpl: MenuItemButtonControlImpl = MenuItemButtonControlImpl(null)
  private var cancelButtonControlImpl: MenuItemButtonControlImpl = MenuItemButtonControlImpl(null)

  /**
   * Called once from onCreate with this activity as the view, after every control is registered; a
   * null result makes the setup call throw.
   */
  protected abstract fun createController(view: BasicDetailController.BasicDetailView): BasicDetailController<DATA>?

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_basic_detail)

    val actionBar = supportActionBar

    // An action bar from the theme is used as is; otherwise the layout's toolbar is shown and
    // installed as the support action bar.
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true)
    } else {
      val toolbar: Toolbar = findViewById<View>(R.id.toolbar) as Toolbar
      toolbar.visibility = View.VISIBLE

      // setSupportActionBar throws IllegalStateException when the window already has an action
      // bar; the exception is ignored, and the next line relies on an action bar being present.
      try { setSupportActionBar(toolbar) } catch (ex: IllegalStateException) {}

      supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    val vslContainer = findViewById<View>(R.id.form_list_view) as RecyclerView
    val saveButton = findViewById<View>(R.id.save_button) as Button
    val deleteButton = findViewById<View>(R.id.delete_button) as Button
    val loadingIndicator = findViewById<View>(R.id.loading_indicator) as ProgressBar

    // Each view is registered under its own layout id, which the getters below use to look it up
    // again.
    controlManager = NativeControlImplManager().also {
      it.addVerticalScrollLayout(R.id.form_list_view, vslContainer)
      it.addControl(R.id.save_button, saveButton)
      it.addControl(R.id.delete_button, deleteButton)
      it.addControl(R.id.loading_indicator, loadingIndicator)

      errorAlertImpl = it.newAlertWithOkButtonControl(this) as AlertWithOkButtonControl
    }

    // Must follow the registration above, because setup can call the view getters, which need
    // controlManager and errorAlertImpl.
    controller = createController(this)
    val dataId = intent.getStringExtra(PARAM_DATA_ID)

    controller!!.setup(dataId)
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    val inflater = menuInflater
    inflater.inflate(R.menu.menu_basic_detail, menu)

    // Binds the inflated items to the controls that already exist, so listeners added before the
    // menu was created still fire.
    cancelButtonControlImpl.setMenuItem(menu!!.findItem(R.id.action_cancel))
    scannerButtonControlImpl.setMenuItem(menu.findItem(R.id.action_scanner))

    return super.onCreateOptionsMenu(menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      android.R.id.home -> {
        // The up arrow is handled like the cancel item, so both run the same cancel listeners.
        cancelButtonControlImpl.callClickListeners()
        true
      }
      R.id.action_cancel -> {
        cancelButtonControlImpl.callClickListeners()
        true
      }
      R.id.action_scanner -> {
        scannerButtonControlImpl.callClickListeners()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    // The discard-changes title from the resource manager is shown as the alert text, with no
    // second string.
    val yesString = ondagoEngine().resourceManager()
      .getString(BasicDetailResources.DISCARD_CHANGES_TITLE)

    ondagoEngine().alertManager().showAlertWithYesNoButton(yesString, null, object: AlertWithYesNoButtonControl.OnCloseListener {
      override fun onYes() {
        // The screen is left only when the recording system reports canRecord. In that case the
        // recording is reset first, and back is then dispatched through onBackPressedDispatcher
        // rather than super. Choosing No keeps the user on the form.
        if (RecordingSystemImpl.getInstance().canRecord()) {
          RecordingSystemImpl.getInstance().reset()

          this@BasicDetailActivity.onBackPressedDispatcher.onBackPressed()
        }
      }
      override fun onNo() { }
    })
  }

  override fun onPause() {
    // Runs on every pause, before super.onPause.
    OndagoApplication.sharedInstance().engine.navigationManager().cleanActivity()

    super.onPause()
  }

  override fun setViewTitle(title: String?) {
    setTitle(title)
  }

  override fun errorAlert(): AlertWithOkButtonControl {
    return errorAlertImpl!!
  }

  override fun vslControl(): VerticalScrollLayoutControl {
    return controlManager!!.verticalScrollLayoutControl(R.id.form_list_view)
  }

  override fun cancelButton(): ButtonControl {
    return cancelButtonControlImpl
  }

  override fun scannerButton(): ButtonControl {
    return scannerButtonControlImpl
  }

  override fun saveButton(): ButtonControl {
    return controlManager!!.buttonControl(R.id.save_button)
  }

  override fun deleteButton(): ButtonControl {
    return controlManager!!.buttonControl(R.id.delete_button)
  }

  override fun loadingIndicator(): LoadingIndicatorControl {
    return controlManager!!.loadingIndicatorControl(R.id.loading_indicator)
  }
}
