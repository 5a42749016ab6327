package se.evrivik.lib.common.net;

import java.util.List;

/**
 * Receiver of a loaded data list or of the error that stopped the loading.
 *
 * @param <T> Type of the loaded data objects.
 */
public interface LoaderListener<T>
{
    void onLoaded(List<T> data);

    void onError(ErrorConverter error);
}
