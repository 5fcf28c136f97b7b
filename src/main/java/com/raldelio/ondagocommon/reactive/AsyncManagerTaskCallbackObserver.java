/*
 * Bridges an AsyncManagerTask callback to an Observer, emitting the task result through next and
 * then complete when the later of the two arrives: the task's termination or the observer.
 */
package com.raldelio.ondagocommon.reactive;

import com.raldelio.ondagocommon.async.AsyncManagerTask;

public class AsyncManagerTaskCallbackObserver<T> implements AsyncManagerTask.AsyncManagerTaskCallback
{
    private boolean taskTerminated;
    private Observer<T> observer;
    private Object taskResult;

    public void setObserver(Observer<T> observer)
    {
        this.observer = observer;
        if(this.taskTerminated && this.observer != null)
        {
            // Replays a result that arrived before the observer was set; the unchecked cast
            // assumes the task result is a T.
            this.observer.next((T)this.taskResult);
            this.observer.complete();
        }
    }

    @Override
    public void handleTaskTerminated(AsyncManagerTask task, Object taskResult)
    {
        this.taskTerminated = true;
        this.taskResult = taskResult;

        if(this.observer != null)
        {
            this.observer.next((T)taskResult);
            this.observer.complete();
        }
    }
}
