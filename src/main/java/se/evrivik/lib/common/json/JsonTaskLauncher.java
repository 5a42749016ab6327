/*
 * Builds and starts a UriLoader task whose decode step turns the response bytes into UTF-8 text
 * and passes it to a JsonDataFactory. The loader then reports to a JsonResultCallback that wraps
 * the receiver. launch checks its arguments before any task is created, so a null receiver or
 * factory fails on the caller's thread.
 */
package se.evrivik.lib.common.json;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import se.evrivik.lib.common.net.HttpRequestListener;
import se.evrivik.lib.common.net.LoadListener;
import se.evrivik.lib.common.net.LoaderListener;
import se.evrivik.lib.common.net.UriLoader;
import se.evrivik.lib.common.log.Logger;

/**
 * Factory for asynchronous tasks launching tasks that parse JSON
 * data into the suitable object types.
 *
 */
public class JsonTaskLauncher {

  public static <T> AsyncTask<?, ?, ?> launch(final Uri uri,
                                              final LoaderListener<T> receiver,
                                              final JsonDataFactory<T> factory,
                                              final HttpRequestListener httpListener,
                                              final LoadListener loadListener) {
    if (receiver == null) {
      throw new NullPointerException("Null receiver.");
    }
    if (factory == null) {
      throw new NullPointerException("Null data factory.");
    }

    final JsonListTask<T> task = new JsonListTask<T>(uri, receiver, factory, httpListener, loadListener);
    // Started with UriLoader's executeParallel, where XmlTaskLauncher calls execute.
    return task.executeParallel();
  }

  static class JsonListTask<T> extends UriLoader<List<T>> {
    private final JsonDataFactory<T> dataFactory;

    JsonListTask(Uri uri, LoaderListener<T> receiver, JsonDataFactory<T> dataFactory,
                 HttpRequestListener httpListener, LoadListener loadListener) {
      super(uri, new JsonResultCallback(receiver, uri), httpListener, loadListener);
      this.dataFactory = dataFactory;
    }

    /**
     * Returns a new list on each call, so no two empty results share one instance.
     */
    protected List<T> createEmptyList() {
      return new ArrayList<T>();
    }

    @Override
    protected List<T> decode(byte[] response) {
      List<T> items = null;
      try {
        if (response != null) {
          String json = new String(response, "UTF-8");
          items = dataFactory.parseList(json);
        }
      }
      catch (UnsupportedEncodingException ex) {
        Logger.error("Error decoding JSON data string from: " + getUri(), ex);
      }
      catch (Exception ex) {
        Logger.error("Error parsing JSON data from: " + getUri(), ex);
      }
      // Never returns null. A null response, an encoding error or any exception thrown by
      // parseList yields an empty list. JsonListFactory, for instance, catches its own
      // JSONException and returns the items parsed so far.
      return items == null ? createEmptyList() : items;
    }
  }
}
