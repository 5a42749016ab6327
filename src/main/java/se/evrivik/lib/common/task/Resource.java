package se.evrivik.lib.common.task;

/**
 * Class encapsulating a resource shared among tasks. Tasks depending on the
 * resource wait until it has been completed or failed.
 */
public class Resource {

  /**
   * Starts INCOMPLETE, and reset() returns it there.
   */
  private ResourceState state;

  public Resource() {
    reset();
  }

  /**
   * Mark the resource as completed and attempt to retry waiting tasks.
   *
   * @param manager Task manager holding the waiting tasks.
   */
  public void markComplete(final TaskManager manager) {
    // The state changes at once on the calling thread, but waiting tasks are retried later on the
    // main thread. So isComplete() can be true before those tasks have started.
    state = ResourceState.COMPLETE;
    Task.postToMain(new CompleteDispatch(this, manager));
  }

  /**
   * Mark the resource as failed and attempt to retry waiting tasks.
   *
   * @param manager Task manager holding the waiting tasks.
   */
  public void markFailed(final TaskManager manager) {
    // As with markComplete, the state is visible before pending tasks learn of the failure.
    state = ResourceState.FAILED;
    Task.postToMain(new FailDispatch(this, manager));
  }

  public boolean isIncomplete() {
    return state == ResourceState.INCOMPLETE;
  }

  /**
   * Later scheduled tasks wait on this resource again. Tasks already started or dropped are not
   * affected.
   */
  public void reset() {
    state = ResourceState.INCOMPLETE;
  }

  /**
   * @see Object#toString()
   */
  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

  public boolean isComplete() {
    return state == ResourceState.COMPLETE;
  }

  public boolean isFailed() {
    return state == ResourceState.FAILED;
  }

  /**
   * State of the resource.
   */
  private enum ResourceState {
    /**
     * Resource incomplete. Dependent task needs to wait until the resource
     * has been complete or failed.
     */
    INCOMPLETE,
    /**
     * Resource has been complete.
     */
    COMPLETE,
    /**
     * Resource has failed.
     */
    FAILED
  }
}
