/*
 * Edits a row whose value is a list picked from the row's possible values. The value text and the
 * select button open a multi-choice dialog; the clear button sets the value to null. adjustUI
 * renders the current list as comma-joined display text and shows either the clear or the select
 * button. Three converters on the row keep the forms apart: possible value to display text for
 * dialog items, possible value to stored value, and stored value to display text for the summary.
 * Checked state is held in selectedValueFlags from the moment the dialog opens until OK is
 * pressed.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLMultiSelectorRow;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;

import java.util.ArrayList;
import java.util.List;

public class VSLMultiSelectorRowViewHolder extends VSLAdapter.VSLRowViewHolder<VSLMultiSelectorRow> {
    /**
     * Index-aligned with the row's possible values. It is rebuilt each time the dialog opens,
     * updated by checkbox clicks, and read by the positive button.
     */
    private boolean[] selectedValueFlags;

    private TextView labelTextView;
    private TextView selectedValueTextView;
    private ImageButton clearButton;
    private ImageButton selectButton;

    public VSLMultiSelectorRowViewHolder(View view) {
        super(view);
        this.labelTextView = (TextView) view.findViewById(R.id.name_label);
        this.selectedValueTextView = (TextView) view.findViewById(R.id.selected_value_label);
        this.clearButton = (ImageButton) view.findViewById(R.id.clear_button);
        this.selectButton = (ImageButton) view.findViewById(R.id.select_button);
    }

    @Override
    protected void bind(final VSLMultiSelectorRow row) {
        // A null label is shown as the text "null:".
        this.labelTextView.setText(row.getLabel() + ":");

        if(row.isMandatory()) {
            addMandatoryCharactere(this.labelTextView);
        }

        // A non-editable row disables all three controls, but their listeners are still installed.
        this.selectedValueTextView.setEnabled(row.isEditable());
        this.selectedValueTextView.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                handleSelectClicked(v.getContext(), row);
            }
        });

        this.selectButton.setEnabled(row.isEditable());
        this.selectButton.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                handleSelectClicked(v.getContext(), row);
            }
        });

        this.clearButton.setEnabled(row.isEditable());
        this.clearButton.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                handleClearSelected(row);
            }
        });

        adjustUI(row);
    }

    private void handleSelectClicked(final Context context, final VSLMultiSelectorRow row) {
        // The dialog is built on the application's current activity. The passed context is used
        // only to look up the button strings.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(OndagoApplication.sharedInstance().getCurrentActivity());
        builder.setTitle(row.getLabel() + ":");

        List possibleValues = row.getPossibleValues();
        if(possibleValues!=null) {
            // With no possible values the dialog has no items. Each display value is cast to
            // String, so a converter returning anything else throws ClassCastException.
            String[] items = new String[possibleValues.size()];
            for(int i = 0; i< possibleValues.size(); i++) {
                Object possibleValue = possibleValues.get(i);
                Object displayValue = row.getPossibleValueToDisplayValueConverter().toValue(possibleValue);
                items[i] = (String) displayValue;
            }

            this.selectedValueFlags = new boolean[items.length];
            // Flag i is true when the stored list contains the converted possible value i, using
            // equals. Example: possible values [A, B, C] and a stored list holding only B's value
            // give [false, true, false].
            List selectedValue = (List) row.getValue();
            if (selectedValue != null) {
                if(row.getPossibleValues()!=null) {
                    for(int i=0; i<row.getPossibleValues().size();i++) {
                        Object possibleValue = row.getPossibleValues().get(i);
                        Object value = row.getPossibleValueToValueConverter().toValue(possibleValue);
                        this.selectedValueFlags[i] = selectedValue.contains(value);
                    }
                }
            }

            // The same array is handed to the dialog as its initial checks, and the callback
            // writes each toggle back into it.
            builder.setMultiChoiceItems(items, this.selectedValueFlags, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    VSLMultiSelectorRowViewHolder.this.selectedValueFlags[which] = isChecked;
                }
            });
        }

        builder.setPositiveButton(context.getString(R.string.select_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // OK builds a fresh list in possible-value order, not in click order. Example:
                // flags [true, false, true] produce [value(A), value(C)]. With nothing checked the
                // list is empty, and adjustUI then shows the select button. Cancel leaves the
                // row's value untouched.
                List values = new ArrayList();
                for(int j = 0; j< VSLMultiSelectorRowViewHolder.this.selectedValueFlags.length; j++) {
                    if(VSLMultiSelectorRowViewHolder.this.selectedValueFlags[j]) {
                        Object possibleValue = row.getPossibleValues().get(j);
                        Object value = row.getPossibleValueToValueConverter().toValue(possibleValue);
                        values.add(value);
                    }
                }
                row.setValue(values);
                dialogInterface.dismiss();
                // The summary is refreshed only by these explicit calls, so adjustUI must follow
                // every setValue made here.
                adjustUI(row);
            }
        });

        builder.setNegativeButton(context.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    private void handleClearSelected(VSLMultiSelectorRow row) {
        // The value is cleared to null rather than to an empty list; adjustUI treats both cases
        // the same way.
        row.setValue(null);
        adjustUI(row);
    }

    /**
     * Example: stored values whose display forms are "X" and "Y" give "X, Y". The separator is
     * added only once the text is already non-empty.
     */
    private void adjustUI(VSLMultiSelectorRow row) {
        String text = "";
        if (row.getValue() != null) {
            List values = (List) row.getValue();
            if (values != null && values.size() != 0) {
                text = "";
                for (Object value : values)  {
                    if(!text.equals("")) {
                        text += ", ";
                    }

                    Object displayValue = row.getValueToDisplayValueConverter().toValue(value);
                    text += displayValue;
                }
                this.clearButton.setVisibility(View.VISIBLE);
                this.selectButton.setVisibility(View.GONE);
            } else {
                this.selectedValueTextView.setText("");
                this.clearButton.setVisibility(View.GONE);
                this.selectButton.setVisibility(View.VISIBLE);
            }
            this.selectedValueTextView.setText(text);
        } else {
            this.selectedValueTextView.setText("");
            this.clearButton.setVisibility(View.GONE);
            this.selectButton.setVisibility(View.VISIBLE);
        }
    }
}
