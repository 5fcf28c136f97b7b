package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLForeignListRow;

/**
 * Shows the label of a foreign list row (a link to the records of another list) followed by an
 * arrow. A tap runs the row's click listener, which checks the pre-click callback and then
 * navigates to the foreign list.
 */
public class VSLForeignListRowViewHolder extends VSLAdapter.VSLRowViewHolder<VSLForeignListRow> {

    private final TextView nameLabel;

    public VSLForeignListRowViewHolder(View itemView) {
        super(itemView);

        // The row layout has no children of its own: the label is added here.
        nameLabel = new TextView(itemView.getContext());
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameLabel.setTypeface(null, Typeface.BOLD);
        int padding = (int) (12 * itemView.getResources().getDisplayMetrics().density);
        nameLabel.setPadding(padding, padding, padding, padding);
        if (itemView instanceof ViewGroup) {
            ((ViewGroup) itemView).addView(nameLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void bind(final VSLForeignListRow row) {
        nameLabel.setText(row.getLabel() != null ? row.getLabel() + "  \u203A" : "\u203A");
        if (row.isMandatory()) {
            addMandatoryCharactere(nameLabel);
        }
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VSLForeignListRow.OnClickListener clickListener = row.getClickListener();
                if (clickListener != null) {
                    clickListener.handleClick();
                }
            }
        });
    }
}
