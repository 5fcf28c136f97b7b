/*
 * Groups a screen's navigation tabs under an id, with an optional welcome tab id, and finds a tab
 * by its id.
 */
package com.zaltavik.shared.screen

class Screen {

    val id: String
    val navigationTabs: List<NavigationTab>
    var welcomeTab: String? = null
    constructor(id: String, navigationTabs: List<NavigationTab>){
        this.id = id
        this.navigationTabs = navigationTabs
    }

    /**
     * Linear scan that returns the first tab with a matching id, or null; with duplicate ids the
     * earliest one wins.
     */
    fun navTab(navigationTabId: String): NavigationTab?{
        for(navTab in navigationTabs){
            if(navTab.id == navigationTabId){
                return navTab
            }
        }
        return null
    }

}
