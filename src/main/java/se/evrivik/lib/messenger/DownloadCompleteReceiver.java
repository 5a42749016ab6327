/*
 * Enqueues a DownloadManager request and, when the system broadcasts that this download finished,
 * delivers a result Intent to the host TaskHelper for the stored listener and request code.
 * startDownload must run first: it registers this receiver and records the id returned by enqueue,
 * which onReceive compares against each broadcast. On a match the receiver unregisters itself and
 * queries the download's local URI and media type. It then builds an Intent with the caller's
 * action, rewriting file URIs to MfrFileProvider content URIs. Any failure leaves the result as
 * RESULT_CANCELED with null data.
 */
package se.evrivik.lib.messenger;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.mfr.auth.AuthTestHooks;

/**
 * Waits for a download to complete and delivers an intent for the
 * downloaded resource to the host.
 */
public class DownloadCompleteReceiver extends
    BroadcastReceiver
{
    private final Context context;
    private final TaskHelper host;
    private final TaskHelper.TaskClientId listener;
    private final DownloadManager downloadManager;
    private final int requestCode;
    private final String action;
    private final DownloadManager.Request request;
    /**
     * Set by startDownload; completion broadcasts carrying any other id are ignored.
     */
    private long downloadId;

    public DownloadCompleteReceiver(TaskHelper host, TaskHelper.TaskClientId listener,
                                    int requestCode, String action,
                                    DownloadManager.Request request)
    {
        this.context = host.getActivity();
        this.downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.host = host;
        this.listener = listener;
        this.requestCode = requestCode;
        this.action = action;
        this.request = request;
    }

    private void register()
    {
        final IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.registerReceiver(this, filter);
    }

    private void unregister()
    {
        context.unregisterReceiver(this);
    }

    public void startDownload()
    {
        // Registering before enqueue means the receiver is already listening by the time the
        // download can finish.
        register();
        downloadId = downloadManager.enqueue(request);
    }

    protected void onDownloadComplete()
    {
        // Stays RESULT_CANCELED with null data unless the query returns a row with both a local
        // URI and a media type.
        int resultCode = Activity.RESULT_CANCELED;
        Intent data = null;

        try
        {
            final DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(downloadId);

            final Cursor c = downloadManager.query(q);

            if (c != null && c.moveToFirst())
            {
                final String file = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                final String mimeType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                c.close();

                if (file != null && mimeType != null)
                {
                    data = new Intent(action);
                    data.setDataAndType(resolveUri(file), mimeType);
                    // Lets the component that receives the Intent read the content URI produced by
                    // resolveUri.
                    data.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    resultCode = Activity.RESULT_OK;
                }
            }
        } catch (Exception oops)
        {
            Logger.error("Error handling downloaded file", oops);
        }

        // Effectively final copy so the anonymous status callback can capture it.
        final Intent result = data;

        // In test mode the code reported back through AuthTestHooks, not resultCode itself, is
        // what gets delivered.
        if (AuthTestHooks.TEST_MODE)
        {
            AuthTestHooks.queryStatus(AuthTestHooks.ServerType.RESOURCE_PROVIDER, resultCode, this,
                new AuthTestHooks.StatusCallback()
                {
                    @Override
                    public void onStatus(int code)
                    {
                        notifyResult(code, result);
                    }
                });
        } else
        {
            notifyResult(resultCode, result);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()))
        {
            return;
        }

        // Falls back to -1 when the broadcast carries no download id.
        final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        if (downloadId != this.downloadId)
        {
            return;
        }

        // Unregistering first stops any further completion broadcasts from reaching this receiver,
        // so the result is delivered once.
        unregister();
        onDownloadComplete();
    }

    private Uri resolveUri(String uri)
    {
        final Uri resourceUri = Uri.parse(uri);
        // File URIs are exposed through the app's file provider.
        if ("file".equalsIgnoreCase(resourceUri.getScheme()))
        {
            return getContentUri(new File(resourceUri.getPath()));
        } else
        {
            return resourceUri;
        }
    }

    private Uri getContentUri(File resourceFile)
    {
        return MfrFileProvider.getUriForFile(context, resourceFile);
    }

    protected void notifyResult(int resultCode, Intent data)
    {
        host.deliverResult(listener, requestCode, resultCode, data);
    }
}
