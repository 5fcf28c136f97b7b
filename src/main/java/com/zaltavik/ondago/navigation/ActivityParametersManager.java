/*
 * Holds values handed between Activities in two process-wide maps, one for parameters and one for
 * return values. Each map is keyed first by Activity class and then by a string key. A sender
 * pushes a value under the target class, and the receiver pops it, which reads and removes it, so
 * each push is read at most once. The single instance is created lazily by sharedInstance.
 */
package com.zaltavik.ondago.navigation;

import java.util.HashMap;

/**
 * Manages the parameter passing to Activities, with parameter type handling.
 * Allows to push/pop parameters for Activity by their class.
 */
public class ActivityParametersManager
{
    /**
     * Inner maps are created on the first push for a class and are kept even after all their keys
     * are popped.
     */
    HashMap< Class<?>, HashMap< String, Object > > parametersByActivities;
    HashMap< Class<?>, HashMap< String, Object > > returnValuesByActivities;

    private static ActivityParametersManager instance;

    private ActivityParametersManager()
    {
        parametersByActivities = new HashMap< Class<?>, HashMap<String, Object>>();
        returnValuesByActivities = new HashMap< Class<?>, HashMap<String, Object>>();
    }

    public static ActivityParametersManager sharedInstance()
    {
        if( instance == null )
        {
            // Created on the first call without locking, and kept for the rest of the process.
            instance = new ActivityParametersManager();
        }

        return instance;
    }

    public void pushParameter( Class<?> activityClass, String paramKey, Object paramValue )
    {
        HashMap<String, Object> parameters = parametersByActivities.get( activityClass );
        if ( parameters == null )
        {
            parameters = new HashMap< String, Object >();
            parametersByActivities.put( activityClass, parameters );
        }
        // Pushing an existing key replaces its earlier value.
        parameters.put( paramKey, paramValue );
    }

    @SuppressWarnings( "unchecked" )
    public< TYPE > TYPE popParameter( Class< ? > activityClass, String paramKey )
    {
        Object parameterValue = null;
        if ( parametersByActivities != null )
        {
            HashMap<String, Object> parameters = parametersByActivities.get( activityClass );
            if ( parameters != null )
            {
                // A missing key and a key stored with null both yield null.
                if ( parameters.containsKey( paramKey ) )
                {
                    parameterValue = parameters.get( paramKey );
                }
                parameters.remove( paramKey );
            }
        }

        // The cast is unchecked: a wrong TYPE fails with ClassCastException where the caller
        // assigns the result, not here.
        return (TYPE) parameterValue;
    }

    public void pushReturnValue( Class< ? > activityClass, String returnKey, Object returnValue )
    {
        HashMap<String, Object> parameters = returnValuesByActivities.get( activityClass );
        if ( parameters == null )
        {
            parameters = new HashMap<String, Object>();
            returnValuesByActivities.put( activityClass, parameters );
        }
        parameters.put( returnKey, returnValue );
    }

    @SuppressWarnings( "unchecked" )
    public< TYPE > TYPE popReturnValue( Class< ? > activityClass, String returnKey )
    {
        Object returnValue = null;
        if ( returnValuesByActivities != null )
        {
            HashMap<String, Object> parameters = returnValuesByActivities.get( activityClass );
            if ( parameters != null )
            {
                returnValue = parameters.get( returnKey );
                // Removed after reading, so a second pop for the same key returns null.
                parameters.remove( returnKey );
            }
        }

        return (TYPE) returnValue;
    }
}
