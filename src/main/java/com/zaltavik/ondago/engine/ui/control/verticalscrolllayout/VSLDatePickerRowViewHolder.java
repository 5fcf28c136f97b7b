/*
 * Renders a date form row and lets the user edit it through the platform date and time dialogs.
 * bind() writes the label and the formatted value and registers a state listener that reformats
 * the value on each change. A tap runs pickDate(); for rows that include a time, it passes the
 * same Calendar on to pickTime() before the value is stored. withTime() reads the row's data
 * format type and decides two things: the display pattern and whether the time dialog appears, so
 * the two always match.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLDatePickerRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormRow;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Shows a date row (value in milliseconds since 1970) as a label and the formatted date. When the
 * row is editable a tap opens a date picker, followed by a time picker for DATE_TIME rows; the
 * picked moment becomes the row's value.
 */
public class VSLDatePickerRowViewHolder extends VSLAdapter.VSLRowViewHolder<VSLDatePickerRow> {

    private final TextView nameLabel;
    private final TextView valueLabel;

    public VSLDatePickerRowViewHolder(View itemView) {
        super(itemView);

        // The row layout has no children of its own: label and value are added here.
        int padding = (int) (12 * itemView.getResources().getDisplayMetrics().density);
        nameLabel = new TextView(itemView.getContext());
        nameLabel.setPadding(padding, padding, padding, 0);
        valueLabel = new TextView(itemView.getContext());
        valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        valueLabel.setPadding(padding, 0, padding, padding);
        // Only a ViewGroup item view can host the labels. With any other item view they are
        // created but never displayed.
        if (itemView instanceof ViewGroup) {
            ((ViewGroup) itemView).addView(nameLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((ViewGroup) itemView).addView(valueLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void bind(final VSLDatePickerRow row) {
        nameLabel.setText(row.getLabel());
        if (row.isMandatory()) {
            addMandatoryCharactere(nameLabel);
        }
        valueLabel.setText(format(row, row.getValue()));

        // The listener is replaced on each bind. The comparison with boundFormRow drops updates
        // from a row this holder no longer shows.
        row.setOnStateChangedListener(new VSLFormRow.OnStateChangedListener<Long>() {
            @Override
            public void onStateChanged(Long newValue, boolean valid, VSLFormRow<Long> formRow) {
                if (boundFormRow != formRow) {
                    return;
                }
                valueLabel.setText(format(row, newValue));
            }
        });

        if (row.isEditable()) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickDate(row);
                }
            });
        } else {
            // Clearing the listener does not make the view unclickable, so clickability is turned
            // off separately. This removes any listener left over from an earlier editable row.
            itemView.setOnClickListener(null);
            itemView.setClickable(false);
        }
    }

    /**
     * Both DATE_TIME and DATETIME_STRING count as including a time. Any other format type,
     * including null, is treated as date only.
     */
    private static boolean withTime(VSLDatePickerRow row) {
        return FormField.DataFormatType.DATE_TIME.equals(row.getDataFormatType())
                || FormField.DataFormatType.DATETIME_STRING.equals(row.getDataFormatType());
    }

    private static String format(VSLDatePickerRow row, Long value) {
        // An empty value is shown as an empty string, not as a date.
        if (value == null) {
            return "";
        }
        // The date is formatted in the default locale and time zone. Rows with a time show a
        // MEDIUM date plus a SHORT time; date-only rows show just the MEDIUM date.
        DateFormat dateFormat = withTime(row)
                ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                : DateFormat.getDateInstance(DateFormat.MEDIUM);
        return dateFormat.format(new Date(value));
    }

    private void pickDate(final VSLDatePickerRow row) {
        // The calendar starts at the current moment when the row is empty, or else at the stored
        // instant, so the dialogs open on the current value.
        final Calendar calendar = Calendar.getInstance();
        if (row.getValue() != null) {
            calendar.setTimeInMillis(row.getValue());
        }
        new DatePickerDialog(itemView.getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The month from the dialog is zero-based, like Calendar.MONTH, so it is set
                // directly with no adjustment.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // At this point the calendar still holds the earlier hour and minute, and
                // pickTime() uses them as the dialog's starting time.
                if (withTime(row)) {
                    pickTime(row, calendar);
                } else {
                    // Date-only values are set to local midnight. For example, a stored 15:42
                    // becomes 00:00:00.000 of the chosen day, so the same day always gives the
                    // same value.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    row.setValue(calendar.getTimeInMillis());
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime(final VSLDatePickerRow row, final Calendar calendar) {
        // The dialog follows the device's 24-hour setting. If the user dismisses it without
        // confirming, nothing is stored, so the date just picked is discarded as well.
        new TimePickerDialog(itemView.getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // Seconds and milliseconds are zeroed because the dialog picks only the hour and
                // minute, so the stored value always falls on a whole minute.
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                row.setValue(calendar.getTimeInMillis());
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(itemView.getContext())).show();
    }
}
