/*
 * Registers a list of map styles with a NewMapControl and calls one completion callback once every
 * style is done. Each style gets a StyleRegisteredCallbackImpl that starts registration for
 * registerable styles and is marked done at once for the rest. A StyleRegistrationState holds
 * these trackers and checks them whenever one finishes. The check only fires after start(), which
 * runs once every tracker is in the list.
 */
package com.raldelio.ondagocommon.ui.control.newmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NewMapControlHelper {

    /**
     * Shared by all trackers of one registerAllStyles call; started stays false until the whole
     * list is built, so a style finishing early cannot end the wait before the rest are added.
     */
    private static class StyleRegistrationState {
        private List<StyleRegisteredCallbackImpl> callbacks = new ArrayList<>();
        private NewMapControl.StyleRegisteredCallback allDoneCallback;
        private boolean started;

        public StyleRegistrationState(NewMapControl.StyleRegisteredCallback allDoneCallback) {
            this.allDoneCallback = allDoneCallback;
        }

        public void addCallback(StyleRegisteredCallbackImpl callback) {
            this.callbacks.add(callback);
            refresh();
        }

        public void start() {
            this.started = true;
            refresh();
        }

        public void refresh() {
            if (started) {
                // With an empty list the loop finds nothing pending, so start() fires the
                // completion callback straight away.
                boolean done = true;
                for (StyleRegisteredCallbackImpl c : callbacks) {
                    if (!c.done) {
                        done = false;
                        break;
                    }
                }
                if (done) {
                    allDoneCallback.handleStyleRegistered();
                }
            }
        }
    }

    private static class StyleRegisteredCallbackImpl {

        /**
         * Written by the registration callback, which may run later on another call path; refresh
         * reads it to decide completion.
         */
        private boolean done;

        public StyleRegisteredCallbackImpl(NewMapControl control, NewMapControlStyle style, StyleRegistrationState state) {
            if (style.isRegisterable()) {
                control.registerStyle(style, new NewMapControl.StyleRegisteredCallback() {
                    @Override
                    public void handleStyleRegistered() {
                        done = true;
                        state.refresh();
                    }
                });
            } else {
                // Styles that cannot be registered count as done immediately, so they never hold
                // back the completion callback.
                done = true;
                state.refresh();
            }
        }
    }

    public static void registerAllStyles(NewMapControl newMapControl, List<NewMapControlStyle> allStyles, NewMapControl.StyleRegisteredCallback allDoneCallback) {
        StyleRegistrationState state = new StyleRegistrationState(allDoneCallback);
        if (allStyles != null) {
            for (NewMapControlStyle style : allStyles) {
                state.addCallback(new StyleRegisteredCallbackImpl(newMapControl, style, state));
            }
        }
        // Must come after the loop; for example, with styles A (not registerable) and B, starting
        // earlier would let A alone satisfy the check.
        state.start();
    }
}
