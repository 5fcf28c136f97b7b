/*
 * Renders a color form row of the vertical scroll layout and lets the user change its value. The
 * constructor builds the views in code, and bind() fills them from the row and registers a state
 * listener. Both the first bind and each later state change go through showValue(), so the swatch
 * and the text are always drawn the same way. The picker dialog only calls row.setValue() and
 * never touches the views itself; any redraw after a pick comes through the state listener.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLColorSelectorRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormRow;

/**
 * Shows a color row as its label and a swatch of the chosen color (or the no-selection label).
 * When the row is editable a tap opens a picker listing a fixed palette plus "no selection"; the
 * pick becomes the row's value.
 */
public class VSLColorSelectorRowViewHolder extends VSLAdapter.VSLRowViewHolder<VSLColorSelectorRow> {

    /**
     * The palette holds hex color strings. Entry i appears at dialog position i + 1, because
     * position 0 is taken by the "no selection" entry.
     */
    private static final String[] PALETTE = {
            "#000000", "#FFFFFF", "#9E9E9E", "#F44336", "#E91E63", "#9C27B0", "#3F51B5", "#2196F3",
            "#00BCD4", "#009688", "#4CAF50", "#8BC34A", "#FFEB3B", "#FF9800", "#795548"
    };

    private final TextView nameLabel;
    private final TextView valueLabel;
    private final View swatch;

    public VSLColorSelectorRowViewHolder(View itemView) {
        super(itemView);

        // The row layout has no children of its own: label, swatch and value are added here.
        float density = itemView.getResources().getDisplayMetrics().density;
        // This is 12 dp in pixels, so 24 px at density 2.0. It pads the label and the value area
        // and also sets the swatch's end margin.
        int padding = (int) (12 * density);
        nameLabel = new TextView(itemView.getContext());
        nameLabel.setPadding(padding, padding, padding, 0);

        LinearLayout valueLayout = new LinearLayout(itemView.getContext());
        valueLayout.setOrientation(LinearLayout.HORIZONTAL);
        valueLayout.setGravity(Gravity.CENTER_VERTICAL);
        valueLayout.setPadding(padding, padding / 2, padding, padding);
        swatch = new View(itemView.getContext());
        // The swatch is a fixed 24 dp square (48 px at density 2.0), so the oval drawn in it comes
        // out as a circle.
        int swatchSize = (int) (24 * density);
        LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(swatchSize, swatchSize);
        swatchParams.setMarginEnd(padding);
        valueLayout.addView(swatch, swatchParams);
        valueLabel = new TextView(itemView.getContext());
        valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        valueLayout.addView(valueLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Only a ViewGroup can host the child views. With any other item view the labels are still
        // created and bind() still writes to them, but they are not displayed.
        if (itemView instanceof ViewGroup) {
            ((ViewGroup) itemView).addView(nameLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((ViewGroup) itemView).addView(valueLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void bind(final VSLColorSelectorRow row) {
        nameLabel.setText(row.getLabel());
        if (row.isMandatory()) {
            addMandatoryCharactere(nameLabel);
        }
        showValue(row, row.getValue());

        // The listener is set again on each bind. The check against boundFormRow drops changes
        // from any row other than the one this holder now shows, so a reused holder is not
        // overwritten by its earlier row.
        row.setOnStateChangedListener(new VSLFormRow.OnStateChangedListener<Color>() {
            @Override
            public void onStateChanged(Color newValue, boolean valid, VSLFormRow<Color> formRow) {
                if (boundFormRow != formRow) {
                    return;
                }
                showValue(row, newValue);
            }
        });

        if (row.isEditable()) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickColor(row);
                }
            });
        } else {
            // setOnClickListener(null) leaves the view clickable, so clickability is turned off
            // separately. A reused holder may still carry the listener from an earlier editable
            // row.
            itemView.setOnClickListener(null);
            itemView.setClickable(false);
        }
    }

    private void showValue(VSLColorSelectorRow row, Color color) {
        // A null color hides the swatch completely and shows the row's no-selection label instead.
        if (color == null) {
            swatch.setVisibility(View.GONE);
            valueLabel.setText(row.getNoSelectionLabel());
        } else {
            // A new drawable is built on each call. The color is converted channel by channel into
            // an Android ARGB int, and the 1 px gray outline keeps white and very light colors
            // visible.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(android.graphics.Color.argb(color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue()));
            drawable.setStroke(1, android.graphics.Color.GRAY);
            swatch.setBackground(drawable);
            swatch.setVisibility(View.VISIBLE);
            valueLabel.setText(color.toRGBString());
        }
    }

    private void pickColor(final VSLColorSelectorRow row) {
        // The label falls back to "-" so that the first dialog entry always has text, even when
        // the row has no no-selection label.
        String noSelection = row.getNoSelectionLabel() != null ? row.getNoSelectionLabel() : "-";
        // items is one slot longer than PALETTE. items[0] is the no-selection entry and the 15
        // palette colors fill items[1] to items[15].
        final String[] items = new String[PALETTE.length + 1];
        items[0] = noSelection;
        System.arraycopy(PALETTE, 0, items, 1, PALETTE.length);

        new AlertDialog.Builder(itemView.getContext())
                .setTitle(row.getColorPickerTitle())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the dialog position. Position 0 clears the value to null, and
                        // any other position maps back one slot: which = 4 gives PALETTE[3],
                        // "#F44336".
                        row.setValue(which == 0 ? null : new Color(PALETTE[which - 1]));
                    }
                })
                .show();
    }
}
