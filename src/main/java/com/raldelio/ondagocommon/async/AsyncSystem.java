/*
 * Decides where work runs: the main thread, or a pool chosen by priority and pool kind.
 */
package com.raldelio.ondagocommon.async;

public interface AsyncSystem {
  void executeOnMainThread(Runnable runnable);
  void executeOnMainThread(AsyncManagerTask task);
  void execute(AsyncManagerTask task, AsyncManager.Priority priority, AsyncManager.ThreadPool threadPool);
}
