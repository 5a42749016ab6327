/*
 * Receives the finished UriLoader and forwards its outcome to the LoaderListener. On a success
 * response code, the list from loader.get() goes to onLoaded. Otherwise, or when retrieval or the
 * callback throws, an error converted from the response code goes to onError.
 */
package se.evrivik.lib.common.json;

import android.net.Uri;

import java.util.List;
import java.util.concurrent.ExecutionException;

import se.evrivik.lib.common.net.ErrorConverter;
import se.evrivik.lib.common.net.HttpRequestFactory;
import se.evrivik.lib.common.net.LoaderListener;
import se.evrivik.lib.common.net.UriLoader;
import se.evrivik.lib.common.log.Logger;

/**
 * Loader callback that passes the decoded data or the error of the loader
 * to the receiver.
 */
class JsonResultCallback implements UriLoader.LoadCallback {
  final LoaderListener receiver;
  final Uri uri;

  JsonResultCallback(final LoaderListener receiver, final Uri uri) {
    super();
    this.receiver = receiver;
    this.uri = uri;
  }

  @Override
  public void onLoadComplete(final UriLoader loader) {
    try {
      if (HttpRequestFactory.isSuccessCode(loader.getResponseCode())) {
        // The cast is unchecked; the element type follows the factory that decoded the response.
        receiver.onLoaded((List) loader.get());
      }
      else {
        receiver.onError(ErrorConverter.fromResponseCode(loader.getResponseCode()));
      }
    }
    catch (ExecutionException ex) {
      // Logged with the URI so the failing source can be identified.
      Logger.error("Error retrieving data from loader of: " + uri, ex);
      receiver.onError(ErrorConverter.fromResponseCode(loader.getResponseCode()));
    }
    catch (Exception ex) {
      Logger.error("Error in callback from loader of: " + uri, ex);
      receiver.onError(ErrorConverter.fromResponseCode(loader.getResponseCode()));
    }
  }
}
