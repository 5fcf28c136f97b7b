/*
 * Shows one dynamic view, chosen by an id string passed in the launching intent under
 * PARAM_DYNAMIC_VIEW_ID. It does this by placing a DynamicViewFragment for that id into the
 * fragment_container of its layout.
 */
package com.zaltavik.ondago.engine.ui.control.dynamicview;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.activity.OndagoActivity;

/**
 * Activity hosting a single dynamic view fragment.
 */
public class DynamicViewActivity extends OndagoActivity {
    /**
     * Intent extra key that callers must use for the dynamic view id; it is read as a String
     * extra.
     */
    public static final String PARAM_DYNAMIC_VIEW_ID = "dynamicViewId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_view);
        // Skipped on recreation because the fragment manager restores the fragment it already
        // holds, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            FrameLayout fragmentContainer = (FrameLayout)findViewById(R.id.fragment_container);

            String dynamicViewId = getIntent().getStringExtra(PARAM_DYNAMIC_VIEW_ID);

            // With no id in the intent no fragment is added, so the activity shows only its empty
            // layout.
            if (dynamicViewId != null) {
                DynamicViewFragment fragment = DynamicViewFragment.newInstance(dynamicViewId);
                getSupportFragmentManager().beginTransaction()
                                           .add(R.id.fragment_container, fragment)
                                           .commit();
            }
        }
    }
}
