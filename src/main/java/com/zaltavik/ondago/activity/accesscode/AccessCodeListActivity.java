/*
 * Binds a string ArrayAdapter to the ListView, with a label shown as the list's empty view, and
 * answers the controller through the NativeAccessCodeListController callbacks. onCreate wires the
 * views and listeners and builds the controller last; onResume asks it to reload on each return to
 * the front. refreshListContent replaces the whole adapter content on the UI thread,
 * switchToAddNewCodeMode opens the entry popup, and removals pass through a confirmation dialog
 * before reaching the controller.
 */
package com.zaltavik.ondago.activity.accesscode;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.raldelio.ondagocommon.application.accesscode.AccessCodeListController;
import com.raldelio.ondagocommon.application.accesscode.NativeAccessCodeListController;
import com.raldelio.ondagocommon.application.settings.AppSettingsResources;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.application.resource.navigation.NavigationResources;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.navigation.NavigationSystemImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the access codes stored on the device. The add button asks for a new code (the same popup
 * as the accessCodes?pop=true link), and a long press on a code offers to remove it. Every change
 * goes through AccessCodeListController, which refreshes the list from the AccessCodeManager.
 */
public class AccessCodeListActivity extends OndagoActivity implements NativeAccessCodeListController {

    private AccessCodeListController controller;
    private ResourceManager resourceManager;
    private ArrayAdapter<String> adapter;
    private TextView emptyLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_access_code_list);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        OndagoEngine engine = OndagoApplication.sharedInstance().getEngine();
        resourceManager = engine.resourceManager();
        setTitle(resourceManager.getString(AppSettingsResources.ACCESS_CODES));

        // The backing list is a mutable ArrayList, which clear and addAll in refreshListContent
        // need, and it stays empty until the controller sends codes.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = (ListView) findViewById(R.id.access_code_list);
        emptyLabel = (TextView) findViewById(R.id.empty_label);
        emptyLabel.setText(resourceManager.getString(AccessCodeListActivityResources.NO_ACCESS_CODE));
        // While the adapter holds no item the list hides itself and shows this label instead.
        listView.setEmptyView(emptyLabel);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                confirmRemoval(adapter.getItem(position));
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });

        Button addButton = (Button) findViewById(R.id.add_access_code_button);
        addButton.setText(resourceManager.getString(NavigationResources.ADD_BUTTON));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // controller is assigned only at the end of onCreate, but a click can only arrive
                // after onCreate returns, so it is set by then.
                controller.handleAddNewAccessCode();
            }
        });

        controller = new AccessCodeListController(this, engine.accessCodeManager());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume, including the first one right after onCreate, keeps the list
        // in step with the manager whenever the screen comes back to the front.
        controller.handleListAppeared();
    }

    private void confirmRemoval(final String accessCode) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(resourceManager.getString(AccessCodeListActivityResources.REMOVE_ACCESS_CODE_TITLE))
                .setMessage(accessCode)
                .setPositiveButton(resourceManager.getString(AccessCodeListActivityResources.REMOVE_BUTTON), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button removes; the negative button has no listener
                        // and just dismisses the dialog.
                        controller.handleRemoveAccessCode(accessCode);
                    }
                })
                .setNegativeButton(resourceManager.getString(AccessCodeListActivityResources.CANCEL_BUTTON), null)
                .show();
    }

    //region NativeAccessCodeListController

    @Override
    public void refreshListContent(final List<String> accessCodes) {
        // The callback may come from any thread, while the adapter must be changed on the UI
        // thread; when already there, the block runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The content is replaced, not merged; a null list leaves it empty, so the empty
                // label shows.
                adapter.clear();
                if (accessCodes != null) {
                    adapter.addAll(accessCodes);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void switchToAddNewCodeMode() {
        // Same popup as the accessCodes?pop=true link: null, empty or whitespace-only entries are
        // ignored, and Cancel closes it without a call.
        NavigationSystemImpl.getInstance().navigateToAccessCodesPopup(new NavigationManager.NavigationManagerCallback<String>() {
            @Override
            public void handleNavigateBack(String accessCode) {
                if (accessCode != null && !accessCode.trim().isEmpty()) {
                    // The code is saved as typed, untrimmed: " ab " passes the check and is saved
                    // with its spaces.
                    controller.handleSaveNewAccessCode(accessCode);
                }
            }
        });
    }

    //endregion
}
