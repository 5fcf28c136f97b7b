/*
 * Shows a map object's status in two labels by handing the work to a MapObjectStatusController.
 * Construction inflates the layout, registers the summary and last-update TextViews with a
 * NativeControlImplManager under their view IDs, and builds the controller with the engine's
 * resource and settings managers. The controller then reaches the labels through summaryLabel()
 * and lastUpdateLabel(), which look them up by those same IDs. Callers feed data in through
 * setMapObjectStatus.
 */
package com.zaltavik.ondago.engine.ui.mapobject;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldelio.ondagocommon.application.mapobject.MapObjectStatusController;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

import java.util.List;

public class MapObjectStatusViewImpl extends LinearLayout implements MapObjectStatusController.MapObjectStatusView
{
    /**
     * Created in init() by every constructor, so it is set before any public method can run.
     */
    private MapObjectStatusController controller;
    /**
     * Maps view IDs to wrapped native labels; the IDs used by the accessors must match those
     * registered in init().
     */
    private NativeControlImplManager controlManager;

    //------------------------------------------------------------------------
    public MapObjectStatusViewImpl(Context context)
    {
        super(context);

        init();
    }

    //------------------------------------------------------------------------
    public MapObjectStatusViewImpl(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    //------------------------------------------------------------------------
    public MapObjectStatusViewImpl(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        init();
    }

    //------------------------------------------------------------------------
    public void setMapObjectStatus(List<MapObjectStatus> statusList)
    {
        // The controller decides what the labels show; this view only forwards the list.
        controller.setup(statusList);
    }

    //------------------------------------------------------------------------
    /**
     * Initial setup of the view.
     */
    private void init()
    {
        inflate(getContext(), R.layout.view_map_object_status, this);

        TextView summaryLabel = (TextView) findViewById(R.id.summary_label);
        // A TextView runs a marquee only while selected, so this lets the summary scroll when its
        // layout asks for marquee ellipsizing.
        summaryLabel.setSelected(true);
        TextView lastUpdateLabel = (TextView) findViewById(R.id.last_update_label);

        // Labels are registered before the controller is created, so the accessors below can
        // already resolve them if the controller calls them during construction.
        controlManager = new NativeControlImplManager();
        controlManager.addControl(R.id.summary_label, summaryLabel);
        controlManager.addControl(R.id.last_update_label, lastUpdateLabel);

        // Create the controller.
        ResourceManager resourceManager = OndagoApplication.sharedInstance().getEngine().resourceManager();
        // Both managers come from the application-wide engine, so the application singleton must
        // exist before this view is built.
        SettingsManager settingsManager = OndagoApplication.sharedInstance().getEngine().settingsManager();
        controller = new MapObjectStatusController(this, resourceManager, settingsManager);
    }

    //------------------------------------------------------------------------
    @Override
    public LabelControl summaryLabel()
    {
        // Looks the label up by the ID it was registered under in init(); changing either ID alone
        // would break the lookup.
        return controlManager.labelControl(R.id.summary_label);
    }

    //------------------------------------------------------------------------
    @Override
    public LabelControl lastUpdateLabel()
    {
        return controlManager.labelControl(R.id.last_update_label);
    }

    //------------------------------------------------------------------------
    @Override
    public int maxLengthBeforeScroll()
    {
        // A fixed value of 80 reported to the controller regardless of the current content.
        return 80;
    }
}
