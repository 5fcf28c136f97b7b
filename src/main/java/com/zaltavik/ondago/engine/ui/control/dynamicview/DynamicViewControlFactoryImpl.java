/*
 * Builds the native Android views behind each kind of platform-neutral control that a dynamic view
 * can contain. Each method makes one view with wrap-content size, styles it where needed, and
 * wraps it in the matching *ControlImpl. Every view is created with the activity that
 * OndagoApplication reports as current at call time, so this factory has to be called while that
 * activity is set and still alive.
 */
package com.zaltavik.ondago.engine.ui.control.dynamicview;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.HorizontalLayoutControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.SpacerControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.raldelio.ondagocommon.ui.control.VerticalLayoutControl;
import com.raldelio.ondagocommon.ui.control.dynamicview.DynamicViewControlFactory;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.ui.control.ButtonControlImpl;
import com.zaltavik.ondago.engine.ui.control.HorizontalLayoutControlImpl;
import com.zaltavik.ondago.engine.ui.control.ImageControlImpl;
import com.zaltavik.ondago.engine.ui.control.LabelControlImpl;
import com.zaltavik.ondago.engine.ui.control.SpacerControlImpl;
import com.zaltavik.ondago.engine.ui.control.TextInputControlImpl;
import com.zaltavik.ondago.engine.ui.control.VerticalLayoutControlImpl;
import com.zaltavik.ondago.engine.ui.control.view.ImageViewEx;
import com.zaltavik.ondago.engine.ui.control.view.SpacerView;

/**
 * Stateless: each call returns a fresh control with its own new view, so one factory instance can
 * be reused across screens.
 */
public class DynamicViewControlFactoryImpl implements DynamicViewControlFactory {
    @Override
    public HorizontalLayoutControl newHorizontalLayoutControl() {
        LinearLayout linearLayout = new LinearLayout(currentContext());
        // LinearLayout.LayoutParams is used here, unlike the plain ViewGroup params of the leaf
        // controls, although both only set width and height to WRAP_CONTENT.
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        return new HorizontalLayoutControlImpl(linearLayout);
    }

    @Override
    public VerticalLayoutControl newVerticalLayoutControl() {
        LinearLayout linearLayout = new LinearLayout(currentContext());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        return new VerticalLayoutControlImpl(linearLayout);
    }

    @Override
    public LabelControl newLabelControl() {
        TextView textView = new TextView(currentContext());
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new LabelControlImpl(textView);
    }

    @Override
    public TextInputControl newTextInputControl() {
        EditText editText = new EditText(currentContext());
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new TextInputControlImpl(editText);
    }

    @Override
    public ButtonControl newButtonControl() {
        Button button = new Button(currentContext());
        button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A transparent color replaces the platform button drawable, so only the text is visible
        // as the touch target.
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setTextColor(Color.BLUE);
        return new ButtonControlImpl(button);
    }

    @Override
    public ImageControl newImageControl() {
        ImageViewEx imageView = new ImageViewEx(currentContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ImageControlImpl(imageView);
    }

    @Override
    public SpacerControl newSpacerControl() {
        SpacerView spacerView = new SpacerView(currentContext());
        spacerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new SpacerControlImpl(spacerView);
    }

    /**
     * The views are bound to the current activity, not the application context. A view built after
     * that activity ends stays tied to it.
     */
    private Context currentContext() {
        return OndagoApplication.sharedInstance().getCurrentActivity();
    }

}
