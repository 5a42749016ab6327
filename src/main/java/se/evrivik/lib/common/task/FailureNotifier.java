/*
 * Posted by Task.fail to call the listener's onFailure on the main thread.
 */
package se.evrivik.lib.common.task;

class FailureNotifier implements Runnable {
  final Task task;

  FailureNotifier(final Task task) {
    this.task = task;
  }

  @Override
  public void run() {
    task.listener.onFailure();
  }
}
