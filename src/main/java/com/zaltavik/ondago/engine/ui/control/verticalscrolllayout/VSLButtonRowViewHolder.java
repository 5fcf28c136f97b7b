/*
 * Shows one button row: its label and label colour, an optional image on one side of the text, and
 * clicks forwarded to the row's click listener. It also registers label and image change listeners
 * on the row that redraw the button only while this holder is still bound to that row.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLButtonRow;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.graphics.GenericBitmapImpl;
import com.zaltavik.ondago.utils.GraphicsUtils;

public class VSLButtonRowViewHolder extends VSLAdapter.VSLRowViewHolder<VSLButtonRow> {

    private Button button;

    /**
     * The row currently shown. Change listeners left on earlier rows compare against it and do
     * nothing once the holder is rebound.
     */
    private VSLButtonRow boundRow;

    VSLButtonRowViewHolder(View itemView) {
        super(itemView);

        button = itemView.findViewById(R.id.button);
    }

    @Override
    protected void bind(final VSLButtonRow row) {

        boundRow = row;
        setupButtonLabel(row);
        setupButtonImage(row);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set on the row after binding still
                // takes effect.
                VSLButtonRow.OnClickListener listener = row.getClickListener();
                if (listener != null) {
                    listener.handleClick();
                }
            }
        });

        row.setOnLabelChangedListener(new VSLButtonRow.OnLabelChangeListener() {
            @Override
            public void onLabelChanged() {
                if (boundRow == row) {
                    setupButtonLabel(row);
                }
            }
        });

        row.setOnImageChangedListener(new VSLButtonRow.OnImageChangeListener() {
            @Override
            public void onImageChanged() {
                if (boundRow == row) {
                    setupButtonImage(row);
                }
            }
        });
    }

    private void setupButtonLabel(VSLButtonRow row) {
        button.setText(row.getLabel());

        // A row without a label colour falls back to a fixed default colour.
        Color labelColor =  (row.getLabelColor() != null) ? row.getLabelColor() : new Color("#147efb", false);
        button.setTextColor(GraphicsUtils.toIntColor(labelColor));
    }

    private void setupButtonImage(VSLButtonRow row) {
        if (row.getImage() != null) {
            // Height is the button text size plus 10, so a 42 px text size gives a 52 px image;
            // width is passed as -1.
            Drawable drawable = ((GenericBitmapImpl)row.getImage()).getDrawable(
                new Size(-1, button.getTextSize() + 10));

            // Only TOP, RIGHT and BOTTOM have cases; any other place puts the image in the left
            // slot.
            switch (row.getImagePlace()) {
                case TOP:
                    button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                    break;

                case RIGHT:
                    button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    break;

                case BOTTOM:
                    button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
                    break;

                default:
                    button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    break;
            }

            button.setCompoundDrawablePadding(25);
        } else {
            // Clearing the drawables and padding stops a reused holder from keeping an earlier
            // row's image.
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            button.setCompoundDrawablePadding(0);
        }
    }
}
