// Stand-in for SingleDateAndTimePicker (com.github.florent37:singledateandtimepicker), which no registry here
// serves: a dialog with one wheel (android.widget.NumberPicker) per displayed field (day list, day of month,
// month, year, hours, minutes, AM/PM), opened on the default date; "OK" passes the picked date to the listener.
package com.github.florent37.singledateandtimepicker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The published dialog draws its own wheel views and has builder options such as a title, a main
 * colour and minimum and maximum dates. This stub has none of those options and builds plain
 * NumberPicker wheels in code.
 */
public class SingleDateAndTimePickerDialog {

    private static final int DAYS_RANGE = 365;
    private static final int YEARS_RANGE = 100;

    private final Builder builder;
    private Dialog dialog;

    private NumberPicker daysPicker;
    private NumberPicker dayOfMonthPicker;
    private NumberPicker monthPicker;
    private NumberPicker yearPicker;
    private NumberPicker hoursPicker;
    private NumberPicker minutesPicker;
    private NumberPicker amPmPicker;
    private int firstYear;

    private SingleDateAndTimePickerDialog(Builder builder) {
        this.builder = builder;
    }

    private void display() {
        Context context = builder.context;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(builder.defaultDate != null ? builder.defaultDate : new Date());

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xFFFFFFFF);

