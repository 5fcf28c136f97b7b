/*
 * Presents an Android TabHost as a TabControl while keeping a parallel list of Tab objects whose
 * positions match the TabHost's tab indices. addTab appends to both sides, and selecting by id
 * turns the id into a position that is passed to setCurrentTab. The TabHost change callback maps
 * the current index back through the list and notifies every registered listener. removeAllTabs
 * and reset clear both sides together so the indices stay aligned.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.view.View;
import android.widget.TabHost;

import com.raldelio.ondagocommon.ui.control.TabControl;
import com.zaltavik.ondago.OndagoApplication;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class TabHostTabControlImpl extends BaseNativeControl implements TabControl {
    private String id;
    private TabHost control;
    /**
     * Entry i describes TabHost tab i because addTab appends to both in the same order and every
     * clear empties both.
     */
    private List<Tab> tabs = new ArrayList<>();
    private List<OnSelectedTabChangedListener> listeners = new ArrayList<>();

    public TabHostTabControlImpl(TabHost control) {
        super(control);

        this.control = control;
        // A TabHost that is not hosted by a TabActivity must have setup() called before any tab is
        // added.
        this.control.setup();
        this.control.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tag) {

                for (OnSelectedTabChangedListener listener : listeners){
                    // Listeners get the Tab that getSelectedTab resolves, which is null when the
                    // current index has no entry in the list.
                    listener.onSelectedTabChanged(getSelectedTab());
                }
            }
        });
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void addOnSelectedTabChangeListener(OnSelectedTabChangedListener listener) {
        // Registering the same listener twice is ignored, judged by equals.
        if (! listeners.contains(listener))
            listeners.add(listener);
    }

    @Override
    public void addTab(Tab tab) {
        tabs.add(tab);

        TabHost.TabSpec spec = control.newTabSpec(tab.getId());
        spec.setIndicator(tab.getTitle());
        spec.setContent(new EmptyTabFactory());
        control.addTab(spec);
    }

    @Override
    public void removeAllTabs() {
        control.clearAllTabs();
        tabs.clear();
    }

    @Override
    public List <com.raldelio.ondagocommon.ui.control.TabControl.Tab> getTabs() {
        return tabs;
    }

    @Override
    public Tab getSelectedTab() {
        int index = control.getCurrentTab();
        // With three tabs, index 2 returns the third Tab, while -1 or 3 returns null.
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    @Override
    public void selectTab(int index) {
        control.setCurrentTab(index);
    }

    @Override
    public void selectTab(String tabId) {
        if (tabId != null) {
            int index = 0;

            // index counts positions as the loop walks the list, so the first tab whose id matches
            // gives its position; a null or unknown id changes nothing.
            for (Tab tab : tabs) {
                if (tabId.equals(tab.getId())) {
                    selectTab(index);
                    return;
                }

                index++;
            }
        }
    }

    // region Helper methods

    private Tab findTabById(String id) {
        for (Tab tab : tabs) {
            // Returns the first tab whose id equals the argument, or null when none does.
            if (tab.getId().equals(id)) {
                return tab;
            }
        }

        return null;
    }

    //endregion

    // region BaseControl

    @Override
    public void show(boolean animated) {
        control.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide(boolean animated) {
        // INVISIBLE keeps the TabHost's space in the layout, whereas GONE would let the siblings
        // take it over.
        control.setVisibility(View.INVISIBLE);
    }

    @Override
    public void reset() {
        // Unlike removeAllTabs, reset also drops every listener.
        listeners.clear();
        control.clearAllTabs();
        tabs.clear();
    }

    //endregion

    /**
     * Factory supplying empty views as tab content; only the tab bar itself is used.
     */
    private class EmptyTabFactory implements TabHost.TabContentFactory{
        @Override
        public View createTabContent(String tag) {
            return new View(OndagoApplication.sharedInstance().getApplicationContext());
        }
    }
}
