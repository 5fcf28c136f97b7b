/*
 * Turns a DynamicView model tree into platform controls, one control per recognised node,
 * recursing through horizontal and vertical layouts. Controls come from the injected
 * DynamicViewControlFactory. Each builder copies id, size and style fields, then resolves text and
 * visibility through evaluateText and evaluateVisibility. Those helpers accept either a literal or
 * a string starting with "script:". For a script, the remainder runs in the given ScriptContext
 * and its result is applied from the executor's callback, so a property may be set after the
 * builder returns if the executor finishes later. Buttons with an onClick script run it in the
 * same context when tapped.
 */
package com.raldelio.ondagocommon.ui.control.dynamicview;

import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.dynamicview.DynamicView;
import com.raldelio.ondagocommon.model.dynamicview.DynamicViewButton;
import com.raldelio.ondagocommon.model.dynamicview.DynamicViewHorizontalLayout;
import com.raldelio.ondagocommon.model.dynamicview.DynamicViewImage;
import com.raldelio.ondagocommon.model.dynamicview.DynamicViewLabel;
import com.raldelio.ondagocommon.model.dynamicview.DynamicViewSpacer;
import com.raldelio.ondagocommon.model.dynamicview.DynamicViewTextInput;
import com.raldelio.ondagocommon.model.dynamicview.DynamicViewVerticalLayout;
import com.raldelio.ondagocommon.script.ScriptContext;
import com.raldelio.ondagocommon.script.ScriptExecutor;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.HorizontalLayoutControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.NativeControl;
import com.raldelio.ondagocommon.ui.control.SpacerControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.raldelio.ondagocommon.ui.control.VerticalLayoutControl;

public class DynamicViewFactory {
    private final DynamicViewControlFactory controlFactory;
    private final GenericBitmapFactory bitmapFactory;
    /**
     * Runs every "script:" value and every button onClick script.
     */
    private final ScriptExecutor scriptExecutor;
    /**
     * Only the content display language is read from it, to pick localized text.
     */
    private final SettingsManager settingsManager;

    public DynamicViewFactory(DynamicViewControlFactory controlFactory,
                              GenericBitmapFactory bitmapFactory,
                              ScriptExecutor scriptExecutor,
                              SettingsManager settingsManager) {
        this.controlFactory = controlFactory;
        this.bitmapFactory = bitmapFactory;
        this.scriptExecutor = scriptExecutor;
        this.settingsManager = settingsManager;
    }

    /**
     * Dispatches on the model subtype. Unrecognised types and null give null; layout builders skip
     * a null child, and the controller treats a null root as a failed build.
     */
    public NativeControl createControl(DynamicView dynamicView, ScriptContext scriptContext) {
        NativeControl control = null;

        if (dynamicView instanceof DynamicViewHorizontalLayout) {
            control = newHorizontalLayoutControl((DynamicViewHorizontalLayout) dynamicView, scriptContext);
        } else if (dynamicView instanceof DynamicViewVerticalLayout) {
            control = newVerticalLayoutControl((DynamicViewVerticalLayout) dynamicView, scriptContext);
        } else if (dynamicView instanceof DynamicViewLabel) {
            control = newLabelControl((DynamicViewLabel) dynamicView, scriptContext);
        } else if (dynamicView instanceof DynamicViewTextInput) {
            control = newTextInputControl((DynamicViewTextInput) dynamicView, scriptContext);
        } else if (dynamicView instanceof DynamicViewButton) {
            control = newButtonControl((DynamicViewButton) dynamicView, scriptContext);
        } else if (dynamicView instanceof DynamicViewImage) {
            control = newImageControl((DynamicViewImage) dynamicView, scriptContext);
        } else if (dynamicView instanceof DynamicViewSpacer) {
            control = newSpacerControl((DynamicViewSpacer) dynamicView, scriptContext);
        }

        return control;
    }

