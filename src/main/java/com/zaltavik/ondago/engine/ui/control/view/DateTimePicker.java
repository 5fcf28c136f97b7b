/*
 * A FrameLayout that shows a chosen instant as a text label with an edit button and a remove
 * button, all inflated from one layout. The value lives in currentTime as epoch milliseconds or
 * null, and setTime is the one place that changes it and redraws the label in the format for the
 * current mode and clock setting. The edit button opens a bottom-sheet picker seeded with the
 * current value or now; the picker and the remove button both call setTime and then notify the
 * listener. Calling setTime or setMode directly never notifies the listener, and setMode does not
 * redraw the label, so set the mode before the time.
 */
package com.zaltavik.ondago.engine.ui.control.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.raldelio.ondagocommon.platform.DateFormatter;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;

import java.util.Date;

public class DateTimePicker extends FrameLayout {

    /**
     * Epoch milliseconds, or null when no value is set; setTime stores null for both null and 0.
     */
    private Long currentTime;
    private OnValueChangedListener listener;
    /**
     * Decides both which wheels the picker shows and how setTime formats the label; DATE_ONLY
     * unless changed.
     */
    private Mode mode = Mode.DATE_ONLY;

    /**
     * Looks the buttons up by id on each call, so it needs the layout inflated by init; disabling
     * the frame alone would not disable its child buttons.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        Button editDateButton = findViewById(R.id.edit_date_button);
        editDateButton.setEnabled(enabled);

        ImageButton removeDateButton = findViewById(R.id.remove_date_button);
        removeDateButton.setEnabled(enabled);
    }

    public enum Mode {
        DATE_AND_TIME,
        DATE_ONLY,
        TIME_ONLY
    }

    public DateTimePicker(Context context) {
        super(context);
        init();
    }

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DateTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor calls this right after super, so the child views exist before any other
     * method runs.
     */
    private void init(){
        // Inflate layout from XML
        inflate(getContext(), R.layout.view_date_input_control, this);
        Button editDateButton = findViewById(R.id.edit_date_button);
        ImageButton removeDateButton = findViewById(R.id.remove_date_button);
        // The language setting must be non-null here; exactly "fr" gives French text and every
        // other value English.
        String language = OndagoApplication.sharedInstance().getEngine().settingsManager().getContentDisplayLanguage();
        if(language.equals("fr"))
            editDateButton.setText("Modifier");
        else
            editDateButton.setText("Edit");
        editDateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleDateAndTimePickerDialog.Builder picker = new SingleDateAndTimePickerDialog.Builder(getContext());

                // With no value set, the picker opens on the present moment instead.
                final long currentDefault = currentTime == null ? new Date().getTime() : currentTime;
                picker.defaultDate(new Date(currentDefault))
                        .minutesStep(1)
                        .bottomSheet()
                        .curved()
                        .listener(new SingleDateAndTimePickerDialog.Listener() {
                            @Override
                            public void onDateSelected(Date date) {
                                // A null date from the picker clears the value; the listener then
                                // receives getTime, which is null for a cleared or zero time.
                                if (date != null)
                                    setTime(date.getTime());
                                else
                                    setTime(null);
                                if(listener != null)
                                    listener.handleValueChanged(getTime());
                            }
                        });

                // A time unit of 0 means 12-hour display
                boolean is24HourPrefered = OndagoApplication.sharedInstance().getEngine().settingsManager().getTimeUnit() != 0;
                // Any unit other than 0 counts as 24-hour, so the AM/PM column is shown only for
                // unit 0; DATE_ONLY below turns it off again whatever the unit.
                if(is24HourPrefered)
                    picker.displayAmPm(false);
                else
                    picker.displayAmPm(true);

                // Day-of-week names and month numbers are hidden in all three modes; the modes
                // differ only in which date and time wheels appear.
                switch(mode)
                {
                    case DATE_ONLY:
                        picker.displayAmPm(false)
                                .displayDays(false)
                                .displayDaysOfMonth(true)
                                .displayHours(false)
                                .displayMinutes(false)
                                .displayMonth(true)
                                .displayMonthNumbers(false)
                                .displayYears(true);
                        break;

                    case TIME_ONLY:
                        picker.displayDays(false)
                                .displayDaysOfMonth(false)
                                .displayHours(true)
                                .displayMinutes(true)
                                .displayMonth(false)
                                .displayMonthNumbers(false)
                                .displayYears(false);
                        break;

                    case DATE_AND_TIME:
                        picker.displayDays(false)
                                .displayDaysOfMonth(true)
                                .displayHours(true)
                                .displayMinutes(true)
                                .displayMonth(true)
                                .displayMonthNumbers(false)
                                .displayYears(true);
                        break;
                }


                picker.display();
            }
        });

        removeDateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the value and shows the not-available text before telling the listener,
                // which then receives null.
                setTime(null);
                if(listener != null)
                    listener.handleValueChanged(getTime());
            }
        });
    }

    public void setTime(Long time)
    {
        TextView text = findViewById(R.id.edit_date_label);

        // Zero is handled like null: setTime(0L) leaves currentTime null and shows the
        // not-available label.
        if (time != null && time != 0) {
            currentTime = time;
            // Only the label depends on the mode; currentTime is stored the same way for all
            // three.
            switch(mode)
            {
                case DATE_ONLY:
                    text.setText(DateFormatter.getInstance().format(new Date(time), "yyyy-MM-dd"));
                    break;
                case TIME_ONLY:
                {
                    // Same unit rule as the picker: unit 0 gives a 12-hour clock with an AM/PM
                    // marker through "hh:mm a", and any other value gives a 24-hour clock.
                    boolean is24HourPrefered = OndagoApplication.sharedInstance().getEngine().settingsManager().getTimeUnit() != 0;
                    if(is24HourPrefered)
                        text.setText(DateFormatter.getInstance().format(new Date(time), "HH:mm"));
                    else
                        text.setText(DateFormatter.getInstance().format(new Date(time), "hh:mm a"));
                    break;
                }
                case DATE_AND_TIME:
                {
                    // Combines the date pattern with the time pattern picked by the same unit
                    // check.
                    boolean is24HourPrefered = OndagoApplication.sharedInstance().getEngine().settingsManager().getTimeUnit() != 0;
                    if(is24HourPrefered)
                        text.setText(DateFormatter.getInstance().format(new Date(time), "yyyy-MM-dd HH:mm"));
                    else
                        text.setText(DateFormatter.getInstance().format(new Date(time), "yyyy-MM-dd hh:mm a"));
                    break;
                }
            }
        }
        else {
            currentTime = null;
            // Same language rule as the edit button: "fr" gives the French text, anything else
            // English.
            String language = OndagoApplication.sharedInstance().getEngine().settingsManager().getContentDisplayLanguage();
            if(language.equals("fr"))
                text.setText("Non disponible");
            else
                text.setText("Not available");
        }
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Only stores the mode; the label keeps its old format until setTime runs again, and the
     * picker uses the new mode the next time it opens.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Long getTime()
    {
        return currentTime;
    }

    /**
     * Replaces any earlier listener; null turns notifications off, since both places that notify
     * check for it.
     */
    public void setValueChangedListener(OnValueChangedListener listener)
    {
        this.listener = listener;
    }

    public interface OnValueChangedListener {
        void handleValueChanged(Long newValue);
    }
}
