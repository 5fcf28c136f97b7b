/*
 * Shows a form row whose value is picked from a list in a modal single-choice dialog. The row has
 * a label, a text view for the current choice, and select and clear buttons. bind wires both the
 * value text and the select button to handleSelectClicked, and wires the clear button to
 * handleClearSelected. Every path that changes the row's value ends in adjustUI, which refreshes
 * the text and chooses which button is visible. The dialog's radio choice is kept in the
 * selectedIndex field from the list click until the positive button, so those two callbacks share
 * that state.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSingleSelectorRow;
import com.raldelio.tundra.utils.ObjectUtils;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;

import java.util.List;

public class VSLSingleSelectorRowViewHolder extends VSLAdapter.VSLRowViewHolder<VSLSingleSelectorRow> {

    private TextView labelTextView;
    private TextView selectedValueTextView;
    private ImageButton clearButton;
    private ImageButton selectButton;
    /**
     * Index of the entry highlighted in the open dialog; it is reset each time the dialog opens
     * and read by the positive button when the user confirms.
     */
    private int selectedIndex;

    public VSLSingleSelectorRowViewHolder(View itemView) {
        super(itemView);
        labelTextView = itemView.findViewById(R.id.name_label);
        selectedValueTextView = itemView.findViewById(R.id.selected_value_label);
        clearButton = itemView.findViewById(R.id.clear_button);
        selectButton = itemView.findViewById(R.id.select_button);
    }

    @Override
    protected void bind(final VSLSingleSelectorRow row) {
        labelTextView.setText(row.getLabel() + ":");

        if (row.isMandatory()) {
            addMandatoryCharactere(labelTextView);
        }

        selectedValueTextView.setEnabled(row.isEditable());
        // Tapping the value text opens the same dialog as the select button, so disabling it for
        // non-editable rows closes that path as well.
        selectedValueTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSelectClicked(v.getContext(), row);
            }
        });

        selectButton.setEnabled(row.isEditable());
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSelectClicked(v.getContext(), row);
            }
        });
        clearButton.setEnabled(row.isEditable());
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClearSelected(row);
            }
        });

        adjustUI(row);
    }

    private void handleSelectClicked(Context context, final VSLSingleSelectorRow row) {
        // The dialog is built on the application's current activity; the passed context is used
        // only to look up button strings.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
                OndagoApplication.sharedInstance().getCurrentActivity()
        );

        builder.setTitle(row.getLabel() + ":");

        if (row.getPossibleValues() != null) {
            // Display names come from the display converter applied to each possible value, and
            // the cast to String throws ClassCastException if that converter returns anything
            // other than a string.
            String [] displayNames = new String[row.getPossibleValues().size()];

            for (int i = 0; i < row.getPossibleValues().size(); i++) {
                Object currentObjectToAdd = row.getPossibleValues().get(i);
                Object currentValue = row.getPossibleValueToDisplayValueConverter().toValue(currentObjectToAdd);

                displayNames[i] = (String) currentValue;
            }

            // Pre-selects the entry whose converted value equals the row's current value; with no
            // match or no current value, the first entry is highlighted. For example, if the
            // values are [a, b, c] and the current value equals the converted form of b,
            // selectedIndex becomes 1.
            selectedIndex = 0;
            if (row.getValue() != null && row.getPossibleValues() != null) {
                for(int i = 0; i< row.getPossibleValues().size(); i++) {

                    Object currentObjectToAdd = row.getPossibleValues().get(i);
                    Object currentValue = row.getPossibleValueToValueConverter().toValue(currentObjectToAdd);

                    if (ObjectUtils.areValuesEqual(currentValue, row.getValue())) {
                        selectedIndex = i;
                        break;
                    }
                }
            } else {
                selectedIndex = 0;
            }

            // Clicking a radio item only records its index; the row value is written only when the
            // positive button is pressed.
            builder.setSingleChoiceItems(
                    displayNames, selectedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedIndex = which;
                        }
                    }
            );
        }

        // The add button hands control to the row's listener, if there is one, and closes the
        // dialog without changing the value.
        if (row.doesInterfaceHasAddButton()) {
            builder.setNeutralButton(context.getString(R.string.add_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    VSLSingleSelectorRow.AddButtonListener listener = row.getAddButtonListener();
                    if (listener != null) {
                        listener.handleDone();
                    }
                    dialogInterface.dismiss();
                }
            });
        }

        // Shown only when the row asks for it and its list holds at least one value; it converts
        // the entry at selectedIndex with the value converter, stores the result in the row and
        // refreshes the row views.
        if (row.getShowSelectButton() && row.doesListContainsAtLeastAValue()) {
            builder.setPositiveButton(context.getString(R.string.select_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Object currentObjectToAdd = row.getPossibleValues().get(selectedIndex);
                    Object currentValue = row.getPossibleValueToValueConverter().toValue(currentObjectToAdd);
                    row.setValue(currentValue);
                    dialog.dismiss();
                    adjustUI(row);
                }
            });
        }

        if (row.getShowCancelButton()) {
            builder.setNegativeButton(context.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Clearing sets the row value to null, which adjustUI shows as empty text with the select
     * button visible.
     */
    private void handleClearSelected(final VSLSingleSelectorRow row) {
        row.setValue(null);
        adjustUI(row);
    }

    /**
     * Shows the value through the display converter. The clear button replaces the select button
     * only when the row is nullable and the displayed text is non-empty.
     */
    private void adjustUI(final VSLSingleSelectorRow row) {
        if (row.getValue() != null) {

            Object currentValue = null;

            try {
                currentValue = row.getValueToDisplayValueConverter().toValue(row.getValue());
            } catch (ClassCastException ex) {
                currentValue = row.getValueToDisplayValueConverter().toValue(row.getValue() != null ? row.getValue().toString() : null);
            }

            String valueString = currentValue != null ? currentValue.toString() : null;
            selectedValueTextView.setText(valueString);
            if (row.isNullable() && valueString != null && !valueString.isEmpty()) {
                clearButton.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.GONE);
                selectButton.setVisibility(View.VISIBLE);
            }
        } else {
            selectedValueTextView.setText("");
            clearButton.setVisibility(View.GONE);
            selectButton.setVisibility(View.VISIBLE);
        }
    }
}
