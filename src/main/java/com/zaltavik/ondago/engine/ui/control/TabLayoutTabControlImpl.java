/*
 * Adapts a Material TabLayout to TabControl by storing each engine Tab as the tag of its
 * TabLayout.Tab, so no separate list is kept. getTabs, getSelectedTab and selectTab(String) all
 * read those tags back from the layout. selectTab(int) hands the actual tab.select() to
 * AsyncUtils.runOnMainThread. A selection fires onTabSelected, which forwards the tag to each
 * listener, while unselect and reselect events are ignored.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.raldelio.ondagocommon.ui.control.TabControl;
import com.zaltavik.ondago.engine.utils.AsyncUtils;

import java.util.ArrayList;
import java.util.List;

public class TabLayoutTabControlImpl extends BaseNativeControl implements TabControl {
    private final TabLayout tabLayout;
    private String id;
    private List<OnSelectedTabChangedListener> onRowSelectedListeners;

    public TabLayoutTabControlImpl(TabLayout tabLayout) {
        super(tabLayout);
        this.tabLayout = tabLayout;
        this.tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Tab ondagoTab = (Tab) tab.getTag();

                for (OnSelectedTabChangedListener listener : onRowSelectedListeners) {
                    listener.onSelectedTabChanged(ondagoTab);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Tapping the tab that is already selected notifies no one, because this callback is
            // empty.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        onRowSelectedListeners = new ArrayList<>();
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
        // Nothing checks for duplicates here, so a listener that is added twice is called twice
        // per selection.
        onRowSelectedListeners.add(listener);
    }

    @Override
    public void addTab(Tab tab) {
        TabLayout.Tab layoutTab = tabLayout.newTab();
        // The tag is the only link back to the engine Tab, and every read method casts it back.
        layoutTab.setTag(tab);
        layoutTab.setText(tab.getTitle());
        tabLayout.addTab(layoutTab);
    }

    @Override
    public void removeAllTabs() {
        tabLayout.removeAllTabs();
    }

    @Override
    public List<Tab> getTabs() {
        List<Tab> list = new ArrayList<>();
        // A fresh list is built on each call, so changing the returned list does not change the
        // layout.
        for (int n=0; n<tabLayout.getTabCount(); n++) {
            list.add((Tab) tabLayout.getTabAt(n).getTag());
        }
        return list;
    }

    @Override
    public Tab getSelectedTab() {
        int selected = tabLayout.getSelectedTabPosition();
        // With no selection the position is -1, and getTabAt returns null for an out-of-range
        // index, so the method returns null.
        TabLayout.Tab tab = tabLayout.getTabAt(selected);
        if (tab == null) {
            return null;
        }
        return (Tab) tab.getTag();
    }

    @Override
    public void selectTab(String tabId) {
        for (int n=0; n<tabLayout.getTabCount(); n++) {
            TabLayout.Tab tab = tabLayout.getTabAt(n);
            if (tab != null) {
                Tab ondagoTab = (Tab) tab.getTag();
                // The first tab whose id equals tabId is selected; when nothing matches, the
                // current selection stays as it is.
                if (ondagoTab != null && ondagoTab.getId().equals(tabId)) {
                    selectTab(n);
                    return;
                }
            }
        }
    }

    @Override
    public void selectTab(int index) {
        if (tabLayout != null) {
            final TabLayout.Tab tab = tabLayout.getTabAt(index);
            if (tab != null) {
                // The select runs inside the runnable given to AsyncUtils.runOnMainThread, and the
                // listeners fire from that select() call.
                AsyncUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(tab!= null) tab.select();
                    }
                }, tabLayout.getContext());

            }
        }
    }

    @Override
    public void reset() {
        // Only the listeners are cleared; the tabs stay in the layout.
        onRowSelectedListeners.clear();
    }

    @Override
    public void show(boolean animated) {
        tabLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide(boolean animated) {
        tabLayout.setVisibility(View.GONE);
    }
}
