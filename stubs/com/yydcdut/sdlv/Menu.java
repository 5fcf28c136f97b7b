// Stand-in for SlideAndDragListView (com.yydcdut.sdlv:sdlv), which no registry here serves: the slide menu of
// the rows of one view type (wannaOver: the menu slides over the row instead of pushing it). This app adds
// no menu items, so rows show no menu.
package com.yydcdut.sdlv;

public final class Menu {

    private final boolean wannaOver;
    private final int menuViewType;

    public Menu(boolean wannaOver, int menuViewType) {
        this.wannaOver = wannaOver;
        this.menuViewType = menuViewType;
    }
}
