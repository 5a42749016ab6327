/*
 * Posted by Resource.markFailed; retryPending then starts or fails pending tasks on the main
 * thread.
 */
package se.evrivik.lib.common.task;

class FailDispatch implements Runnable {
  final Resource resource;
  final TaskManager manager;

  FailDispatch(final Resource resource, final TaskManager manager) {
    this.resource = resource;
    this.manager = manager;
  }

  @Override
  public void run() {
    manager.retryPending(resource);
  }
}
