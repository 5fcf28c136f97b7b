/*
 * Binds a boolean form row to a switch: bind shows the row's value on the switch, then attaches a
 * listener that writes each toggle back into the row.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSwitchRow;
import com.zaltavik.ondago.R;

public class VSLSwitchRowViewHolder extends VSLAdapter.VSLRowViewHolder<VSLSwitchRow> {

    private TextView nameLabel;
    private SwitchCompat valueSwitch;

    public VSLSwitchRowViewHolder(View itemView) {
        super(itemView);

        nameLabel = itemView.findViewById(R.id.name_label);
        valueSwitch = itemView.findViewById(R.id.value_switch);
    }

    @Override
    protected void bind(final VSLSwitchRow row) {
        nameLabel.setText(row.getLabel() != null ? row.getLabel() + ":" : row.getLabel());

        // Removing the listener first means the setChecked calls below do not write back into this
        // row or into a row this holder showed before.
        valueSwitch.setOnCheckedChangeListener(null);
        Object rowValue = row.getValue();
        if (rowValue == null) {
            valueSwitch.setChecked(false);
        } else {
            // A String value is parsed with Boolean.parseBoolean, so only "true", in any letter
            // case, checks the switch; any other string leaves it off.
            if (rowValue instanceof String) {
                valueSwitch.setChecked(Boolean.parseBoolean(String.valueOf(row.getValue())));
            } else {
                valueSwitch.setChecked(row.getValue());
            }
        }

        valueSwitch.setEnabled(row.isEditable());
        valueSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                row.setValue(isChecked);
            }
        });
    }
}
