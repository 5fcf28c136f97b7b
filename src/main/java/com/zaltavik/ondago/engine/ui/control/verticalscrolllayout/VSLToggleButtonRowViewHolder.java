/*
 * Binds a boolean form row to a single button whose label and background colour show the current
 * state. bind copies the row's labels and colours into fields. Each tap flips the cached value
 * field, writes it into the row and restyles the button. The row's state-change listener restyles
 * the button when the value is set from elsewhere.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.view.View;
import android.widget.Button;

import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLToggleButtonRow;
import com.zaltavik.ondago.R;

public class VSLToggleButtonRowViewHolder extends VSLAdapter.VSLRowViewHolder<VSLToggleButtonRow> {

    private Button button;
    /**
     * Cached state of the bound row; a null row value is treated as false.
     */
    private boolean value;
    private String trueLabel;
    private String falseLabel;
    private Color trueColor;
    private Color falseColor;

    public VSLToggleButtonRowViewHolder(View itemView) {
        super(itemView);

        button = itemView.findViewById(R.id.toggle_button);
    }

    @Override
    protected void bind(final VSLToggleButtonRow row) {
        trueLabel = row.getTrueLabel();
        falseLabel = row.getFalseLabel();

        trueColor = row.getTrueColor();
        falseColor = row.getFalseColor();

        this.value = row.getValue() == null ? false : row.getValue();

        adjustButtonStyle(this.value);

        button.setEnabled(row.isEditable());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                value = !value;

                row.setValue(value);
                adjustButtonStyle(value);
            }
        });

        row.setOnStateChangedListener(new VSLFormRow.OnStateChangedListener<Boolean>() {
            @Override
            public void onStateChanged(Boolean newState, boolean fromPublicApi, VSLFormRow<Boolean> row) {
                // Returns early unless the row that fired is the one held in boundFormRow, so only
                // that row restyles this button.
                if (boundFormRow != row) {
                    return;
                }
                value = newState == null ? false : newState;
                adjustButtonStyle(value);
            }
        });
    }

    /**
     * The background changes only when a colour is set for that state, so a null colour leaves the
     * previous background in place. Colours are RGB strings parsed by
     * android.graphics.Color.parseColor, which throws on a string it cannot read.
     */
    private void adjustButtonStyle(boolean value) {
        if (value) {
            this.button.setText(trueLabel);

            if (trueColor != null) {
                this.button.setBackgroundColor((android.graphics.Color.parseColor(trueColor.toRGBString())));
            }
        } else {
            this.button.setText(falseLabel);

            if (falseColor != null) {
                this.button.setBackgroundColor(android.graphics.Color.parseColor(falseColor.toRGBString()));
            }
        }
    }
}
