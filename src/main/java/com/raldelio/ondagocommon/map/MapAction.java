/*
 * Contract for an action offered on the map, identified by id and icon, that works against the map
 * UI and its fly-out button. It reports through a callback typed by the action's result: success
 * with that result, failure with an error, or dismissal.
 */
package com.raldelio.ondagocommon.map;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.ui.control.ButtonControl;

public interface MapAction<RESULT> {

    /**
     * Gets one of three outcomes: a typed result, an error, or a dismissal with no result.
     */
    public interface MapActionCallback<RESULT> {

        void handleSuccess(RESULT result);

        void handleFailure(OndagoError error);

        void handleDismissed();
    }

    String getId();

    GenericBitmap getIcon();

    void initialize(MapUI mapUI, ButtonControl mapActionsFlyOutButton, MapActionCallback<RESULT> callback);

    /**
     * Takes the same parameters as initialize, so an implementation can keep the UI, button and
     * callback from either call.
     */
    void execute(MapUI mapUI, ButtonControl mapActionsFlyOutButton, MapActionCallback<RESULT> callback);

    void stop();
}
