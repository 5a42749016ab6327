/*
 * Posted by notifyDependencyState when the task's resource is complete; calls onSuccess.
 */
package se.evrivik.lib.common.task;

class ReadyNotifier implements Runnable {
  final Task task;

  ReadyNotifier(final Task task) {
    this.task = task;
  }

  @Override
  public void run() {
    task.listener.onSuccess();
  }
}