    private NativeControl newHorizontalLayoutControl(DynamicViewHorizontalLayout horizontalLayout, ScriptContext scriptContext) {
        HorizontalLayoutControl control = controlFactory.newHorizontalLayoutControl();

        control.setId(horizontalLayout.getId());
        // Visibility is wired before the other properties; see setControlVisibility for the
        // hidden-until-evaluated rule.
        setControlVisibility(control, horizontalLayout.getVisible(), scriptContext);

        if (horizontalLayout.getBackgroundColor() != null) {
            // Without a background color the setter is not called, so the control keeps its own
            // default.
            control.setBackgroundColor(horizontalLayout.getBackgroundColor().toRGBString());
        }

        // Width, height, alignment and spacing are copied unchecked; the control decides what
        // their values mean.
        control.setWidth(horizontalLayout.getWidth());
        control.setHeight(horizontalLayout.getHeight());
        control.setAlignment(horizontalLayout.getAlignment());
        control.setSpacing(horizontalLayout.getSpacing());

        // Children are built in model order with the same script context. Children that produce
        // null are dropped, so the control can have fewer children than the model.
        if (horizontalLayout.getChildren() != null) {
            for (DynamicView dynamicView : horizontalLayout.getChildren()) {
                NativeControl childControl = createControl(dynamicView, scriptContext);

                if (childControl != null) {
                    control.addChild(childControl);
                }
            }
        }

        return control;
    }

    /**
     * Mirrors the horizontal builder; only the control type differs.
     */
    private NativeControl newVerticalLayoutControl(DynamicViewVerticalLayout verticalLayout, ScriptContext scriptContext) {
        VerticalLayoutControl control = controlFactory.newVerticalLayoutControl();

        control.setId(verticalLayout.getId());
        setControlVisibility(control, verticalLayout.getVisible(), scriptContext);

        if (verticalLayout.getBackgroundColor() != null) {
            control.setBackgroundColor(verticalLayout.getBackgroundColor().toRGBString());
        }

        control.setWidth(verticalLayout.getWidth());
        control.setHeight(verticalLayout.getHeight());
        control.setAlignment(verticalLayout.getAlignment());
        control.setSpacing(verticalLayout.getSpacing());

        if (verticalLayout.getChildren() != null) {
            for (DynamicView dynamicView : verticalLayout.getChildren()) {
                NativeControl childControl = createControl(dynamicView, scriptContext);

                if (childControl != null) {
                    control.addChild(childControl);
                }
            }
        }

        return control;
    }

    private NativeControl newLabelControl(DynamicViewLabel labelView, ScriptContext scriptContext) {
        LabelControl control = controlFactory.newLabelControl();

        control.setId(labelView.getId());
        setControlVisibility(control, labelView.getVisible(), scriptContext);

        evaluateText(labelView.getText(), scriptContext, new EvaluationCallback<String>() {
            @Override
            public void handleReturnedValue(String text) {
                control.setText(text);
            }
        });

        // The line count is always set. Text size is applied only when positive, so 0 keeps the
        // control's default. Color and style are applied only when present.
        control.setNbLines(labelView.getNbLines());

        if (labelView.getTextSize() > 0) {
            control.setTextSize(labelView.getTextSize());
        }

        if (labelView.getColor() != null) {
            control.setTextColor(labelView.getColor().toRGBString());
        }

        if (labelView.getStyle() != null) {
            control.setStyle(labelView.getStyle());
        }

        return control;
    }

    private NativeControl newTextInputControl(DynamicViewTextInput textInputView, ScriptContext scriptContext) {
        TextInputControl control = controlFactory.newTextInputControl();

        control.setId(textInputView.getId());
        control.setWidth(textInputView.getWidth());
        // The mandatory flag is what the controller's save walk checks before writing.
        control.setMandatory(textInputView.isMandatory());
        setControlVisibility(control, textInputView.getVisible(), scriptContext);

        evaluateText(textInputView.getPlaceHolder(), scriptContext, new EvaluationCallback<String>() {
            @Override
            public void handleReturnedValue(String text) {
                control.setPlaceHolder(text);
            }
        });

        return control;
    }

