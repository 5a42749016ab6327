package se.evrivik.lib.common.task;

import android.os.Handler;
import android.os.Looper;

/**
 * Generic class specifying a task that encapsulates some form of action.
 * A task may have a single {@link Resource} that it marks complete or
 * failed upon its own completion or failure, and an array of resources,
 * returned by {@link #getDependencies()}, that need to be either completed
 * or failed before the task is started.
 */
public class Task {

  private TaskManager manager;
  private Resource dependency;
  private Resource[] dependencies;
  /**
   * Package-private so the notifier runnables can read it when they run.
   */
  TaskListener listener;

  public Task() {
  }

  /**
   * Return the array of resources that need to be available for the task to
   * be run. If null is returned the task has no precondition.
   *
   * @return An array of resources that will need be valid for this task or
   * null.
   */
  protected Resource[] getDependencies() {
    return dependencies;
  }

  /**
   * Notify the listener, on the main thread, whether the dependency resource
   * has been completed or not.
   */
  protected void notifyDependencyState() {
    if (listener != null) {
      if (dependency.isComplete()) {
        postToMain(new ReadyNotifier(this));
      }
      else {
        postToMain(new BlockedNotifier(this));
      }
    }
  }

  /**
   * Method called by derived task processes that signals that the task has
   * been completed properly.
   */
  public void complete() {
    // The resource is marked before the listener is posted. So on the main thread the retry of
    // pending tasks runs before onSuccess.
    final Resource resource = getDependency();
    if (resource != null) {
      // Uses the manager set by TaskManager.schedule; retryPending is called on it from the main
      // thread.
      resource.markComplete(manager);
    }
    if (listener != null) {
      postToMain(new SuccessNotifier(this));
    }
  }

  /**
   * Method called by derived task processes that signals that the task has
   * failed.
   */
  public void fail() {
    // Same order as complete(): the retry is posted before onFailure.
    final Resource resource = getDependency();
    if (resource != null) {
      resource.markFailed(manager);
    }
    if (listener != null) {
      postToMain(new FailureNotifier(this));
    }
  }

  /**
   * @see Object#toString()
   */
  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

  /**
   * Save a reference to the manager running this task.
   *
   * @param manager Task manager reference.
   */
  protected void setManager(TaskManager manager) {
    this.manager = manager;
  }

  /**
   * Set an array of resources that this task will need to be valid for
   * it to function properly.
   *
   * @param dependencies Array of dependencies. May be null.
   */
  protected void setDependencies(Resource[] dependencies) {
    this.dependencies = dependencies;
  }

  /**
   * Return the resource dependency for this task. The resource may be null.
   *
   * @return Resource. May be null.
   */
  protected Resource getDependency() {
    return dependency;
  }

  /**
   * Set the resource dependency for this task. The dependency may be
   * null.
   *
   * @param dependency Dependency. May be null.
   */
  protected void setDependency(Resource dependency) {
    this.dependency = dependency;
  }

  /**
   * Set the callback listener.
   *
   * @param l Task callback listener. The listener may be null.
   */
  public void setListener(final TaskListener l) {
    this.listener = l;
  }

  static void postToMain(final Runnable runnable) {
    // Posts from any thread run on the main thread, in the order they were posted.
    final Handler handler = new Handler(Looper.getMainLooper());
    handler.post(runnable);
  }

  /**
   * This method is called once no dependency of the task blocks it
   * and the task may be started.
   */
  protected void onDependenciesReady() {
  }

  /**
   * Called if a dependency has failed.
   */
  protected void onDependencyFailed() {
  }

  /**
   * Task callback interface.
   */
  public interface TaskListener {
    /**
     * Called once the task completed successfully.
     */
    public void onSuccess();

    /**
     * Called if the task failed for some reason.
     */
    public void onFailure();
  }
}
