/*
 * Base activity for a list screen backed by a BasicListController. onCreate sets the layout
 * through an overridable hook, makes sure an action bar is present and wires pull-to-refresh to
 * controller reload. prepareControlManager then registers the list, empty label, loading indicator
 * and search bar, after which the list gets its cell layout, the controller is created and set up,
 * and the navigation drawer is wired. The controller drives the screen through the BasicListView
 * getters; refresh() rebuilds the options menu, so the add or sync icon follows the add button's
 * visibility and the controller's capabilities. Drawer open state is tracked so that back closes
 * the drawer first, and onDestroy calls unsetup on the controller.
 */
package com.zaltavik.ondago.engine.ui.controller

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import com.raldelio.ondagocommon.application.map.HamburgerMenuController
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl
import com.raldelio.ondagocommon.ui.control.ButtonControl
import com.raldelio.ondagocommon.ui.control.LabelControl
import com.raldelio.ondagocommon.ui.control.ListControl
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl
import com.raldelio.ondagocommon.ui.control.SearchControl
import com.raldelio.ondagocommon.ui.controller.BasicListController
import com.zaltavik.ondago.R
import com.zaltavik.ondago.application.map.HamburgerMenuViewImpl
import com.zaltavik.ondago.engine.activity.OndagoActivity
import com.zaltavik.ondago.engine.ui.OndagoUI
import com.zaltavik.ondago.engine.ui.control.AlertWithOkButtonControlImpl
import com.zaltavik.ondago.engine.ui.control.MenuItemButtonControlImpl
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager
import com.zaltavik.ondago.engine.ui.control.RecyclerViewListControlImpl

abstract class BasicListActivity<DATA> : OndagoActivity(), BasicListController.BasicListView<DATA> {
  /**
   * Set from prepareControlManager in onCreate; getControlManager() dereferences it with !!, so
   * lookups made before that point throw.
   */
  private var controlManager: NativeControlImplManager? = null

  private var controller: BasicListController<DATA>? = null
  private var errorAlertImpl: AlertWithOkButtonControlImpl? = null

  /**
   * Ensures the drawer listener and the navigation listeners are registered at most once per
   * activity instance.
   */
  private var hamburgerPanelSetuped = false
  private var addButtonControlImpl: MenuItemButtonControlImpl = MenuItemButtonControlImpl(null)
  private var hamburgerButtonControlImpl: MenuItemButtonControlImpl = MenuItemButtonControlImpl(null)
  /**
   * Kept in step with the drawer by the listener added in setupHamburgerMenuController, and read
   * by onBackPressed.
   */
  private var menuIsOpen = false

  /**
   * Read only at the end of onCreate, so a subclass must set it before super.onCreate runs; when
   * false, an existing drawer is locked closed.
   */
  protected var isHamburgerMenuAllowed = true

  protected abstract fun createController(view: BasicListController.BasicListView<DATA>): BasicListController<DATA>?

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Overridable hook, but any replacement layout must still contain every id looked up below.
    setContentView()

