package se.evrivik.lib.common.xml;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import se.evrivik.lib.common.net.DataProvider;
import se.evrivik.lib.common.net.HttpRequestListener;
import se.evrivik.lib.common.net.LoadListener;
import se.evrivik.lib.common.net.LoaderListener;

/**
 * Class that manages the loading and storing of data from a URL that returns
 * a list of XML serialized objects.
 *
 * @param <T> Type of the data provider.
 */
public class XmlLoader<T> extends DataProvider<T> {

  /**
   * Not checked here; XmlTaskLauncher.launch throws NullPointerException if it is null when a load
   * starts.
   */
  private final XmlDataFactory<T> dataFactory;

  /**
   * Construct with the callback listener and the factory method used
   * to convert data to implementation objects.
   *
   * @param context Context object.
   * @param clazz   The type of the implementation class.
   * @param factory Data factory.
   * @param l       Callback listener.
   */
  public XmlLoader(final Context context,
                   final Class<? extends T> clazz,
                   final XmlDataFactory<T> factory,
                   HttpRequestListener l) {
    super(context, clazz, l);
    dataFactory = factory;
  }

  @Override
  protected AsyncTask<?, ?, ?> startTask(final Uri uri,
                                         final LoaderListener<T> receiver,
                                         HttpRequestListener httpListener, LoadListener loadListener) {
    // Every load starts a new task with this loader's factory. The launcher throws at once if the
    // receiver or factory is null.
    return XmlTaskLauncher.launch(uri, receiver, dataFactory, httpListener, loadListener);
  }
}
