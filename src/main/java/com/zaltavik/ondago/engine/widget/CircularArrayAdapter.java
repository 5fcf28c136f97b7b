/*
 * Makes a list adapter appear endless by reporting a huge count and mapping each position back
 * onto the list with a modulo.
 */
package com.zaltavik.ondago.engine.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Circular ArrayAdapter implementation.
 *
 * @param <T> Object type of the list.
 */
public class CircularArrayAdapter<T> extends ArrayAdapter<T>
{
    private List<T> objects;

    public CircularArrayAdapter( Context context, int resource, List<T> objects )
    {
        super( context, resource, objects );
        this.objects = objects;
    }

    @Override
    public int getCount()
    {
        if ( null != objects )
        {
            // Lists of zero or one item report their real size, so a single item is not repeated
            // and an empty list shows nothing; a null list falls through to Integer.MAX_VALUE.
            if ( objects.size() <= 1 )
            {
                return objects.size();
            }
        }
        return Integer.MAX_VALUE;
    }

    @Override
    public T getItem( int position )
    {
        if ( null != objects )
        {
            // With 3 items, position 7 maps to 7 % 3 = 1.
            position = position % objects.size();
            return objects.get( position );
        }
        else
        {
            return null;
        }
    }

    @Override
    public int getPosition( T item )
    {
        return super.getPosition( item );
    }
}
