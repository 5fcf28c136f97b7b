package com.raldelio.ondagocommon.ui;

import com.raldelio.ondagocommon.model.tab.Tab;

/**
 * Abstraction for the tab bar displaying the main navigation tabs of OnDaGo
 */
public interface NativeTabBar {
    /**
     * Clears every tab from the bar; addTab then adds tabs one at a time.
     */
    void removeAllTabs();

    void addTab(Tab tab);
}
