package se.evrivik.lib.common.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Loader listener that only needs to handle the loaded data; an error is
 * passed on as an empty list.
 *
 * @param <T> Type of the loaded data objects.
 */
public abstract class ResultCallback<T> implements LoaderListener<T>
{
    public ResultCallback()
    {
    }

    @Override
    public void onLoaded(List<T> data)
    {
    }

    @Override
    public void onError(ErrorConverter error)
    {
        onLoaded(new ArrayList<T>());
    }
}
