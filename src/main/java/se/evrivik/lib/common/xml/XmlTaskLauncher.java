/*
 * Builds and starts a UriLoader task that converts the response bytes to UTF-8 text and hands it
 * to an XmlDataFactory. An XmlResultCallback wraps the receiver to deliver the list or the error.
 * launch rejects a null receiver or factory before creating the task, so misuse fails on the
 * caller's thread.
 */
package se.evrivik.lib.common.xml;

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
 * Factory for asynchronous tasks launching tasks that parse XML
 * data into the suitable object types.
 *
 */
public class XmlTaskLauncher {

  public static <T> AsyncTask<?, ?, ?> launch(final Uri uri,
                                              final LoaderListener<T> receiver,
                                              final XmlDataFactory<T> factory,
                                              final HttpRequestListener httpListener,
                                              final LoadListener loadListener) {
    if (receiver == null) {
      throw new NullPointerException("Null receiver.");
    }
    if (factory == null) {
      throw new NullPointerException("Null data factory.");
    }

    final XmlListTask<T> task = new XmlListTask<T>(uri, receiver, factory, httpListener, loadListener);
    // Started with AsyncTask.execute, where JsonTaskLauncher uses executeParallel.
    return task.execute();
  }

  static class XmlListTask<T> extends UriLoader<List<T>> {
    private final XmlDataFactory<T> dataFactory;

    XmlListTask(Uri uri, LoaderListener<T> receiver, XmlDataFactory<T> dataFactory,
                HttpRequestListener httpListener, LoadListener loadListener) {
      super(uri, new XmlResultCallback(receiver, uri), httpListener, loadListener);
      this.dataFactory = dataFactory;
    }

    /**
     * Returns a new list on each call, so no two empty results share one instance.
     */
    protected List<T> createEmptyList() {
      return new ArrayList<T>();
    }

    @Override
    protected List<T> decode(byte[] responseData) {
      List<T> items = null;
      try {
        if (responseData != null) {
          String xml = new String(responseData, "UTF-8");
          items = dataFactory.parseList(xml);
        }
      }
      catch (UnsupportedEncodingException ex) {
        Logger.error("Error decoding XML data string from: " + getUri(), ex);
      }
      catch (Exception ex) {
        Logger.error("Error parsing XML data from: " + getUri(), ex);
      }
      // Never returns null. A null response, an unsupported encoding or any exception from
      // parseList, including the IOException it declares, is logged where thrown and yields an
      // empty list.
      return items == null ? createEmptyList() : items;
    }
  }
}
