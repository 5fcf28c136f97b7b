/*
 * Makes a ConstraintLayout Group act as an engine group control. Child controls are tracked in a
 * list, and when they are BaseNativeControl instances their views are registered with the Group as
 * well, so show and hide act on the Group's visibility. removeAllChildren unregisters those views
 * and then empties the list.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.view.View;

import androidx.constraintlayout.widget.Group;

import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.ui.control.GroupControl;
import com.raldelio.ondagocommon.ui.control.NativeControl;

import java.util.ArrayList;
import java.util.List;

public class ConstraintGroupControlImpl
	extends BaseNativeControl
	implements GroupControl
{
	/**
	 * Lists every child in the order it was added, including any child whose view could not be
	 * attached.
	 */
	final private List<NativeControl> children;
	final private Group control;
	private String id;

	public ConstraintGroupControlImpl( Group view )
	{
		super( view );
		control = view;
		children = new ArrayList<>();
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

	}

	// Group Control
	@Override
	public void show( boolean animated )
	{
		control.setVisibility( View.VISIBLE );
	}

	@Override
	public void hide( boolean animated )
	{
		control.setVisibility( View.GONE );
	}

	@Override
	public void addChild( NativeControl nativeControl )
	{
		// Only BaseNativeControl children expose a view. Other controls are recorded in the list
		// but are not added to the Group.
		if( nativeControl instanceof BaseNativeControl )
		{
			BaseNativeControl baseNativeControl = (BaseNativeControl) nativeControl;
			View view = baseNativeControl.getControlView();
			control.addView( view );
		}
		children.add( nativeControl );
	}

	@Override
	public List<NativeControl> getChildren()
	{
		// Returns the live list, so changes made by the caller change this group's record of
		// children.
		return children;
	}

	@Override
	public void removeAllChildren()
	{
		// Mirrors addChild: views are removed only for BaseNativeControl children, and the list is
		// cleared afterwards.
		for( NativeControl nativeControl : children )
		{
			if( nativeControl instanceof BaseNativeControl )
			{
				BaseNativeControl baseNativeControl = (BaseNativeControl) nativeControl;
				View view = baseNativeControl.getControlView();
				control.removeView( view );
			}
		}
		children.clear();
	}

	@Override
	public void setBackgroundColor( Color color )
	{
		control.setBackgroundColor( android.graphics.Color.argb( color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue() ) );
	}
}
