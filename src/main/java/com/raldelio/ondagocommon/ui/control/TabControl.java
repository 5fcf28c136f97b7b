/*
 * Declares a native tab bar holding Tab entries that are identified by id and shown with a title.
 * Tabs can be selected by list index or by id. Listeners receive the newly selected Tab.
 */
package com.raldelio.ondagocommon.ui.control;

import java.util.List;

public interface TabControl extends NativeControl {
    /**
     * Represents a Tab inside {@link TabControl}
     */
    class Tab {
        /**
         * There is no setter for id, so it keeps the value passed to the constructor;
         * selectTab(String) takes this value.
         */
        private String id;
        private String title;

        /**
         * The title goes through setTitle, so the constructor and later renames share one
         * assignment path.
         */
        public Tab(String id, String title) {
            this.id = id;
            setTitle(title);
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * Listener which is called each time the selected tab changes
     */
    interface OnSelectedTabChangedListener {
        void onSelectedTabChanged(Tab selectedTab);
    }

    void addTab(Tab tab);
    void removeAllTabs();

    void selectTab(int idx);
    void selectTab(String tabId);

    List<Tab> getTabs();
    Tab getSelectedTab();

    void addOnSelectedTabChangeListener(OnSelectedTabChangedListener listener);
}
