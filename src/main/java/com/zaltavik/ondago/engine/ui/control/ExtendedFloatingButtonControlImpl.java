/*
 * Wraps a Material ExtendedFloatingActionButton as an engine button control, using the same
 * listener fan-out as the plain button control. Click and press events reach the owned listener
 * lists, and reset empties those lists. A loaded bitmap becomes the button's icon, and the badge
 * calls do nothing.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.zaltavik.ondago.engine.graphics.GenericBitmapImpl;

import java.util.ArrayList;
import java.util.List;

public class ExtendedFloatingButtonControlImpl
	extends BaseNativeControl
	implements ButtonControl
{
	private final ExtendedFloatingActionButton button;
	/**
	 * Holds each listener at most once, and the click handler notifies them in the order they were
	 * added.
	 */
	private final List<OnClickListener> clickListeners;
	private final List<OnTouchDownListener> touchDownListeners;
	private String id;

	public ExtendedFloatingButtonControlImpl( ExtendedFloatingActionButton buttonView )
	{
		super( buttonView );
		button = buttonView;
		clickListeners = new ArrayList<>();
		touchDownListeners = new ArrayList<>();

		// Each click notifies every registered listener and passes this control as the source.
		button.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				for( OnClickListener listener : clickListeners )
				{
					listener.onClick( ExtendedFloatingButtonControlImpl.this );
				}
			}
		} );

		button.setOnTouchListener( new View.OnTouchListener()
		{
			@Override
			public boolean onTouch( View v, MotionEvent event )
			{
				if( event.getAction() == MotionEvent.ACTION_DOWN )
				{
					for( OnTouchDownListener listener : touchDownListeners )
					{
						listener.onTouchDown( ExtendedFloatingButtonControlImpl.this );
					}
				}
				// Returning false lets the button continue its normal press handling, so the click
				// handler above still runs.
				return false;
			}
		} );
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

	@Override
	public void reset()
	{
		clickListeners.clear();
		touchDownListeners.clear();
	}

	// Button Control
	@Override
	public void show( boolean animated )
	{
		// The animated flag is not read: the visibility change is immediate.
		button.setVisibility( View.VISIBLE );
	}

	@Override
	public void hide( boolean animated )
	{
		// GONE removes the button from layout, so it takes up no space.
		button.setVisibility( View.GONE );
	}

	@Override
	public void setTitle( String title )
	{
		button.setText( title );
	}

	@Override
	public void setTitleColor( String hexColor )
	{
		// Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
		// IllegalArgumentException for text it cannot parse.
		button.setTextColor( Color.parseColor( hexColor ) );
	}

	@Override
	public void setTitleSize( int titleSize )
	{
		// TextView.setTextSize with a single argument treats the number as scaled pixels.
		button.setTextSize( titleSize );
	}

	@Override
	public void addClickListener( OnClickListener clickListener )
	{
		// The duplicate check uses equals, so adding the same listener twice keeps only one entry.
		if( !clickListeners.contains( clickListener ) )
		{
			clickListeners.add( clickListener );
		}
	}

	@Override
	public void setClickListener( final OnClickListener onClickListener )
	{
		// Removes every listener before adding this one, so the call replaces the listeners
		// instead of adding to them.
		clickListeners.clear();
		addClickListener( onClickListener );
	}

	@Override
	public void setTouchDownListener( final OnTouchDownListener onTouchDownListener )
	{
		touchDownListeners.clear();
		// Leaves exactly one touch-down listener.
		touchDownListeners.add( onTouchDownListener );
	}

	@Override
	public void enable()
	{
		button.setEnabled( true );
	}

	@Override
	public void disable()
	{
		button.setEnabled( false );
	}

	/**
	 * Both badge calls have empty bodies for this button type.
	 */
	@Override
	public void showBadge( String text, boolean animated )
	{

	}

	@Override
	public void hideBadge( boolean animated )
	{

	}

	@Override
	public void setImage( final GenericBitmap imageBitmap )
	{
		// The icon is set only after an asynchronous load succeeds. A failed load leaves the
		// current icon.
		imageBitmap.asyncLoad( new GenericBitmap.LoadedCallback()
		{
			@Override
			public void handleSuccess()
			{
				// The cast requires a GenericBitmapImpl. A load that yields no drawable leaves the
				// icon unchanged.
				GenericBitmapImpl bitmap = (GenericBitmapImpl) imageBitmap;
				if( bitmap.getDrawable() != null )
				{
					button.setIcon( bitmap.getDrawable() );
				}
			}

			@Override
			public void handleFailure( OndagoError error )
			{
			}
		} );
	}

	@Override
	public void setBackgroundColor( com.raldelio.ondagocommon.model.Color color )
	{
		// Packs the four channels of the engine colour into an Android colour int.
		button.setBackgroundColor( Color.argb( color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue() ) );
	}
}
