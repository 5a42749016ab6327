/*
 * Main-thread runnable that reports onFailure when a task's own resource is not complete.
 */
package se.evrivik.lib.common.task;

class BlockedNotifier implements Runnable {
  final Task task;

  BlockedNotifier(final Task task) {
    this.task = task;
  }

  @Override
  public void run() {
    task.listener.onFailure();
  }
}
