package se.evrivik.lib.common.task;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Task management class that starts scheduled tasks once none of their
 * resource dependencies is incomplete, keeping them pending until then.
 */
public class TaskManager {

  /**
   * Created on the first getInstance call. Separately constructed managers keep their own pending
   * lists.
   */
  private static TaskManager instance;

  /**
   * Tasks with at least one incomplete dependency. Only schedule adds to it, and only retryPending
   * removes from it.
   */
  private final ArrayList<Task> pending;

  public TaskManager() {
    super();
    pending = new ArrayList<Task>();
  }

  /**
   * Return the single task manager instance.
   *
   * @return Task manager instance.
   */
  public static TaskManager getInstance() {
    if (instance == null) {
      instance = new TaskManager();
    }
    return instance;
  }

  /**
   * Return a blocking resource from a list of dependencies. The function will
   * return the first resource in the list that has not yet been completed or
   * failed. If no resource is incomplete the function will return the first
   * failed resource. If all resources have been completed successfully the
   * function will return null in which case the task can start immediately.
   *
   * @param task Source task.
   * @return Failed resource, blocking resource or null.
   */
  private Resource findBlockingDependency(Task task) {
    // Example: [FAILED, INCOMPLETE, COMPLETE] returns the INCOMPLETE one, so the task keeps
    // waiting. [COMPLETE, FAILED, FAILED] returns the first FAILED. A null or empty array returns
    // null.
    Resource[] dependencies = task.getDependencies();
    Resource blocking = null;
    if (dependencies != null) {
      for (Resource dependecy : dependencies) {
        if (dependecy.isIncomplete()) {
          //first pending item will block task
          blocking = dependecy;
          break;
        }
        if ((blocking == null) && dependecy.isFailed()) {
          //if no pending item show first failed item
          blocking = dependecy;
        }
      }
    }
    return blocking;
  }

  /**
   * Schedule the task to start once its dependencies allow it.
   *
   * @param task Task to schedule.
   * @see Task#notifyDependencyState()
   * @see Task#onDependenciesReady()
   * @see Task#onDependencyFailed()
   */
  public void schedule(Task task) {
    // Set first so complete() and fail() can hand this manager to their resource.
    task.setManager(this);
    final Resource source = task.getDependency();
    // Only a task with no own resource, or with one still incomplete, is checked against its
    // dependencies. One whose resource is already settled only reports that state and does not
    // run.
    if ((source == null) || source.isIncomplete()) {
      Resource blocking = findBlockingDependency(task);
      if (blocking == null) {
        //no blocking dependency, start immediately
        task.onDependenciesReady();
      }
      else {
        if (blocking.isFailed()) {
          //a failed resource exists
          task.onDependencyFailed();
        }
        else {
          //add the task to the pending set
          pending.add(task);
        }
      }
    }
    else {
      //the task's own resource is already complete or failed
      task.notifyDependencyState();
    }
  }

  /**
   * @param source Source resource.
   */
  protected void retryPending(final Resource source) {
    // Re-checks every pending task, not only those depending on source. A task still waiting on an
    // incomplete resource stays in the list.
    Resource blocking;
    final Iterator<Task> i = pending.iterator();
    Task task;
    while (i.hasNext()) {
      task = i.next();
      blocking = findBlockingDependency(task);
      if (blocking == null) {
        //no blocking dependency, ready to start
        i.remove();
        task.onDependenciesReady();
      }
      else {
        if (blocking.isFailed()) {
          //a failed resource exists and the task will never run now
          i.remove();
          task.onDependencyFailed();
        }
      }//otherwise leave the task in the pending list
    }
  }
}
