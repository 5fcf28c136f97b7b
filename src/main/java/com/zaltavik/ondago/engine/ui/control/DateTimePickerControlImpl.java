/*
 * Forwards the engine date-time picker calls to a DateTimePicker view. The engine's value-changed
 * listener is wrapped in the picker's own listener type, and reset clears both the time and that
 * wrapper.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.view.View;

import com.raldelio.ondagocommon.ui.control.DateTimePickerControl;
import com.zaltavik.ondago.engine.ui.control.view.DateTimePicker;

public class DateTimePickerControlImpl
	extends BaseNativeControl
	implements DateTimePickerControl
{
	private DateTimePicker picker;
	private String id;

	public DateTimePickerControlImpl( DateTimePicker view )
	{
		super( view );
		picker = view;
	}

	@Override
	public long getTime()
	{
		return picker.getTime();
	}

	@Override
	public void setTime( long time )
	{
		picker.setTime( time );
	}

	@Override
	public void setPlaceHolder( String placeHolder )
	{
	}

	@Override
	public void reset()
	{
		// Clears the shown time first and then detaches the listener.
		picker.setTime( null );
		picker.setValueChangedListener( null );
	}

	@Override
	public void show( boolean animated )
	{
		picker.setVisibility( View.VISIBLE );
	}

	@Override
	public void hide( boolean animated )
	{
		picker.setVisibility( View.GONE );
	}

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

	@Override
	public void setValueChangedListener( final OnValueChangedListener onValueChangedListener )
	{
		if( onValueChangedListener != null )
		{
			// Adapts the engine listener to the view's interface and passes the Long value through
			// unchanged. A null argument detaches any existing listener.
			picker.setValueChangedListener( new DateTimePicker.OnValueChangedListener()
			{
				@Override
				public void handleValueChanged( Long value )
				{
					onValueChangedListener.handleValueChanged( value );
				}
			} );
		}
		else
		{
			picker.setValueChangedListener( null );
		}
	}
}
