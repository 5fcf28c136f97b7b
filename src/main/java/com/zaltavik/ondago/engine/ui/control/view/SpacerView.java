/*
 * A plain View subclass that adds nothing to View's default measuring, drawing or touch handling.
 */
package com.zaltavik.ondago.engine.ui.control.view;

import android.content.Context;
import android.view.View;

// ============================================================================
public class SpacerView extends View {


    // ------------------------------------------------------------------------
    public SpacerView(Context context) {

        super(context);
    }
}
