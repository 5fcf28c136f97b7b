/*
 * Shows the status-template admin screen for one publisher, whose identifier comes from the
 * launching intent. The controller is built once in onCreate, but setup is called from onResume.
 * The screen is therefore set up again each time the activity returns to the foreground, including
 * after an activity placed on top of it finishes.
 */
package com.zaltavik.ondago.application.admin;

import android.content.Intent;
import android.os.Bundle;

import com.raldelio.ondagocommon.application.admin.MapObjectStatusTemplateAdminController;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.application.ui.BaseAdminActivity;
import com.zaltavik.ondago.engine.OndagoEngine;

public class MapObjectStatusTemplateAdminActivity extends BaseAdminActivity implements
        MapObjectStatusTemplateAdminController.MapAdminStatusView
{
    public static final String PARAM_PUBLISHER_ID = "publisherId";
    
    private MapObjectStatusTemplateAdminController controller;
    
    /**
     * Kept as a field, unlike the extras in the other screens, because onResume needs it after
     * onCreate has returned.
     */
    private String publisherId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Intent i = getIntent();
        publisherId = i.getStringExtra(PARAM_PUBLISHER_ID);
        
        OndagoEngine eng = OndagoApplication.sharedInstance().getEngine();
        
        controller = new MapObjectStatusTemplateAdminController(this,
                eng.mapObjectStatusService(), eng.resourceManager(), eng.applicationConfiguration(),
                eng.genericBitmapFactory());
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, so any work setup does is repeated each time the screen becomes
        // visible again.
        controller.setup(publisherId);
    }
}
