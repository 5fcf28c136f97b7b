/*
 * Presents a set of Buttons as one engine button control. Text, size, colour, visibility and
 * enabled state are pushed to every button in the set, and a click or press on any of them
 * notifies one shared set of listeners with this control as the source. The badge, image and
 * background calls do nothing here. The class does not extend BaseNativeControl, so
 * ConstraintGroupControlImpl.addChild records it but attaches none of its views.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.ui.control.ButtonControl;

import java.util.ArrayList;
import java.util.List;

public class ChainButtonControlImpl
	implements ButtonControl
{
	/**
	 * Keeps the buttons in the order they were passed, and the setters below apply their changes
	 * in that order.
	 */
	private List<Button> chainedButtons = new ArrayList<>();
	private List<OnClickListener> clickListeners;
	private String id;
	private List<OnTouchDownListener> touchDownListeners;

	public ChainButtonControlImpl( Button... buttons )
	{
		// Every button gets its own handlers, but all of them dispatch to the same listener lists.
		for( final Button button : buttons )
		{
			button.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					// The listener list is read only when an event arrives, so assigning the lists
					// after this loop is enough.
					for( OnClickListener listener : clickListeners )
					{
						listener.onClick( ChainButtonControlImpl.this );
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
							listener.onTouchDown( ChainButtonControlImpl.this );
						}
					}
					// Returning false leaves the event unconsumed, so the normal click still
					// follows.
					return false;
				}
			} );
			chainedButtons.add( button );
		}

		clickListeners = new ArrayList<>();
		touchDownListeners = new ArrayList<>();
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

	// Button Control
	@Override
	public void setTitle( String title )
	{
		// With no buttons passed to the constructor, this and the other setters change nothing.
		for( Button button : chainedButtons )
		{
			button.setText( title );
		}
	}

	@Override
	public void setTitleSize( int titleSize )
	{
		for( Button button : chainedButtons )
		{
			button.setTextSize( titleSize );
		}
	}

	@Override
	public void setTitleColor( String hexColor )
	{
		for( Button button : chainedButtons )
		{
			button.setTextColor( Color.parseColor( hexColor ) );
		}
	}

	@Override
	public void addClickListener( OnClickListener clickListener )
	{
		if( !clickListeners.contains( clickListener ) )
		{
			clickListeners.add( clickListener );
		}
	}

	@Override
	public void setClickListener( final OnClickListener onClickListener )
	{
		// Empties the list first, so afterwards this listener is the only one registered.
		clickListeners.clear();
		addClickListener( onClickListener );
	}

	@Override
	public void setTouchDownListener( final OnTouchDownListener onTouchDownListener )
	{
		// Replaces every touch-down listener with just this one.
		touchDownListeners.clear();
		touchDownListeners.add( onTouchDownListener );
	}

	@Override
	public void show( boolean animated )
	{
		for( Button button : chainedButtons )
		{
			button.setVisibility( View.VISIBLE );
		}
	}

	@Override
	public void hide( boolean animated )
	{
		for( Button button : chainedButtons )
		{
			button.setVisibility( View.GONE );
		}
	}

	@Override
	public void enable()
	{
		for( Button button : chainedButtons )
		{
			button.setEnabled( true );
		}
	}

	@Override
	public void disable()
	{
		for( Button button : chainedButtons )
		{
			button.setEnabled( false );
		}
	}

	@Override
	public void reset()
	{
		// Only the listeners are dropped. The buttons keep their text and state.
		clickListeners.clear();
		touchDownListeners.clear();
	}

	/**
	 * The badge, image and background-colour calls have empty bodies for a chained set of buttons.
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

	}

	@Override
	public void setBackgroundColor( com.raldelio.ondagocommon.model.Color color )
	{

	}
}
