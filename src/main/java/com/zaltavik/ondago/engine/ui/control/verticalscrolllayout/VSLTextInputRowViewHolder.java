/*
 * Binds a text form row to an EditText, with a label and a placeholder. bind first detaches the
 * previous text watcher and clears the input filters. It then fills the field from the row, picks
 * the keyboard type from the row's data format and adds an optional length limit. Last, it
 * attaches a new watcher that copies every edit into the row. The currentWatcher field keeps that
 * watcher so the next bind can detach it before the holder shows another row.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLTextInputRow;
import com.zaltavik.ondago.R;

public class VSLTextInputRowViewHolder extends VSLAdapter.VSLRowViewHolder<VSLTextInputRow> {

    private TextView nameLabel;
    private EditText textInput;
    /**
     * Watcher attached by the latest bind, kept so it can be detached when the holder is rebound.
     */
    private TextWatcher currentWatcher;

    public VSLTextInputRowViewHolder(View itemView) {
        super(itemView);

        nameLabel = itemView.findViewById(R.id.name_label);
        textInput = itemView.findViewById(R.id.text_input);
    }

    @Override
    protected void bind(final VSLTextInputRow row) {
        // Detaching the old watcher before setText keeps the text written for the new row from
        // being copied into the previous row.
        if (currentWatcher != null) {
            textInput.removeTextChangedListener(currentWatcher);
        }
        // Clears a length filter left by a previous row; a new one is set below only if this row
        // has a limit.
        textInput.setFilters(new InputFilter[0]);

        nameLabel.setText(row.getLabel() != null ? row.getLabel() + ":" : row.getLabel());

        if (row.isMandatory()) {
            addMandatoryCharactere(nameLabel);
        }

        textInput.setHint(row.getPlaceHolder());

        if (row.getValue() != null) {
            try {
                textInput.setText(row.getValue());
            } catch (ClassCastException e) {
                row.setValue(null);

                System.out.println("Error in form:");
                System.out.println("   --- Form field id: " + row.getId() + "  " + row.getLabel());
                System.out.println("   --- " + e.toString());
            }
        } else {
            textInput.setText("");
        }

        // DOUBLE allows signed decimals, INTEGER and LONG allow signed whole numbers, and every
        // other format gets plain text input.
        if (row.getDataFormatType() == FormField.DataFormatType.DOUBLE) {
            textInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (row.getDataFormatType() == FormField.DataFormatType.INTEGER || row.getDataFormatType() == FormField.DataFormatType.LONG) {
            textInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else {
            textInput.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // A limit of zero or less leaves the length unrestricted.
        if (row.getMaxCharacters() > 0) {
            InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(row.getMaxCharacters());
            textInput.setFilters(new InputFilter[]{ lengthFilter });
        }

        textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // On the Next action, focus moves to the view below. If such a view exists but
                // refuses focus, the event is consumed; otherwise returning false lets default
                // handling run.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    final View next = v.focusSearch(View.FOCUS_DOWN);
                    if (next != null) {
                        if (!next.requestFocus(View.FOCUS_DOWN)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        currentWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change writes the field's whole current text to the row, not just the
                // changed part.
                row.setValue(s != null ? s.toString() : null);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };

        textInput.addTextChangedListener(currentWatcher);

        textInput.setEnabled(row.isEditable());
    }

    @Override
    protected void executeBind(VSLTextInputRow row) {
        super.executeBind(row);
    }
}
