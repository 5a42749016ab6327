/*
 * Posted by Resource.markComplete so the manager re-checks its pending tasks on the main thread.
 */
package se.evrivik.lib.common.task;

class CompleteDispatch implements Runnable {
  final Resource resource;
  final TaskManager manager;

  CompleteDispatch(final Resource resource, final TaskManager manager) {
    this.resource = resource;
    this.manager = manager;
  }

  @Override
  public void run() {
    manager.retryPending(resource);
  }
}
