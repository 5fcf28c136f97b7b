/*
 * Connects an Android Spinner to an engine combo box that holds arbitrary values, each with a
 * display name. Two lists kept in step map the spinner's item positions back to those values. A
 * spinner selection passes through notifyListeners to the single listener, and the selected value
 * is looked up by position.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.raldelio.ondagocommon.ui.control.ComboBoxControl;

import java.util.ArrayList;
import java.util.List;

public class ComboBoxControlImpl
	extends BaseNativeControl
	implements ComboBoxControl
{
	private Spinner spinner;
	private SpinnerAdapter adapter;

	/**
	 * The value at index i belongs to the adapter row at position i. Only addValue adds to this
	 * list, and it always adds to both lists and the adapter together.
	 */
	private List<Object> values;
	private List<String> displayNames;
	private OnValueSelectedListener listener;
	private String id;

	public ComboBoxControlImpl( Spinner spinnerView )
	{
		super( spinnerView );
		spinner = spinnerView;

		spinnerView.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected( AdapterView<?> adapter, View v, int position, long id )
			{
				// The spinner's position is used directly as an index into values.
				notifyListeners( position );
			}

			@Override
			public void onNothingSelected( AdapterView<?> adapter )
			{
			}
		} );

		values = new ArrayList<>();
		displayNames = new ArrayList<>();
		// A raw ArrayAdapter, so rows are added as plain strings through the cast in addValue.
		adapter = new ArrayAdapter( spinnerView.getContext(), android.R.layout.simple_spinner_dropdown_item );
		spinnerView.setAdapter( adapter );
	}

	// Common Control
	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public void setId( String identifier )
	{
		id = identifier;
	}

	// ComboBox Control
	@Override
	public void addValue( Object value, String displayName )
	{
		// Appending to all three structures in a single step keeps adapter positions aligned with
		// indices in values.
		values.add( value );
		displayNames.add( displayName );
		( (ArrayAdapter) adapter ).add( displayName );
	}

	@Override
	public void setOnValueSelectedListener( OnValueSelectedListener onValueSelectedListener )
	{
		listener = onValueSelectedListener;
	}

	@Override
	public Object getSelectedValue()
	{
		// Reads the spinner's current position and returns the value stored at that index.
		return values.get( spinner.getSelectedItemPosition() );
	}

	@Override
	public void setPlaceHolder( String placeHolder )
	{
	}

	@Override
	public void setSelectedValue( Object value )
	{
		// indexOf matches by equals and picks the first match, so with duplicate values the
		// earliest one is selected.
		spinner.setSelection( values.indexOf( value ) );
	}

	@Override
	public void show( boolean animated )
	{
		spinner.setVisibility( View.VISIBLE );
	}

	@Override
	public void hide( boolean animated )
	{
		spinner.setVisibility( View.GONE );
	}

	@Override
	public void reset()
	{
		// Only detaches the listener. The added values and the current selection remain.
		listener = null;
	}

	private void notifyListeners( int position )
	{
		final Object selectedItem = values.get( position );
		if( listener != null )
		{
			listener.onValueSelected( selectedItem );
		}
	}
}
