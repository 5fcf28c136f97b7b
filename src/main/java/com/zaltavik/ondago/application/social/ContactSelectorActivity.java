/*
 * Runs a contact-picking screen by wiring native Android views to a ContactSelectorController. In
 * onCreate it inflates the layout and registers each view with a NativeControlImplManager under
 * its resource id. It then builds the controller with this activity as its view plus eight engine
 * services, and passes it three strings read from the launching intent. The view accessor methods
 * look controls up again by those same ids, so they only return registered controls once onCreate
 * has run. The cancel button is an inert ButtonControl, and the two alerts are fixed instances
 * created in onCreate.
 */
package com.zaltavik.ondago.application.social;

import android.os.Bundle;

import com.raldelio.ondagocommon.application.social.ContactSelectorController;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.GroupControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.SimpleListControl;
import com.raldelio.ondagocommon.ui.control.TabControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.ui.control.AlertWithOkButtonControlImpl;
import com.zaltavik.ondago.engine.ui.control.AlertWithYesNoButtonControlImpl;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

public class ContactSelectorActivity extends OndagoActivity implements ContactSelectorController.ContactSelectorView {

    /**
     * Intent extra keys read in onCreate; an extra the caller did not put arrives as null from
     * getStringExtra and is passed to the controller as is.
     */
    public static final String PARAM_TITLE = "title";

    public static final String PARAM_SELECTION_CONFIRMATION_TITLE = "selectionConfirmationTitle";

    public static final String PARAM_SELECTION_CONFIRMATION_MESSAGE = "selectionConfirmationMessage";

    /**
     * Returned by cancelButton(); every method of this ButtonControl does nothing, so click
     * listeners added to it are never stored or called, and getId returns null.
     */
    private ButtonControl dummyCancelButton;

    private NativeControlImplManager controlManager;

    private ContactSelectorController controller;

    private AlertWithYesNoButtonControlImpl confirmAlertImpl;

    private AlertWithOkButtonControl simpleAlert;

