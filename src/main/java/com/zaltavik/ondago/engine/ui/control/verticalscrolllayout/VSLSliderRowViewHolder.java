/*
 * Binds a slider form row to a bubble seek bar, with a name label and a hint. bind sets the range,
 * the starting progress and optional sectioning from the row, then links the two both ways.
 * Progress changes on the bar write into the row, and the row's state-change listener pushes new
 * values back to the bar and refreshes the hint.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.view.View;
import android.widget.TextView;

import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSliderRow;
import com.zaltavik.ondago.R;
import com.xw.repo.BubbleConfigBuilder;
import com.xw.repo.BubbleSeekBar;

public class VSLSliderRowViewHolder extends VSLAdapter.VSLRowViewHolder<VSLSliderRow> {

    private TextView nameLabel;
    private BubbleSeekBar seekBar ;
    private TextView hintLabel;

    VSLSliderRowViewHolder(View itemView) {
        super(itemView);
        nameLabel = itemView.findViewById(R.id.name_label);
        seekBar = itemView.findViewById(R.id.slider);
        hintLabel = itemView.findViewById(R.id.hint_label);
    }

    @Override
    protected void bind(final VSLSliderRow row) {
        // A null label stays null instead of becoming the text "null:".
        nameLabel.setText(row.getLabel() != null ? row.getLabel() + ":" : row.getLabel());
        if (row.isMandatory()) {
            addMandatoryCharactere(nameLabel);
        }
        hintLabel.setText(row.getHint());

        final BubbleConfigBuilder configBuilder = seekBar.getConfigBuilder();
        Integer value = row.getValue();
        configBuilder.min(row.getMinimumValue()).max(row.getMaximumValue());
        // When the row has no value, the bar starts at 0.
        if(value != null){
            configBuilder.progress(row.getValue());
        }
        else{
            configBuilder.progress(0.0f);
        }
        if(row.getStepSize() > 0){
            // With a positive step, the bar moves in sections, and the count uses integer
            // division: a range of 100 with step 10 gives 10 sections, and step 30 gives 3.
            configBuilder.seekBySection().sectionCount((row.getMaximumValue() - row.getMinimumValue())/row.getStepSize());
        }

        // The settings above are only staged on the config builder; build applies them to the bar.
        configBuilder.build();

        seekBar.setEnabled(row.isEditable());

        seekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Every progress change, including each step while the user drags, is written
                // straight to the row; the action-up and final callbacks do nothing.
                row.setValue(progress);
            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
            }
        });

        row.setOnStateChangedListener(new VSLFormRow.OnStateChangedListener<Integer>() {
            @Override
            public void onStateChanged(Integer newState, boolean fromPublicApi, VSLFormRow<Integer> row) {
                // Returns early unless the row that fired is the one held in boundFormRow, so only
                // that row drives these views.
                if (boundFormRow != row) {
                    return;
                }
                // A null state moves the bar back to 0.
                seekBar.setProgress(newState != null ? newState : 0);
                hintLabel.setText(((VSLSliderRow) row).getHint());
            }
        });
    }
}
