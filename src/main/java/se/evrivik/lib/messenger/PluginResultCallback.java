/*
 * Turns the callbacks of a plugin list transaction into LoaderListener calls. The list is taken
 * from a cached payload unless serverOnly is set, and otherwise from the server response.
 */
package se.evrivik.lib.messenger;

import java.util.List;

import se.evrivik.lib.common.net.LoaderListener;
import se.evrivik.lib.mfr.transaction.Payload;
import se.evrivik.lib.mfr.transaction.PayloadList;
import se.evrivik.lib.mfr.transaction.Transaction;
import se.evrivik.lib.mfr.transaction.TransactionHandler;
import se.evrivik.lib.mfr.transaction.TransactionResult;

class PluginResultCallback implements TransactionHandler
{
  final MfrApplication app;
  final boolean serverOnly;
  final LoaderListener listCallback;

  PluginResultCallback(MfrApplication app, boolean serverOnly, LoaderListener listCallback)
  {
    this.app = app;
    this.serverOnly = serverOnly;
    this.listCallback = listCallback;
  }

  /**
   * Cached data is used only when serverOnly is false and a payload exists; the list is then
   * delivered and false returned, otherwise true is returned. The payload must be a PayloadList.
   */
  @Override
  public boolean onCachedData(Transaction transaction, Payload data)
  {
    boolean runRemote = true;

    if(!serverOnly && data != null)
    {
      List plugins = (List)((PayloadList)data).getValue();

      listCallback.onLoaded(plugins);
      runRemote = false;
    }

    return runRemote;
  }

  @Override
  public boolean onResponse(Transaction transaction, TransactionResult result)
  {
    // The listener is called even without data: a null result or missing data delivers null, so
    // the listener must accept a null list.
    List plugins = null;

    if(result != null && result.getData() != null)
      plugins = (List)((PayloadList)result.getData()).getValue();

    listCallback.onLoaded(plugins);

    return false;
  }

  @Override
  public boolean onStart(Transaction transaction)
  {
    return true;
  }

  @Override
  public boolean onCancel(Transaction transaction)
  {
    return true;
  }
}
