/*
 * Wraps a single Android Button as an engine button control and adds a badge feature to it. Click
 * and press events from the view are fanned out to listener lists that the control owns. Those
 * lists are replaced by the set methods and emptied by reset. showBadge creates one ImageView next
 * to the button on its first call and reuses it after that. The ImageView scales in, then bounces
 * after a short delay, and hideBadge only scales it back to zero.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.animation.Animator;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;

import cn.nekocode.badge.BadgeDrawable;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.zaltavik.ondago.engine.graphics.GenericBitmapImpl;
import com.zaltavik.ondago.engine.utils.AsyncUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ButtonControlImpl
	extends BaseNativeControl
	implements ButtonControl
{
	private final Button button;
	private String id;
	/**
	 * Holds each listener at most once, because addClickListener skips any listener already
	 * present by equals. Listeners must not add or remove listeners while a click is being
	 * dispatched, because the loop below iterates this ArrayList directly.
	 */
	private final List<OnClickListener> clickListeners = new ArrayList<>();
	private final List<OnTouchDownListener> touchDownListeners = new ArrayList<>();
	/**
	 * Starts as null and is created by the first showBadge call. It then stays in the button's
	 * parent and is reused by later calls.
	 */
	private ImageView badgeContainer;

	public ButtonControlImpl( Button buttonView )
	{
		super( buttonView );
		button = buttonView;

		// Each click notifies every registered listener in the order they were added, and passes
		// this control rather than the View.
		button.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				for( OnClickListener listener : clickListeners )
				{
					listener.onClick( ButtonControlImpl.this );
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
						listener.onTouchDown( ButtonControlImpl.this );
					}
				}
				// Returning false leaves the event unconsumed, so the Button still runs its own
				// press handling and the click handler above can still fire.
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

	// Button Control
	@Override
	public void setTitle( String title )
	{
		button.setText( title );
	}

	@Override
	public void setTitleSize( int titleSize )
	{
		button.setTextSize( titleSize );
	}

	@Override
	public void setTitleColor( String hexColor )
	{
		button.setTextColor( Color.parseColor( hexColor ) );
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
		// A null argument is ignored and the current listeners are kept. A non-null argument
		// replaces all of them with just this one.
		if( onClickListener != null )
		{
			clickListeners.clear();
			addClickListener( onClickListener );
		}
	}

	@Override
	public void setTouchDownListener( final OnTouchDownListener onTouchDownListener )
	{
		if( onTouchDownListener != null )
		{
			touchDownListeners.clear();
			touchDownListeners.add( onTouchDownListener );
		}
	}

	@Override
	public void show( boolean animated )
	{
		// The animated flag is not read here: visibility changes at once.
		button.setVisibility( View.VISIBLE );
	}

	@Override
	public void hide( boolean animated )
	{
		// GONE also frees the button's space in the layout, so neighbouring views can move into
		// it.
		button.setVisibility( View.GONE );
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

	@Override
	public void reset()
	{
		// Only the listener lists are cleared. Title, visibility, enabled state and any badge stay
		// as they are.
		clickListeners.clear();
		touchDownListeners.clear();
	}

	@Override
	public void showBadge( final String text, boolean animated )
	{
		// A new drawable is built on every call, so showing the badge again with different text
		// replaces the old image.
		final BadgeDrawable badge = new BadgeDrawable.Builder()
			.type( 2 )
			.text1( text )
			.padding( 16, 5, 16, 5, 0 )
			.cornerRadius( 30 )
			.build();

		ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
		// Starts from a copy of the button's own layout params. Extra placement is only added when
		// the parent is a RelativeLayout.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( button.getLayoutParams() );
		if( layoutParams instanceof RelativeLayout.LayoutParams )
		{
			// Copies every rule slot from the button's params into the badge's params, so the
			// badge is anchored the same way the button is. Slots that hold 0 stay unset.
			for( int i = 0; i < ( (RelativeLayout.LayoutParams) layoutParams ).getRules().length; i++ )
			{
				lp.addRule( i, ( (RelativeLayout.LayoutParams) layoutParams ).getRules()[i] );
			}
			// Converts dp values to pixels. For example, at density 2.0 the badge is 60 by 60 px,
			// with a 50 px bottom margin and no right margin.
			float scale = button.getContext().getResources().getDisplayMetrics().density;
			lp.rightMargin = Math.round( 0 * scale );
			lp.bottomMargin = Math.round( 25 * scale );
			lp.width = Math.round( 30 * scale );
			lp.height = Math.round( 30 * scale );
		}

		// The cast assumes that the button's parent is a ViewGroup. The container is added to that
		// parent only once.
		if( badgeContainer == null )
		{
			badgeContainer = new ImageView( button.getContext() );
			( (ViewGroup) button.getParent() ).addView( badgeContainer );
		}

		badgeContainer.setImageDrawable( badge );
		badgeContainer.setLayoutParams( lp );
		// Resetting the scale to 0 makes every call replay the scale-in, even when the badge is
		// already visible.
		badgeContainer.setScaleX( 0 );
		badgeContainer.setScaleY( 0 );
		badgeContainer.animate()
			.scaleX( 1 )
			.scaleY( 1 )
			.setInterpolator( new AccelerateInterpolator() )
			.setDuration( 300 )
			.setListener( new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart( Animator animation )
				{

				}

				@Override
				public void onAnimationEnd( Animator animation )
				{
					// Bounce the badge shortly after it has scaled in
					final Timer timer = new Timer();
					// The bounce starts 500 ms after the scale-in ends.
					timer
						.schedule( new TimerTask()
						{
							@Override
							public void run()
							{
								// Cancelling the Timer inside its only task ends the Timer's
								// background thread once this run finishes.
								timer.cancel();
								// The TimerTask runs on the Timer's thread, so the spring is
								// posted to the main thread before it touches the view.
								AsyncUtils.runOnMainThread( new Runnable()
								{
									@Override
									public void run()
									{
										SpringAnimation bounceAnim = new SpringAnimation( badgeContainer, DynamicAnimation.TRANSLATION_Y, 0 );
										// Gives the badge an upward start speed of 2000 dp per
										// second, converted to pixels, while the spring pulls
										// translationY back to 0.
										bounceAnim.setStartVelocity(
											TypedValue.applyDimension(
												TypedValue.COMPLEX_UNIT_DIP,
												-2000f,
												badgeContainer.getContext().getResources().getDisplayMetrics()
											) );
										// With a damping ratio below 1 the spring overshoots and
										// settles in a few visible bounces, and the low stiffness
										// slows them down.
										bounceAnim.getSpring().setDampingRatio( 0.5f );
										bounceAnim.getSpring().setStiffness( 200f );
										bounceAnim.start();
									}
								}, badgeContainer.getContext() );
							}
						}, 500 );
				}

				@Override
				public void onAnimationCancel( Animator animation )
				{
				}

				@Override
				public void onAnimationRepeat( Animator animation )
				{

				}
			} );
	}

	@Override
	public void hideBadge( boolean animated )
	{
		// Does nothing if showBadge has never run.
		if( badgeContainer != null )
		{
			if( animated )
			{
				// Only the scale shrinks and the view stays attached. Passing a null listener
				// removes the bounce listener set by showBadge, so that listener does not fire
				// when this animation ends.
				badgeContainer.animate()
					.scaleX( 0 )
					.scaleY( 0 )
					.setInterpolator( new AccelerateInterpolator() )
					.setDuration( 300 )
					.setListener( null );
			}
			else
			{
				badgeContainer.setScaleX( 0 );
				badgeContainer.setScaleY( 0 );
			}
		}
	}

	@Override
	public void setImage( final GenericBitmap imageBitmap )
	{
		imageBitmap.asyncLoad( new GenericBitmap.LoadedCallback()
		{
			@Override
			public void handleSuccess()
			{
				// The cast requires the bitmap to be a GenericBitmapImpl. On a failed load nothing
				// changes, and the previous image stays in place.
				GenericBitmapImpl bitmap = (GenericBitmapImpl) imageBitmap;
				if( bitmap.getDrawable() != null )
				{
					// Places the drawable in the left compound slot and clears the other three
					// slots.
					button.setCompoundDrawables( bitmap.getDrawable(), null, null, null );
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
		// Color.argb packs the four channel values into one int.
		button.setBackgroundColor( Color.argb( color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue() ) );
	}
}
