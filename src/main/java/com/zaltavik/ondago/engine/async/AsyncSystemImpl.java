/*
 * Implements AsyncSystem on Android. execute wraps a task in an AsyncTask that calls preExecute
 * first, then execute on a background thread, waits there until isCompleted reports true, and
 * finally calls postExecute on the main thread. The pool argument and the task's type choose the
 * executor. The two executeOnMainThread variants send work to the main thread, through the current
 * activity when one exists or through a main-looper Handler otherwise.
 */
package com.zaltavik.ondago.engine.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerSyncTask;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.async.AsyncSystem;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncSystemImpl implements AsyncSystem {

    private final ThreadPoolExecutor executor;

    public AsyncSystemImpl() {
        int nProcessors = Runtime.getRuntime().availableProcessors();
        // A fixed pool of twice the processor count, for example 8 threads on 4 cores. Because
        // core and maximum sizes are equal, the 60-second keep-alive never shrinks it, and the
        // unbounded queue makes extra tasks wait instead of being rejected.
        this.executor = new ThreadPoolExecutor(nProcessors * 2, nProcessors * 2, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    @Override
    public void execute(AsyncManagerTask task, AsyncManager.Priority priority, AsyncManager.ThreadPool pool) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // AsyncTask calls onPreExecute on the thread that starts the task, before the
                // background work is queued.
                task.preExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // task.execute may only start work elsewhere, so the thread is held in the poll
                // below. A task that finishes after 35 ms is noticed within about 10 ms. An
                // interrupt is only printed and does not end the wait.
                task.execute();

                // Keep the background thread busy until the task reports completion

                while (!task.isCompleted()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
                super.onPostExecute(o);

                BaseActivity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();

                // runOnUiThread runs the action at once when already on the UI thread, and
                // onPostExecute is delivered on the main thread. So either branch calls
                // postExecute on the main thread.
                if (currentActivity != null) {
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            task.postExecute();
                        }
                    });
                } else {
                    task.postExecute();
                }
            }
        };

        // PARALLEL uses AsyncTask's shared thread pool. Otherwise AsyncManagerSyncTask instances
        // go to this class's own executor, and all other tasks go to AsyncTask.execute and its
        // default executor.
        if (pool == AsyncManager.ThreadPool.PARALLEL) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (task instanceof AsyncManagerSyncTask) {
                asyncTask.executeOnExecutor(executor);
            } else {
                asyncTask.execute();
            }
        }
    }

    @Override
    public void executeOnMainThread(AsyncManagerTask task) {
        BaseActivity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();

        // With no current activity, the task's three steps are posted through a main-looper Handler.
        if (currentActivity != null) {
            // The three steps run back to back inside one main-thread message, with no background
            // phase.
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    task.preExecute();
                    task.execute();
                    task.postExecute();
                }
            });
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    task.preExecute();
                    task.execute();
                    task.postExecute();
                }
            });
        }
    }

    @Override
    public void executeOnMainThread(Runnable runnable) {
        // On the main looper the runnable runs inline before this returns. From any other thread
        // it is posted, so the caller returns before it runs.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Activity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();
            if (currentActivity != null) {
                currentActivity.runOnUiThread(runnable);
            } else {
                new Handler(Looper.getMainLooper()).post(runnable);
            }
        } else {
            runnable.run();
        }
    }
}
