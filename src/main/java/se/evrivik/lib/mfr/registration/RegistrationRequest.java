/*
 * Holds the form parameters for one registration and an optional Task that is completed or failed
 * when the server answers. The no-argument constructor leaves the task null. addParam replaces the
 * earlier value when a key is added twice.
 */
package se.evrivik.lib.mfr.registration;

import java.util.HashMap;
import java.util.Map;

import se.evrivik.lib.common.task.Task;

public class RegistrationRequest
{
    private final Task  task;
    private final HashMap<String, String> params;

    public RegistrationRequest()
    {
        this(null);
    }

    public Task getTask()
    {
        return task;
    }

    public Map<String, String> getParams()
    {
        return params;
    }

    public RegistrationRequest(Task task)
    {
        this.task = task;
        this.params = new HashMap<>();
    }

    public void addParam(String key, String value)
    {
        this.params.put(key, value);
    }
}
