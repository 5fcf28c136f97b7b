/*
 * Runs Runnables either on the Android main thread or in the background. runOnMainThread posts
 * work to the main looper of a given Context. The runAsync and runAsyncInPool families wrap the
 * work in an AsyncTask whose background step runs it and whose completion step, on the main
 * thread, runs an optional follow-up. The one-argument overloads pass a null follow-up to the
 * two-argument forms.
 */
package com.zaltavik.ondago.engine.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

public class AsyncUtils
{
    public static void runOnMainThread( Runnable runnable, Context context )
    {
        // A null runnable or context drops the work silently rather than throwing.
        if ( runnable != null && context != null )
        {
            Handler mainHandler = new Handler( context.getMainLooper() );
            mainHandler.post( runnable );
        }
    }

    public static void runAsync( Runnable runnable )
    {
        runAsync( runnable, null );
    }

    public static void runAsyncInPool( Runnable runnable )
    {
        runAsyncInPool( runnable, null );
    }

    /**
     * Uses execute(), so the task goes to AsyncTask's default executor; runAsyncInPool uses the
     * thread-pool executor instead, so its tasks can overlap.
     */
    public static void runAsync( final Runnable runnable, final Runnable postExecute )
    {
        new android.os.AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground( Void... params )
            {
                // The runnable must be non-null; a null one throws on the background thread.
                runnable.run();
                return null;
            }

            @Override
            protected void onPostExecute( Void result )
            {
                super.onPostExecute( result );

                // postExecute runs on the main thread, and only after runnable has returned.
                if ( postExecute != null )
                {
                    postExecute.run();
                }
            }
        }.execute();
    }

    public static void runAsyncInPool( final Runnable runnable, final Runnable postExecute )
    {
        new android.os.AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground( Void... params )
            {
                runnable.run();
                return null;
            }

            @Override
            protected void onPostExecute( Void result )
            {
                super.onPostExecute( result );

                if ( postExecute != null )
                {
                    postExecute.run();
                }
            }
        }.executeOnExecutor( android.os.AsyncTask.THREAD_POOL_EXECUTOR );
    }
}