    private NativeControl newButtonControl(DynamicViewButton buttonView, final ScriptContext scriptContext) {
        ButtonControl control = controlFactory.newButtonControl();

        control.setId(buttonView.getId());
        setControlVisibility(control, buttonView.getVisible(), scriptContext);

        if (buttonView.getTextColor() != null) {
            control.setTitleColor(buttonView.getTextColor().toRGBString());
        }

        if (buttonView.getTextSize() > 0) {
            control.setTitleSize(buttonView.getTextSize());
        }

        evaluateText(buttonView.getText(), scriptContext, new EvaluationCallback<String>() {
            @Override
            public void handleReturnedValue(String text) {
                control.setTitle(text);
            }
        });

        // Captured at build time. The script runs with a null callback, so its result is
        // discarded. Without onClick, no listener is set and tapping does nothing here.
        final String onClick = buttonView.getOnClick();

        if (onClick != null) {
            control.setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl button) {
                    scriptExecutor.execute(onClick, scriptContext, null);
                }
            });
        }

        return control;
    }

    private NativeControl newImageControl(final DynamicViewImage imageView, final ScriptContext scriptContext) {
        final ImageControl control = controlFactory.newImageControl();

        control.setId(imageView.getId());
        setControlVisibility(control, imageView.getVisible(), scriptContext);

        control.setWidth(imageView.getWidth());
        control.setHeight(imageView.getHeight());

        evaluateText(imageView.getSourceUrl(), scriptContext, new EvaluationCallback<String>() {
            @Override
            public void handleReturnedValue(String imageUrl) {
                // The resolved URL, literal or script result, is loaded at the model's width and
                // height. A missing source still reaches createFromUrl as null.
                control.setSource(bitmapFactory.createFromUrl(imageUrl, imageView.getWidth(), imageView.getHeight(), false, true, null));
            }
        });

        return control;
    }

    private NativeControl newSpacerControl(DynamicViewSpacer spacerView, ScriptContext scriptContext) {
        SpacerControl control = controlFactory.newSpacerControl();

        control.setId(spacerView.getId());
        setControlVisibility(control, spacerView.getVisible(), scriptContext);

        // A spacer only takes an id, visibility and a size.
        control.setWidth(spacerView.getWidth());
        control.setHeight(spacerView.getHeight());

        return control;
    }

    /**
     * Hides the control first so it stays hidden until evaluation answers, then shows or hides it
     * from the result. A missing visibility value ends up shown.
     */
    private void setControlVisibility(final NativeControl control, String visible, ScriptContext scriptCallback) {
        control.hide(false);

        evaluateVisibility(visible, scriptCallback, new EvaluationCallback<Boolean>() {
            @Override
            public void handleReturnedValue(Boolean visible) {
                // Unboxing cannot fail: evaluateVisibility only ever passes true, a Boolean script
                // result or parseBoolean's result.
                if (visible) {
                    control.show(false);
                } else {
                    control.hide(false);
                }
            }
        });
    }

    /**
     * Lets an evaluator deliver its value either at once or later from a script callback, with the
     * same caller code.
     */
    private interface EvaluationCallback<T> {
        void handleReturnedValue(T returnedValue);
    }

    /**
     * Picks the entry for the content display language. For example, "script:getName()" runs
     * "getName()" and delivers result.toString(), or null for a null result. Any other value is
     * delivered unchanged, including null when originalValue is null. A null callback is allowed.
     */
    private void evaluateText(MultiValue<String> originalValue, ScriptContext scriptCallback, final EvaluationCallback<String> callback) {
        String value = null;

        if (originalValue != null) {
            value = originalValue.get(settingsManager.getContentDisplayLanguage());
        }

        if (value != null && value.startsWith("script:")) {
            // 7 is the length of "script:", so only the script body is executed.
            String script = value.substring(7);

            scriptExecutor.execute(script, scriptCallback, new ScriptExecutor.ScriptExecutionCallback() {
                @Override
                public void handleScriptExecuted(Object result) {
                    String resultString = result != null ? result.toString() : null;

                    if (callback != null) {
                        callback.handleReturnedValue(resultString);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.handleReturnedValue(value);
            }
        }
    }

    /**
     * A null value means visible. A script result counts only when it is a Boolean; anything else,
     * including null, means visible. A literal goes through Boolean.parseBoolean, so only "true"
     * in any letter case shows the control, and for example "yes" or "1" hides it.
     */
    private void evaluateVisibility(String originalValue, ScriptContext scriptCallback, final EvaluationCallback<Boolean> callback) {
        String value = originalValue;

        if (value == null) {
            if (callback != null) {
                callback.handleReturnedValue(true);
            }
        } else if (value.startsWith("script:")) {
            String script = value.substring(7);

            scriptExecutor.execute(script, scriptCallback, new ScriptExecutor.ScriptExecutionCallback() {
                @Override
                public void handleScriptExecuted(Object result) {
                    boolean resultBool = true;

                    if (result instanceof Boolean) {
                        resultBool = ((Boolean) result);
                    }

                    if (callback != null) {
                        callback.handleReturnedValue(resultBool);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.handleReturnedValue(Boolean.parseBoolean(value));
            }
        }
    }
}
