/*
 * Screen that hosts a route detail layout and maps two controller-facing ButtonControls, edit and
 * cancel, onto action bar menu items. An int mode picks which menu resource onCreateOptionsMenu
 * inflates. The button adapters change that mode in hide() and call invalidateOptionsMenu(), which
 * makes Android rebuild the menu. Menu taps are passed on to whichever click listener the shared
 * code last registered on the matching adapter.
 */
package com.zaltavik.ondago.application.routing;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.raldelio.ondagocommon.application.routing.RouteDetailController;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

/**
 * An activity representing a single RouteDetail screen.
 */
public class RouteDetailActivity extends OndagoActivity {

	public static final String PARAM_ROUTE_ID = "routeId";
	public static final String PARAM_USER_ID = "userId";

	
	private AlertWithButtonsControl askForLoginAlert;
	private AlertWithButtonsControl deleteConfirmationAlert;
	private AlertWithOkButtonControl errorWhileLoadingRouteAlert;
	private AlertWithOkButtonControl errorAlert;
	
	private RouteDetailController controller;
	private NativeControlImplManager controlManager;
	private ButtonControl.OnClickListener editButtonClickListener;
	private ButtonControl.OnClickListener cancelButtonClickListener;
	
	// current mode in which the activity is currently in
	private int mode;

    /**
     * The mode field starts at the int default 0, so a fresh activity starts in VIEW_MODE and
     * shows the view menu until a button adapter changes it.
     */
    private static final int VIEW_MODE = 0;
    private static final int EDIT_MODE = 1;
    private static final int CREATE_MODE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_detail);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater(); 
		
        // Inflate the menu; this adds items to the action bar if it is present.
		if(mode == EDIT_MODE || mode == CREATE_MODE){
			// Edit and create share one menu; a mode value outside the three constants inflates
			// nothing, which leaves the action bar without items.
			inflater.inflate(R.menu.menu_route_detail_edit, menu);
		}else if(mode == VIEW_MODE){
			inflater.inflate(R.menu.menu_route_detail_view, menu);
		}

        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every id, known or not, so no selection is ever passed to the
		// superclass handler.
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// up button of the action bar, closes this screen
			this.finish();
		} else if (id == R.id.action_cancel) {
			// A tap that arrives before shared code has set a listener is dropped without effect.
			if(cancelButtonClickListener != null){
				// The adapter itself is passed as the click source, so the listener gets the same
				// ButtonControl object it was registered on.
				cancelButtonClickListener.onClick(cancelButtonImpl);
			}
		} else if (id == R.id.action_edit) {
			if(editButtonClickListener != null){
				editButtonClickListener.onClick(editButtonImpl);
			}
		}
		
		return true;
	}

	/**
	 * Stands in for a menu item: it holds one listener and turns show and hide into menu rebuilds,
	 * since a menu item cannot be shown or hidden directly here.
	 */
	private ButtonControl editButtonImpl = new ButtonControl() {

		@Override
		public void addClickListener(OnClickListener listener) {
			// Add and set behave the same: a new listener replaces the old one, so only the last
			// one registered receives taps.
			editButtonClickListener = listener;
		}

		@Override
		public void setClickListener(OnClickListener listener) {
			editButtonClickListener = listener;
		}

		@Override
		public void show(boolean animate) {
			// Showing does not change mode; the rebuilt menu follows whatever mode is current, so
			// the visible items come from mode, not from show or hide.
			invalidateOptionsMenu();
		}

		@Override
		public void hide(boolean animate) {
			// Hiding the edit item means edit mode has begun. For example, mode goes from 0 to 1
			// and the rebuild then inflates the edit menu in place of the view menu.
			mode = EDIT_MODE;
			invalidateOptionsMenu();
		}
		
		@Override
		public void disable() {
			
		}

		@Override
		public void enable() {
			
		}

		@Override
		public String getId() {
			return null;
		}

		@Override
		public void hideBadge(boolean animated) {

		}

		@Override
		public void reset() {
			
		}

		@Override
		public void setBackgroundColor(Color color) {
			
		}

		@Override
		public void setId(String id) {

		}

		@Override
		public void setImage(GenericBitmap image) {
			
		}

		@Override
		public void setTitle(String title) {
			
		}

		@Override
		public void setTitleColor(String color) {
			
		}

		@Override
		public void setTitleSize(int size) {
			
		}

		@Override
		public void setTouchDownListener(
				OnTouchDownListener pressDownListener) {
			
		}

		@Override
		public void showBadge(String text, boolean animated) {
			
		}
		
	};
	
	/**
	 * Same adapter pattern as the edit item, but it stores the cancel listener and, on hide,
	 * returns the screen to view mode.
	 */
	private ButtonControl cancelButtonImpl = new ButtonControl() {

		@Override
		public void addClickListener(OnClickListener listener) {
			cancelButtonClickListener = listener;
		}

		@Override
		public void setClickListener(OnClickListener listener) {
			cancelButtonClickListener = listener;
		}

		@Override
		public void show(boolean animate) {
			invalidateOptionsMenu();
		}

		@Override
		public void hide(boolean animate) {
			// Hiding cancel marks the end of editing. Mode goes back to 0 and the rebuilt menu is
			// the view menu again.
			mode = VIEW_MODE;
			invalidateOptionsMenu();
		}
		
		@Override
		public void disable() {
			
		}

		@Override
		public void enable() {
			
		}

		@Override
		public String getId() {
			return null;
		}

		@Override
		public void hideBadge(boolean animated) {

		}

		@Override
		public void reset() {
			
		}

		@Override
		public void setBackgroundColor(Color color) {
			
		}

		@Override
		public void setId(String id) {

		}

		@Override
		public void setImage(GenericBitmap image) {
			
		}

		@Override
		public void setTitle(String title) {
			
		}

		@Override
		public void setTitleColor(String color) {
			
		}

		@Override
		public void setTitleSize(int size) {
			
		}

		@Override
		public void setTouchDownListener(
				OnTouchDownListener pressDownListener) {
			
		}

		@Override
		public void showBadge(String text, boolean animated) {
			
		}
		
	};
}