        Button okButton = new Button(context);
        okButton.setText(android.R.string.ok);
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        okParams.gravity = Gravity.END;
        content.addView(okButton, okParams);

        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        wheels.setGravity(Gravity.CENTER);
        content.addView(wheels, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Locale locale = Locale.getDefault();
        if (builder.displayDays) {
            SimpleDateFormat dayFormat = new SimpleDateFormat("EEE d MMM", locale);
            List<String> labels = new ArrayList<>();
            Calendar day = (Calendar) calendar.clone();
            day.add(Calendar.DAY_OF_YEAR, -DAYS_RANGE);
            for (int i = 0; i <= 2 * DAYS_RANGE; i++) {
                labels.add(dayFormat.format(day.getTime()));
                day.add(Calendar.DAY_OF_YEAR, 1);
            }
            daysPicker = addWheel(wheels, 0, 2 * DAYS_RANGE, DAYS_RANGE, labels.toArray(new String[0]));
        }
        if (builder.displayDaysOfMonth) {
            dayOfMonthPicker = addWheel(wheels, 1, 31, calendar.get(Calendar.DAY_OF_MONTH), null);
        }
        if (builder.displayMonth) {
            String[] months = new String[12];
            String[] names = new DateFormatSymbols(locale).getMonths();
            for (int i = 0; i < 12; i++) {
                months[i] = builder.displayMonthNumbers ? String.format(locale, "%02d", i + 1) : names[i];
            }
            monthPicker = addWheel(wheels, 0, 11, calendar.get(Calendar.MONTH), months);
        }
        if (builder.displayYears) {
            firstYear = calendar.get(Calendar.YEAR) - YEARS_RANGE;
            yearPicker = addWheel(wheels, firstYear, calendar.get(Calendar.YEAR) + YEARS_RANGE, calendar.get(Calendar.YEAR), null);
        }
        if (builder.displayHours) {
            if (builder.displayAmPm) {
                int hour = calendar.get(Calendar.HOUR);
                hoursPicker = addWheel(wheels, 1, 12, hour == 0 ? 12 : hour, null);
            } else {
                hoursPicker = addWheel(wheels, 0, 23, calendar.get(Calendar.HOUR_OF_DAY), null);
            }
        }
        if (builder.displayMinutes) {
            int step = Math.max(1, builder.minutesStep);
            String[] minutes = new String[(59 / step) + 1];
            for (int i = 0; i < minutes.length; i++) {
                minutes[i] = String.format(locale, "%02d", i * step);
            }
            minutesPicker = addWheel(wheels, 0, minutes.length - 1, calendar.get(Calendar.MINUTE) / step, minutes);
        }
        if (builder.displayAmPm) {
            String[] amPm = new DateFormatSymbols(locale).getAmPmStrings();
            amPmPicker = addWheel(wheels, 0, 1, calendar.get(Calendar.AM_PM), amPm);
        }

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (builder.bottomSheet) {
                window.setGravity(Gravity.BOTTOM);
            }
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date selected = getSelectedDate(calendar);
                dialog.dismiss();
                if (builder.listener != null) {
                    builder.listener.onDateSelected(selected);
                }
            }
        });
        dialog.show();
    }

    private NumberPicker addWheel(LinearLayout parent, int min, int max, int value, String[] labels) {
        NumberPicker picker = new NumberPicker(parent.getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        if (labels != null) {
            picker.setDisplayedValues(labels);
        }
        picker.setValue(Math.max(min, Math.min(max, value)));
        picker.setWrapSelectorWheel(labels == null || labels.length < 50);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(8, 0, 8, 0);
        parent.addView(picker, params);
        return picker;
    }

    /** The default date with the fields of the shown wheels replaced by their values. */
    private Date getSelectedDate(Calendar base) {
        Calendar result = (Calendar) base.clone();
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        if (daysPicker != null) {
            result.add(Calendar.DAY_OF_YEAR, daysPicker.getValue() - DAYS_RANGE);
        }
        if (yearPicker != null) {
            result.set(Calendar.YEAR, yearPicker.getValue());
        }
        if (monthPicker != null) {
            result.set(Calendar.DAY_OF_MONTH, 1);
            result.set(Calendar.MONTH, monthPicker.getValue());
        }
        if (dayOfMonthPicker != null) {
            int lastDay = result.getActualMaximum(Calendar.DAY_OF_MONTH);
            result.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonthPicker.getValue(), lastDay));
        } else if (monthPicker != null) {
            result.set(Calendar.DAY_OF_MONTH, Math.min(base.get(Calendar.DAY_OF_MONTH), result.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
        if (hoursPicker != null) {
            if (builder.displayAmPm) {
                int hour = hoursPicker.getValue() % 12;
                int amPm = amPmPicker != null ? amPmPicker.getValue() : base.get(Calendar.AM_PM);
                result.set(Calendar.HOUR_OF_DAY, hour + (amPm == Calendar.PM ? 12 : 0));
            } else {
                result.set(Calendar.HOUR_OF_DAY, hoursPicker.getValue());
            }
        }
        if (minutesPicker != null) {
            result.set(Calendar.MINUTE, minutesPicker.getValue() * Math.max(1, builder.minutesStep));
        }
        return result.getTime();
    }

    public interface Listener {
        void onDateSelected(Date date);
    }

    public static class Builder {

        private final Context context;
        private Date defaultDate;
        private int minutesStep = 5;
        private boolean bottomSheet;
        private boolean curved;
        private Listener listener;
        private boolean displayDays = true;
        private boolean displayDaysOfMonth;
        private boolean displayMonth;
        private boolean displayMonthNumbers;
        private boolean displayYears;
        private boolean displayHours = true;
        private boolean displayMinutes = true;
        private boolean displayAmPm;

        public Builder(Context context) {
            this.context = context;
            this.displayAmPm = !DateFormat.is24HourFormat(context);
        }

        public Builder defaultDate(Date defaultDate) {
            this.defaultDate = defaultDate;
            return this;
        }

        public Builder minutesStep(int minutesStep) {
            this.minutesStep = minutesStep;
            return this;
        }

        /** Shows the dialog at the bottom of the screen. */
        public Builder bottomSheet() {
            this.bottomSheet = true;
            return this;
        }

        /** Curved wheels: the NumberPicker wheels here are always drawn the same way. */
        public Builder curved() {
            this.curved = true;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder displayDays(boolean displayDays) {
            this.displayDays = displayDays;
            return this;
        }

        public Builder displayDaysOfMonth(boolean displayDaysOfMonth) {
            this.displayDaysOfMonth = displayDaysOfMonth;
            return this;
        }

        public Builder displayMonth(boolean displayMonth) {
            this.displayMonth = displayMonth;
            return this;
        }

        public Builder displayMonthNumbers(boolean displayMonthNumbers) {
            this.displayMonthNumbers = displayMonthNumbers;
            return this;
        }

        public Builder displayYears(boolean displayYears) {
            this.displayYears = displayYears;
            return this;
        }

        public Builder displayHours(boolean displayHours) {
            this.displayHours = displayHours;
            return this;
        }

        public Builder displayMinutes(boolean displayMinutes) {
            this.displayMinutes = displayMinutes;
            return this;
        }

        public Builder displayAmPm(boolean displayAmPm) {
            this.displayAmPm = displayAmPm;
            return this;
        }

        public void display() {
            new SingleDateAndTimePickerDialog(this).display();
        }
    }
}