    /**
     * Built in the constructor rather than onCreate, so cancelButton() has a non-null result even
     * before the activity is created.
     */
    public ContactSelectorActivity() {
        dummyCancelButton = new ButtonControl() {
            @Override
            public void addClickListener(OnClickListener clickListener) {
            }

            @Override
            public void setClickListener(OnClickListener clickListenerImpl) {
            }

            @Override
            public void reset() {
            }

            @Override
            public void setId(String id) {
            }

            @Override
            public String getId() {
                return null;
            }

            @Override
            public void enable() {
            }

            @Override
            public void disable() {
            }

            @Override
            public void setTitle(String title) {
            }

            @Override
            public void setTitleColor(String webColor) {
            }

            @Override
            public void setTitleSize(int titleSizeInPt) {
            }

            @Override
            public void setBackgroundColor(Color backgroundColor) {
            }

            @Override
            public void setImage(GenericBitmap image) {
            }

            @Override
            public void hide(boolean animated) {
            }

            @Override
            public void show(boolean animated) {
            }

            @Override
            public void showBadge(String text, boolean animated) {
            }

            @Override
            public void hideBadge(boolean animated) {
            }

            @Override
            public void setTouchDownListener(OnTouchDownListener longPressListener) {
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, otherwise they return null
        // and null views get registered.
        setContentView(R.layout.activity_contact_selector);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both alerts take this activity as their context; created before the controller so
        // confirmAlert() and simpleAlert() already return them while the controller is set up.
        this.confirmAlertImpl = new AlertWithYesNoButtonControlImpl(this);
        this.simpleAlert = new AlertWithOkButtonControlImpl(this);

        // Each id registered here is the key the matching accessor below uses, e.g.
        // R.id.contacts_list is later read back by contactsList(); changing one side without the
        // other breaks the lookup.
        controlManager = new NativeControlImplManager();
        controlManager.addControl(R.id.tab_control, findViewById(R.id.tab_control));
        controlManager.addGroupControl(R.id.search_contacts_group, findViewById(R.id.search_contacts_group));
        controlManager.addControl(R.id.search_contacts_text_input, findViewById(R.id.search_contacts_text_input));
        controlManager.addControl(R.id.contacts_list, findViewById(R.id.contacts_list));
        controlManager.addGroupControl(R.id.enter_email_group, findViewById(R.id.enter_email_group));
        controlManager.addControl(R.id.enter_email_label, findViewById(R.id.enter_email_label));
        controlManager.addControl(R.id.enter_email_text_input, findViewById(R.id.enter_email_text_input));
        controlManager.addControl(R.id.enter_email_confirm_button, findViewById(R.id.enter_email_confirm_button));
        controlManager.addControl(R.id.loading_indicator, findViewById(R.id.loading_indicator));
        controlManager.addControl(R.id.only_contacts_with_email_label, findViewById(R.id.only_contacts_with_email_label));

        final OndagoEngine engine = ondagoEngine();
        // This activity is passed as the controller's view, so the controller reaches every
        // control through the accessor methods below; it is created only after all controls are
        // registered.
        this.controller = new ContactSelectorController(this, engine.contactManager(), engine.navigationManager(), engine.resourceManager(), engine.genericBitmapFactory(), engine.authenticationManager(), engine.alertManager(), engine.appStateManager());

        // set up controller
        final String title = getIntent().getStringExtra(PARAM_TITLE);
        final String selectionConfirmationTitle = getIntent().getStringExtra(PARAM_SELECTION_CONFIRMATION_TITLE);
        final String selectionConfirmationMessage = getIntent().getStringExtra(PARAM_SELECTION_CONFIRMATION_MESSAGE);
        // Any of the three values may be null when the intent lacked that extra.
        controller.setup(title, selectionConfirmationTitle, selectionConfirmationMessage);

        // Runs after controller.setup, so it applies to the search field once the controller has
        // configured it.
        searchContactTextInput().setFocus(false);
    }

    /**
     * Activity only declares setTitle(CharSequence); this String overload exists to implement the
     * view interface's method and simply delegates to it.
     */
    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

    /**
     * Same instance on every call, never a control from the layout.
     */
    @Override
    public ButtonControl cancelButton() {
        return dummyCancelButton;
    }

    /**
     * Each call looks the control up in controlManager by id instead of caching it in a field.
     */
    @Override
    public TabControl tabControl() {
        return controlManager.tabControl(R.id.tab_control);
    }

    @Override
    public GroupControl searchContactsGroup() {
        return controlManager.groupControl(R.id.search_contacts_group);
    }

    @Override
    public GroupControl enterEmailGroup() {
        return controlManager.groupControl(R.id.enter_email_group);
    }

    @Override
    public TextInputControl searchContactTextInput() {
        return controlManager.textInputControl(R.id.search_contacts_text_input);
    }

    @Override
    public LabelControl onlyContactsWithEmailNoteLabel() {
        return controlManager.labelControl(R.id.only_contacts_with_email_label);
    }

    @Override
    public SimpleListControl contactsList() {
        return controlManager.simpleListControl(R.id.contacts_list);
    }


    @Override
    public LabelControl enterEmailLabel() {
        return controlManager.labelControl(R.id.enter_email_label);
    }

    @Override
    public TextInputControl enterEmailTextInput() {
        return controlManager.textInputControl(R.id.enter_email_text_input);
    }

    @Override
    public ButtonControl enterEmailConfirmButton() {
        return controlManager.buttonControl(R.id.enter_email_confirm_button);
    }

    @Override
    public LoadingIndicatorControl loadingIndicator() {
        return controlManager.loadingIndicatorControl(R.id.loading_indicator);
    }

    /**
     * Null until onCreate has run; afterwards the same instance on every call.
     */
    @Override
    public AlertWithYesNoButtonControl confirmAlert() {
        return confirmAlertImpl;
    }

    @Override
    public AlertWithOkButtonControl simpleAlert() {
        return simpleAlert;
    }
}