    val actionBar = supportActionBar

    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true)
    } else {
      val toolbar: Toolbar = findViewById<View>(R.id.toolbar) as Toolbar
      toolbar.visibility = View.VISIBLE

      try { setSupportActionBar(toolbar) } catch (ex: IllegalStateException) {}

      supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    val pullToRefresh = findViewById<View>(R.id.pull_to_refresh) as SwipeRefreshLayout

    //Setup to be able to refresh list
    pullToRefresh.setOnRefreshListener {
      // The refresh spinner is cleared right after reload is called, so it does not stay visible
      // until the reload finishes.
      controller!!.reload()
      pullToRefresh.isRefreshing = false
    }

    controlManager = prepareControlManager()
    // Must come after prepareControlManager, because listControl() looks the list up in the
    // control manager.
    listControl().addCellDefinition(RecyclerViewListControlImpl.ListControlCellDefinitionImpl<DATA>(this, R.layout.list_item_basic_list, "basic_list_item"))
    controller = createController(this)
    controller!!.setup(true)

    // Runs after the controller exists, because it hands the drawer to the controller.
    setupHamburgerMenuController()
  }

  override fun onDestroy() {
    super.onDestroy()

    if (controller != null) {
      // Checked for null because createController may return null.
      controller!!.unsetup()
    }
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    val inflater = menuInflater
    inflater.inflate(R.menu.menu_basic_list, menu)

    // The add item gets the addition icon when the add button is visible and is removed otherwise.
    if (addButtonControlImpl.visible) {
      menu!!.getItem(0).icon = this.resources.getDrawable(R.drawable.addition_icon)
    } else {
      menu!!.removeItem(R.id.action_add)
    }

    // When the controller can sync but cannot add, the first menu item's icon becomes the sync
    // icon. For example, add visible, canSyncData true and canAddData false gives a sync icon on
    // the add item. A null controller throws here.
    if (controller?.canSyncData()!!) {
      if (!controller?.canAddData()!!) {
        menu.getItem(0).icon = this.resources.getDrawable(R.drawable.sync_all_icon)
      }
    }

    return super.onCreateOptionsMenu(menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      android.R.id.home -> {
        // With the hamburger button visible, the up arrow runs its listeners; otherwise it acts as
        // back.
        if (hamburgerButtonControlImpl.visible) {
          hamburgerButtonControlImpl.callClickListeners()
        } else {
          super.onBackPressed()
        }
        true
      }
      R.id.action_add -> {
        addButtonControlImpl.callClickListeners()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  protected open fun setContentView() {
    setContentView(R.layout.activity_base_list)
  }

  protected open fun prepareControlManager() : NativeControlImplManager {
    // Default implementation: a vertical LinearLayoutManager, with dividers matching its
    // orientation.
    val recyclerView = findViewById<View>(R.id.recycler_list_view) as RecyclerView

    val linearLayoutManager = LinearLayoutManager(OndagoUI.context)
    recyclerView.layoutManager = linearLayoutManager

    recyclerView.addItemDecoration(
      DividerItemDecoration(
        recyclerView.context,
        linearLayoutManager.orientation
      )
    )

    val emptyListView = findViewById<View>(R.id.empty_list_label) as TextView
    val loadingIndicator = findViewById<View>(R.id.loading_indicator) as ProgressBar

    return NativeControlImplManager().apply {
      addListControl(R.id.recycler_list_view, recyclerView)
      addControl(R.id.empty_list_label, emptyListView)
      addControl(R.id.loading_indicator, loadingIndicator)
      // Registered without a cast; searchBar() later fetches it as a SearchControl.
      addControl(R.id.search_bar, findViewById(R.id.search_bar))

      // Inside apply, so the activity is passed explicitly. This also assigns errorAlertImpl, so
      // an override that skips super leaves errorAlert() throwing.
      errorAlertImpl = newAlertWithOkButtonControl(this@BasicListActivity) as AlertWithOkButtonControlImpl
    }
  }

  protected fun getControlManager(): NativeControlImplManager {
    return controlManager!!
  }

  private fun setupHamburgerMenuController() {
    val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
    val navView = findViewById<NavigationView>(R.id.nav_view)

    // Without a NavigationView, or when the menu is disallowed, the drawer (if the layout has one)
    // is locked closed.
    if (navView != null && isHamburgerMenuAllowed) {
      val hamburgerMenuView = HamburgerMenuViewImpl(navView)
      // The controller gets the menu view wrapper and a callback that closes the drawer.
      controller?.setupHamburgerMenuController(hamburgerMenuView, { hideHamburgerMenu() })

      if (!hamburgerPanelSetuped) {
        // register for drawer status
        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
          override fun onDrawerSlide(drawerView: View, slideOffset: Float) {/* do nothing */}
          override fun onDrawerOpened(drawerView: View) { menuIsOpen = true }
          override fun onDrawerClosed(drawerView: View) { menuIsOpen = false }
          override fun onDrawerStateChanged(newState: Int) { /* do nothing */ }
        })

        // handle selection
        navView.setNavigationItemSelectedListener { selectedMenuItem -> false }
        // The first header view must contain back_button; tapping it closes all drawers.
        val headerView = navView.getHeaderView(0)
        val backBtn = headerView.findViewById<View>(R.id.back_button)
        backBtn.setOnClickListener {
          drawerLayout.closeDrawers()
        }
        // Selection is forwarded to the menu view; returning false leaves the tapped item unmarked
        // as selected.
        navView.setNavigationItemSelectedListener { selectedMenuItem ->
          hamburgerMenuView.handleSelection(selectedMenuItem.itemId)
          false
        }

        hamburgerPanelSetuped = true
      }
    } else if (drawerLayout != null) {
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }
  }

  override fun setViewTitle(title: String?) {
    // Sets the title on the action bar when one exists, otherwise on the activity.
    supportActionBar?.also {
      it.title = title
    } ?: run {
      setTitle(title)
    }
  }

  override fun searchBar(): SearchControl {
    return getControlManager().searchControl(R.id.search_bar)
  }

  override fun refresh() {
    // Rebuilds the options menu, so onCreateOptionsMenu re-evaluates the add and sync icons.
    invalidateOptionsMenu()
  }

  override fun errorAlert(): AlertWithOkButtonControl {
    return errorAlertImpl!!
  }

  override fun addButton(): ButtonControl {
    return addButtonControlImpl
  }

  override fun hamburgerButton(): ButtonControl {
    return hamburgerButtonControlImpl
  }

  override fun showHamburgerMenu(hamburgerMenuController: HamburgerMenuController) {
    findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
  }

  fun hideHamburgerMenu() {
    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    // An open drawer is closed first; only a second back press leaves the screen.
    if (menuIsOpen) {
      findViewById<DrawerLayout>(R.id.drawer_layout)?.also {
        it.closeDrawers()
      }
    } else {
      super.onBackPressed()
    }
  }

  override fun listControl(): ListControl< DATA > {
    // Unchecked cast; the registered list must hold DATA items.
    return getControlManager().listControl(R.id.recycler_list_view) as ListControl<DATA>
  }

  override fun emptyListLabel(): LabelControl {
    return getControlManager().labelControl(R.id.empty_list_label)
  }

  override fun loadingIndicator(): LoadingIndicatorControl {
    return getControlManager().loadingIndicatorControl(R.id.loading_indicator)
  }

  override fun freezeUI() {
    // FLAG_NOT_TOUCHABLE makes the window ignore all touches until unfreezeUI clears it, so each
    // freeze needs a matching unfreeze.
    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
  }

  override fun unfreezeUI() {
    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
  }

  override fun dismiss() {
    // The controller closes the screen by finishing the activity.
    finish()
  }
}
