package com.raldelio.ondagocommon.application.accesscode;

import com.raldelio.ondagocommon.accesscode.AccessCodeManager;

import java.util.List;

/**
 * Controller responsible to manage the list of the access code.
 */
public class AccessCodeListController {

    /**
     * Every change to the stored codes is followed by a refresh through this native controller, so
     * the displayed list always comes from the manager.
     */
    private final NativeAccessCodeListController nativeController;
    private final AccessCodeManager accessCodeManager;


    /**
     *
     * @param nativeController the native controller providing the access to the native UI displaying the list o accesss code and allowing to add new ones.
     * @param accessCodeManager the access code manager giving access to the access code locally stored.
     */
    public AccessCodeListController(NativeAccessCodeListController nativeController, AccessCodeManager accessCodeManager) {
        this.nativeController = nativeController;
        this.accessCodeManager = accessCodeManager;
    }

    /**
     * implementation of the view events handler interface
     */

    public void handleListAppeared() {
        // populate the  list with current access codes
        List<String> accessCodes = accessCodeManager.loadActiveAccessCodes(false);
        nativeController.refreshListContent(accessCodes);
    }

    /**
     * Will prompt the user to add a new access code
     */
    public void handleAddNewAccessCode() {

        // switch to add new code mode
        nativeController.switchToAddNewCodeMode();
    }

    /**
     * Saves first and reloads afterwards so the refreshed list includes the new code. The code
     * goes to the manager as given, with no empty or duplicate check here.
     */
    public void handleSaveNewAccessCode(String accessCode) {

        // Add the access code
        accessCodeManager.addAccessCode(accessCode, false);

        // reload list
        List<String> accessCodes = accessCodeManager.loadActiveAccessCodes(false);
        nativeController.refreshListContent(accessCodes);
    }

    /**
     * Reloads after removal instead of editing the shown list, so the UI mirrors what the manager
     * holds.
     */
    public void handleRemoveAccessCode(String accessCode) {

        // remove it from the manager
        accessCodeManager.removeAccessCode(accessCode);

        // reload list
        List<String> accessCodes = accessCodeManager.loadActiveAccessCodes(false);
        nativeController.refreshListContent(accessCodes);
    }
}
