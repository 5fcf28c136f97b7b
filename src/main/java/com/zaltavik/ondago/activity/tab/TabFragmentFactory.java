/*
 * Maps a tab model to a deferred fragment creator. createInstanciator checks the tab's concrete
 * type and returns a TabFragmentInstanciator whose newInstance builds the matching fragment: plain
 * text, photos, HTML or dynamic view. The tab and map object are captured at once. Each fragment,
 * and for plain text the chosen language, is produced only when newInstance is called, and each
 * call yields a new fragment. Unknown tab types give null.
 */
package com.zaltavik.ondago.activity.tab;

import androidx.fragment.app.Fragment;

import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.tab.DynamicViewTab;
import com.raldelio.ondagocommon.model.tab.HtmlTab;
import com.raldelio.ondagocommon.model.tab.PhotoTab;
import com.raldelio.ondagocommon.model.tab.PlainTextTab;
import com.raldelio.ondagocommon.model.tab.Tab;
import com.zaltavik.ondago.engine.ui.control.dynamicview.DynamicViewFragment;
import com.zaltavik.shared.mobile.engine.EngineMobile;

public class TabFragmentFactory {

    public static TabFragmentInstanciator createInstanciator(Tab tab, MapObject mapObject) {
        TabFragmentInstanciator instanciator = null;

        if (tab instanceof PlainTextTab) {
            final PlainTextTab plainTextTab = (PlainTextTab) tab;

            instanciator = new TabFragmentInstanciator() {
                @Override
                public Fragment newInstance() {

                    // Plain text is localized by the environment's locale language, while the
                    // other fragments use the engine's content display language.
                    String plainText = plainTextTab.getText().get(EngineMobile.INSTANCE.getEnvironment().getLocaleLanguage());
                    Fragment plainTextTabFragment = PlainTextTabFragment.newInstance(plainText, mapObject);

                    return plainTextTabFragment;
                }
            };
        }
        else if (tab instanceof PhotoTab) {
            final PhotoTab photoTab = (PhotoTab) tab;

            instanciator = new TabFragmentInstanciator() {
                @Override
                public Fragment newInstance() {
                    Fragment photoTabFragment = PhotoTabFragment.newInstance(photoTab.getPhotos());

                    return photoTabFragment;
                }
            };
        }
        else if (tab instanceof HtmlTab) {
            final HtmlTab htmlTab = (HtmlTab) tab;

            instanciator = new TabFragmentInstanciator() {
                @Override
                public Fragment newInstance() {
                    Fragment htmlTabFragment = HtmlTabFragment.newInstance(htmlTab.getResource(), mapObject);

                    return htmlTabFragment;
                }
            };
        }
        else if (tab instanceof DynamicViewTab) {
            final DynamicViewTab dynamicViewTab = (DynamicViewTab) tab;

            instanciator = new TabFragmentInstanciator() {
                @Override
                public Fragment newInstance() {
                    // Only the dynamic view id is passed, so this tab type does not receive
                    // mapObject.
                    Fragment fragment = DynamicViewFragment.newInstance(dynamicViewTab.getDynamicViewId());

                    return fragment;
                }
            };
        }

        return instanciator;
    }

    /**
     * Callers hold this to create a fresh tab fragment on demand.
     */
    public interface TabFragmentInstanciator {
        Fragment newInstance();
    }

}
