package com.raldelio.ondagocommon.application.accesscode;

import java.util.List;

/**
 * The native controller of the access code list screen. Responsible to manager the native UI.
 */
public interface NativeAccessCodeListController {

    /**
     * Will refresh the list with the provided access codes
     */
    void refreshListContent(List<String> accessCodes);

    /**
     * Will switch to mode allowing to add a new access code
     */
    void switchToAddNewCodeMode();
}
