/*
 * Binds a multi-line text field that writes every edit back to the row as a String. Order matters
 * because holders are recycled. The previous row's watcher is removed, filters are reset, and the
 * new value is set; only then is the new watcher added. Loading the text therefore writes into
 * neither the old row nor the new one.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLMultilineTextInputRow;
import com.zaltavik.ondago.R;

public class VSLMultilineTextInputRowViewHolder extends VSLAdapter.VSLRowViewHolder<VSLMultilineTextInputRow> {

    private TextView nameLabel;
    private EditText textInput;
    private TextWatcher currentWatcher;

    public VSLMultilineTextInputRowViewHolder(View view) {
        super(view);
        this.nameLabel = (TextView) view.findViewById(R.id.name_label);
        this.textInput = (EditText) view.findViewById(R.id.text_input);
    }

    @Override
    protected void bind(final VSLMultilineTextInputRow row) {
        this.nameLabel.setText(row.getLabel());

        if(row.isMandatory()) {
            addMandatoryCharactere(this.nameLabel);
        }

        if (this.currentWatcher != null) {
            this.textInput.removeTextChangedListener(this.currentWatcher);
        }
        this.textInput.setEnabled(row.isEditable());
        // Filters apply to setText as well as to typing, so they are cleared first. Otherwise a
        // previous row's length limit could cut this row's value. The row's own limit is added
        // only after the text is set, and only when it is greater than 0.
        this.textInput.setFilters(new InputFilter[0]);
        this.textInput.setText(row.getValue());
        this.textInput.setLines(row.getNbLines());

        if(row.getMaxCharacters()>0){
            InputFilter lengthFilter = new InputFilter.LengthFilter(row.getMaxCharacters());
            this.textInput.setFilters(new InputFilter[]{lengthFilter});
        }

        this.currentWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on each change, so the row's value tracks every keystroke rather than only
                // the final text.
                row.setValue(s != null ? s.toString() : null);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        this.textInput.addTextChangedListener(this.currentWatcher);
    }
}
