/*
 * Contract for a view that shows or hides a given tab's content, with or without animation, and
 * reports per tab whether it is visible.
 */
package com.raldelio.ondagocommon.application.map.ui;

import com.raldelio.ondagocommon.model.tab.Tab;

public interface MapTabContentView {

	public void show (Tab tab, boolean animated);
	public void hide(boolean animated);
	public boolean isVisible(Tab tab);

}
