/*
 * Builds a fresh platform-specific instance of each control type that DynamicViewFactory assembles
 * into a view tree.
 */
package com.raldelio.ondagocommon.ui.control.dynamicview;

import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.HorizontalLayoutControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.SpacerControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.raldelio.ondagocommon.ui.control.VerticalLayoutControl;

/**
 * DynamicViewFactory calls one of these for each model node it recognises. It then sets the id,
 * size and content on the returned control and adds it to a parent, so each call serves one node.
 */
public interface DynamicViewControlFactory {
    ButtonControl newButtonControl();
    HorizontalLayoutControl newHorizontalLayoutControl();
    ImageControl newImageControl();
    LabelControl newLabelControl();
    SpacerControl newSpacerControl();
    TextInputControl newTextInputControl();
    VerticalLayoutControl newVerticalLayoutControl();
}
