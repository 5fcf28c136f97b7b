/*
 * Displays a read-only value row: an optional name label with its mandatory marker, and a value
 * styled either as a bold centered title or as normal text. Actionable rows also get link styling
 * and an optional click handler. A state listener registered on the row updates the text when the
 * value changes later. The listener ignores callbacks for a row this recycled holder no longer
 * shows, by comparing it with boundFormRow.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLLabelRow;
import com.zaltavik.ondago.R;

public class VSLLabelViewHolder extends VSLAdapter.VSLRowViewHolder<VSLLabelRow> {

    private TextView nameLabel;
    private TextView valueLabel;
    private Typeface defaultValueTypeface;
    private int defaultValueTextAlignment;

    public VSLLabelViewHolder(View view) {
        super(view);
        this.nameLabel = (TextView) view.findViewById(R.id.name_label);
        this.valueLabel = (TextView) view.findViewById(R.id.value_label);
        // The typeface and alignment are captured once from the inflated layout. That lets
        // non-title rows restore them after a title row changed the same recycled view.
        this.defaultValueTypeface = this.valueLabel.getTypeface();
        this.defaultValueTextAlignment = this.valueLabel.getTextAlignment();
    }

    @Override
    protected void bind(final VSLLabelRow row) {
        this.nameLabel.setText(row.getLabel());

        if(row.isMandatory()) {
            addMandatoryCharactere(this.nameLabel);
        }

        if (row.getLabel() == null) {
            this.nameLabel.setVisibility(View.GONE);
        } else {
            this.nameLabel.setVisibility(View.VISIBLE);
        }

        if (row.isAsTitle()) {
            this.valueLabel.setTypeface(null, Typeface.BOLD);
            this.valueLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            this.valueLabel.setTypeface(this.defaultValueTypeface);
            this.valueLabel.setTextAlignment(this.defaultValueTextAlignment);
        }

        // Phone rows get LinkMovementMethod so the tel: spans added by the state listener can be
        // tapped, and the underline flag is added to the existing flags. Other actionable rows
        // autolink every kind of link and clear all paint flags, which removes any underline left
        // by an earlier bind.
        if (row.isActionable()) {
            if (FormField.DataFormatType.PHONE.equals(row.getDataFormatType())) {
                this.valueLabel.setMovementMethod(LinkMovementMethod.getInstance());
                this.valueLabel.setTextColor(Color.parseColor("#147efb"));
                this.valueLabel.setPaintFlags(this.valueLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else {
                this.valueLabel.setAutoLinkMask(Linkify.ALL);
                this.valueLabel.setTextColor(Color.parseColor("#000000"));
                this.valueLabel.setPaintFlags(0);
            }
            this.valueLabel.setLinkTextColor(Color.parseColor("#147efb"));
            // With links not clickable, autoLink does not install its own movement method, so
            // clicks on the value reach the click listener set below.
            this.valueLabel.setLinksClickable(false);

            final VSLLabelRow.OnClickListener listener = row.getClickListener();
            if (listener != null) {
                this.valueLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.handleOnClick();
                    }
                });
            } else {
                this.valueLabel.setOnClickListener(null);
            }
        } else {
            // Every styling change an actionable row may have made is undone here, so the recycled
            // view shows plain text.
            this.valueLabel.setAutoLinkMask(0);
            this.valueLabel.setOnClickListener(null);
            this.valueLabel.setTextColor(Color.parseColor("#000000"));
            this.valueLabel.setPaintFlags(0);
        }

        String value = row.getStringValue();
        // The placeholder replaces only a null value; an empty string is shown as it is.
        if ((value == null) && (row.getPlaceHolder() != null)) {
            this.valueLabel.setText(row.getPlaceHolder());
        } else {
            this.valueLabel.setText(value);
        }
        // The listener is replaced on each bind. On a value change it refreshes the text and, for
        // actionable phone rows, runs Linkify to turn numbers into tel: links. The initial bind
        // above does not run this Linkify step.
        row.setOnStateChangedListener(new VSLFormRow.OnStateChangedListener<Object>() {
            @Override
            public void onStateChanged(final Object newValue, final boolean valid, final VSLFormRow<Object> formRow) {
                if (boundFormRow != formRow) {
                    return;
                }
                VSLLabelViewHolder.this.valueLabel.setText(((VSLLabelRow)formRow).getStringValue());
                if (row.isActionable() && FormField.DataFormatType.PHONE.equals(row.getDataFormatType())) {
                    Linkify.addLinks(VSLLabelViewHolder.this.valueLabel, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
                }
            }
        });
    }
}
