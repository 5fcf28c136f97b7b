/*
 * Opens the form for one map object status template. The publisher and template identifiers are
 * taken from the intent and passed to an edit controller built from the engine's services. The
 * activity acts only as the form's view, and the form behaviour is left to the controller.
 */
package com.zaltavik.ondago.application.admin;

import android.content.Intent;
import android.os.Bundle;

import com.raldelio.ondagocommon.application.admin.MapObjectStatusTemplateEditController;
import com.raldelio.ondagocommon.controller.form.BaseFormController;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.application.ui.BaseAdminActivity;
import com.zaltavik.ondago.engine.OndagoEngine;

public class MapObjectStatusTemplateEditActivity extends BaseAdminActivity implements BaseFormController.BaseFormView
{
    public final static String PARAM_PUBLISHER_ID = "publisherId";
    public final static String PARAM_TEMPLATE_ID = "templateId";
    
    private MapObjectStatusTemplateEditController controller;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Intent i = getIntent();
        String publisherId = i.getStringExtra(PARAM_PUBLISHER_ID);
        String templateId = i.getStringExtra(PARAM_TEMPLATE_ID);
        
        OndagoEngine eng = OndagoApplication.sharedInstance().getEngine();
        
        controller = new MapObjectStatusTemplateEditController(this, eng.resourceManager(),
                eng.navigationManager(), eng.settingsManager(), eng.mapObjectStatusService(),
                eng.tokenResolver());
        
        // Runs once per activity creation, after the controller exists. Either identifier is null
        // if the caller left that extra out.
        controller.setup(publisherId, templateId);
    }
}
