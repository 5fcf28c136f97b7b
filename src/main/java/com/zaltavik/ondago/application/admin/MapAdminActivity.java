/*
 * Builds the admin screen for one map. It reads the map-bundle and map identifiers from the
 * launching intent, wires a MapAdminController to the shared engine's datasources and services,
 * and hands the identifiers to the controller's setup. The activity serves only as the
 * controller's view.
 */
package com.zaltavik.ondago.application.admin;

import android.content.Intent;
import android.os.Bundle;

import com.raldelio.ondagocommon.application.admin.MapAdminController;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.application.ui.BaseAdminActivity;
import com.zaltavik.ondago.engine.OndagoEngine;

public class MapAdminActivity extends BaseAdminActivity implements MapAdminController.MapAdminView
{
    /**
     * Intent extra keys a caller sets when starting this activity. An absent key reaches setup as
     * null, because getStringExtra returns null for missing extras.
     */
    public static final String PARAM_MAP_BUNDLE_ID = "mapBundleId";
    public static final String PARAM_MAP_ID = "mapId";
    
    private MapAdminController controller;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Intent i = getIntent();
        
        String mapBundleId = i.getStringExtra(PARAM_MAP_BUNDLE_ID);
        String mapId = i.getStringExtra(PARAM_MAP_ID);
        
        OndagoEngine engine = OndagoApplication.sharedInstance().getEngine();
        
        controller = new MapAdminController(this, engine.mapBundleDatasource(), engine.mapBundleItemDatasource(),
                engine.mapDatasource(), engine.resourceManager(), engine.securityManager(), engine.genericBitmapFactory(),
                engine.applicationConfiguration());
        controller.setup(mapBundleId, mapId);
    }
}
