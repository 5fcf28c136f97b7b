/*
 * A borderless button that shows the label of the selected value and, when tapped, opens a
 * single-choice dialog over the possible values. Labels and values are held in two parallel lists
 * kept aligned by addPossibleValue, so index i in one belongs to index i in the other. Both a
 * dialog choice and a direct setSelectedValue call update the text and notify the listener.
 */
package com.zaltavik.ondago.engine.ui.control.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zaltavik.ondago.R;

import java.util.ArrayList;
import java.util.List;

public class SingleSelectorView extends AppCompatButton {

    private List<String> stringRepresentations = new ArrayList<String>();
    private List<Object> values = new ArrayList<Object>();
    private Object selectedValue;
    private OnValueSelectedListener listener;
    private String title;

    public SingleSelectorView(Context context) {
        super(context);
        setup();
    }

    public SingleSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setup();
    }

    private void setup()
    {
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setTextColor(Color.BLUE);
        this.setText(getContext().getString(R.string.no_selection));

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openSelector();
            }
        });
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void clearAllPossibleValues()
    {
        stringRepresentations.clear();
        // Leaves selectedValue and the button text as they were.
        values.clear();
    }

    public void addPossibleValue(String stringRepresentation, Object value)
    {
        stringRepresentations.add(stringRepresentation);
        values.add(value);
    }

    public Object getSelectedValue()
    {
        return selectedValue;
    }

    public void setSelectedValue(Object value)
    {
        // The change test compares references, so passing the same object again does nothing,
        // while an equal but different object still relabels and notifies.
        if(selectedValue != value) {
            selectedValue = value;
            if(selectedValue != null)
            {
                int i = 0;
                // Matches with equals and takes the label at the same index: for values [x, y]
                // with labels ["X", "Y"], a value equal to y gives "Y". With no match, the text
                // stays unchanged.
                for (Object possibleValue : values) {
                    if (possibleValue.equals(selectedValue)) {
                        this.setText(stringRepresentations.get(i));
                        break;
                    }
                    i++;
                }
            }
            else
                setText(getContext().getString(R.string.no_selection));

            // The listener also fires for changes made in code, not only for picks in the dialog.
            if (listener != null)
                listener.handleValueSelected(selectedValue);
        }
    }

    public void setOnValueSelectedListener(OnValueSelectedListener listener)
    {
        this.listener = listener;
    }

    private void openSelector()
    {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getContext());
        if(title != null)
            dialogBuilder.setTitle(title);


        // Copies the labels in order, so dialog position i maps back to values.get(i).
        String[] items = new String[stringRepresentations.size()];
        int i = 0;
        for(String possibleStringRepresentation : stringRepresentations)
        {
            items[i] = possibleStringRepresentation;
            i++;
        }

        // -1 opens the dialog with nothing checked; indexOf also gives -1 when the selected value
        // is not among the possible values.
        int checkedItem = -1;
        if(selectedValue != null)
            checkedItem = values.indexOf(selectedValue);

        dialogBuilder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which >= 0)
                    setSelectedValue(values.get(which));
                else
                    setSelectedValue(null);
                // Closes the dialog on the first tap, so one choice ends the selection.
                dialog.dismiss();
            }
        });

        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    public interface OnValueSelectedListener
    {
        void handleValueSelected(Object value);
    }
}
