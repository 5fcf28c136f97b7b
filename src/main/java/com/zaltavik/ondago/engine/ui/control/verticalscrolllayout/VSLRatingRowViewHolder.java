/*
 * Shows a five-star rating bar with an optional hint. The value is stored on the row as a fraction
 * of the stars. User changes flow from the bar to the row as rating divided by star count. Row
 * state changes come back through a listener that resets the bar and the hint, and that listener
 * is ignored once the holder shows another row.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLRatingRow;
import com.zaltavik.ondago.R;

public class VSLRatingRowViewHolder extends VSLAdapter.VSLRowViewHolder<VSLRatingRow> {

    private TextView nameLabel;
    private RatingBar ratingBar;
    private TextView hintLabel;

    VSLRatingRowViewHolder(View view) {
        super(view);
        this.nameLabel = view.findViewById(R.id.name_label);
        this.ratingBar = view.findViewById(R.id.rating_bar);
        this.hintLabel = view.findViewById(R.id.hint_label);
    }

    @Override
    protected void bind(final VSLRatingRow row) {
        // A non-null label gets a colon appended; a null label is set as null.
        this.nameLabel.setText(row.getLabel() != null ? row.getLabel() + ":" : row.getLabel());

        setHintLabel(row);

        this.ratingBar.setEnabled(row.isEditable());
        // Both conversions use getNumStars, so they stay consistent with this fixed count.
        this.ratingBar.setNumStars(5);

        this.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Programmatic changes such as setRating in setValue are skipped, so loading the
                // row's value does not write it back. Example: 3.5 stars out of 5 stores 0.7.
                if (!fromUser) {
                    return;
                }
                double normalized = (double) rating / ratingBar.getNumStars();
                row.setValue(normalized);
            }
        });
        row.setOnStateChangedListener(new VSLFormRow.OnStateChangedListener<Double>() {
            @Override
            public void onStateChanged(Double newValue, boolean valid, VSLFormRow<Double> formRow) {
                if (boundFormRow != formRow) {
                    return;
                }
                setValue((VSLRatingRow) formRow);
                setHintLabel((VSLRatingRow) formRow);
            }
        });

        // This runs after the bar listener is installed, but setRating reports fromUser as false,
        // so nothing is written back.
        setValue(row);
    }

    private void setValue(VSLRatingRow row) {
        if (row.getValue() != null) {
            // Example: 0.7 times 5 stars sets 3.5 stars. A null value sets 0.
            float value = row.getValue().floatValue() * this.ratingBar.getNumStars();
            this.ratingBar.setRating(value);
        } else {
            this.ratingBar.setRating(0);
        }
    }

    private void setHintLabel(VSLRatingRow row) {
        if (row.getHint() != null) {
            this.hintLabel.setText(row.getHint());
            this.hintLabel.setVisibility(View.VISIBLE);
        } else {
            this.hintLabel.setVisibility(View.GONE);
        }
    }
}
