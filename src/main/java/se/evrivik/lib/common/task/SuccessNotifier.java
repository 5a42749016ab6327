/*
 * Posted by Task.complete to call the listener's onSuccess on the main thread.
 */
package se.evrivik.lib.common.task;

class SuccessNotifier implements Runnable {
  final Task task;

  SuccessNotifier(final Task task) {
    this.task = task;
  }

  @Override
  public void run() {
    task.listener.onSuccess();
  }
}
