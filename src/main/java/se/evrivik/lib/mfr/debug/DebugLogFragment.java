/*
 * Captures the device log with logcat when the view is built, shows it in a scrolling text view,
 * and on the send button posts it as a multipart form together with device, application and
 * contact details. sendLog gathers the form fields in a sorted map and lets the DebugPlugin
 * replace the target URL or add and override fields. It then hands the body to SendLogTask, which
 * does the POST off the main thread and reports the result with a toast. The text is kept in
 * logOutput, so the log that is sent is the one captured when the view was created, not a fresh
 * capture.
 */
package se.evrivik.lib.mfr.debug;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.net.BaseRequestFactory;
import se.evrivik.lib.common.net.FilePart;
import se.evrivik.lib.common.net.MultipartBody;
import se.evrivik.lib.common.net.StringPart;
import se.evrivik.lib.common.net.HttpRequestFactory;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.AppSettings;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.DebugPlugin;

public class DebugLogFragment extends PluginFragment<DebugPlugin>
{
    /** The device log output */
    private String logOutput = "";

    /**
     * Callback class used to perform the HTTP POST of the message asynchronously.
     */
    private static class SendLogTask extends AsyncTask<MultipartBody, Void, Boolean>
    {
        /** The context containing the task. */
        private final Context context;
        /** The URL to POST the message to. */
        private final String url;

        /**
         * Creates a new task using the supplied parameters.
         *
         * @param context   The application context.
         * @param url       The URI of the target for the HTTP POST method.
         */
        SendLogTask(final Context context, final String url)
        {
            this.context = context;
            this.url = url;
        }

        /** @inheritDoc */
        @Override
        protected Boolean doInBackground(final MultipartBody... parameters)
        {
            final HttpRequestFactory.HttpRequest req;

            try
            {
                // Only the first body passed to execute is used; the URL string is parsed again on
                // each run.
                req = new HttpRequestFactory().createPostMultipart(Uri.parse(url), null, parameters[0]);
                final String resString = req.execute();
                // The status is read after execute, which has already returned the response body
                // as text.
                final int status = req.getResponseCode();

                // Any status outside 2xx, for example 404 or 500, counts as failure before the
                // body is looked at.
                if (status < 200 || status >= 300)
                {
                    Logger.error("Received error (" + status + ") when posting message.");

                    return false;
                }

                // The reply must be a JSON object; anything else throws JSONException and ends as
                // failure below.
                final JSONObject resValue = new JSONObject(resString);

                // Success depends only on a "success" key being present, whatever its value. An
                // "error" key is only logged, and a reply with neither key falls through to false.
                if (resValue.has("success"))
                {
                    Logger.info("Log POST succeeded");
                    return true;
                }
                else if (resValue.has("error"))
                {
                    Logger.info("Log POST error: " + resValue.get("error"));
                }
            }
            catch (final IOException e)
            {
                Logger.error("Could not send POST request", e);
            }
            catch (final JSONException e)
            {
                Logger.error("Could not parse POST response", e);
            }

            // Reached for an "error" reply, a reply with neither key, or either caught exception.
            return false;
        }

        /** @inheritDoc */
        @Override
        protected void onPostExecute(final Boolean success)
        {
            final int msgId;

            // onPostExecute runs on the main thread, so the toast can be shown here using the
            // context kept at construction.
            msgId = (success ? R.string.debug_log_send_success_msg : R.string.debug_log_send_failure_msg);
            Toast.makeText(context, msgId, Toast.LENGTH_SHORT).show();
        }

        /** @inheritDoc */
        @Override
        protected void onPreExecute()
        {
            ;
        }
    }

    /**
     * The listener called when the send button is selected.
     *
     * @return Returns the click listener for the send button.
     */
    private View.OnClickListener createSendListener()
    {
        return new View.OnClickListener()
        {
            /** @inheritDoc */
            @Override
            public void onClick(final View v)
            {
                sendLog();
            }
        };
    }

    /** Sends a POST request to the configured URL containing the log file. */
    final void sendLog()
    {
        // TreeMap keeps the fields sorted by name, so the parts go out in alphabetical key order.
        // A later put with the same key replaces the earlier value, which is how plugin parameters
        // override the defaults set here.
        final TreeMap<String, String> parameters = new TreeMap<String, String>();
        final MultipartBody entity;

        parameters.put("name", AppSettings.getInstance().contactName.getValue());

        // With manufacturer "Maker", model "M1", brand "brand", codename "REL" and release "10",
        // this gives "Maker M1 brand (REL 10)".
        final String deviceText = String.format(Locale.US, "%s %s %s (%s %s)",
                Build.MANUFACTURER,
                Build.MODEL,
                Build.BRAND,
                Build.VERSION.CODENAME,
                Build.VERSION.RELEASE);
        // The bare app name is used alone if the package lookup below fails.
        String applicationText = getString(R.string.app_name);

        try
        {
            final PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // For example, name "App", versionName "1.2" and versionCode 12 give "App 1.2 (12)".
            applicationText = String.format(Locale.US, "%s %s (%s)",
                    applicationText,
                    pinfo.versionName,
                    pinfo.versionCode);
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            Logger.error("Error getting package info", e);
        }

        // Sent as one field, e.g. "Maker M1 brand (REL 10), App 1.2 (12)".
        parameters.put("version", String.format(Locale.US, "%s, %s", deviceText, applicationText));
        parameters.put("to", "dev@mail.example");
        parameters.put("from", getString(R.string.app_name));
        parameters.put("subject", "Loggfil");


        // This default is used unless the plugin returns a non-null URL.
        String url = "https://log.example/app/message.php";
        final DebugPlugin plugin = getPlugin();

        // With no plugin, the default URL and fields are kept.
        if (plugin != null)
        {
            if (plugin.getSendLogUrl() != null)
            {
                url = plugin.getSendLogUrl();
            }

            final Map<String, String> params = plugin.getSendLogParameters();

            if (params != null)
            {
                // putAll overwrites any default key the plugin also supplies, such as "to" or
                // "subject".
                parameters.putAll(params);
            }
        }

        entity = new MultipartBody();

        try
        {
            // Each field becomes a UTF-8 string part, added in sorted key order.
            final Charset charSet = Charset.forName("UTF-8");
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                entity.addPart(new StringPart(entry.getKey(), entry.getValue(), charSet));
            }
            // The log is encoded as UTF-8 bytes and attached as a text file part. If capture
            // failed, logOutput is still empty and an empty file is sent.
            ByteArrayInputStream in = new ByteArrayInputStream(logOutput.getBytes("UTF-8"));
            entity.addPart(new FilePart("logfile", in, "logcat.txt", "text/plain; charset=utf-8"));
        }
        catch (final UnsupportedEncodingException e)
        {
            Logger.error("Could not create multipart entity", e);
        }

        // The activity serves as the toast context, and the POST itself runs on a background
        // thread.
        new SendLogTask(getActivity(), url).execute(entity);
    }

    /** @inheritDoc */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.debug_log_fragment, container, false);

        view.findViewById(MfrViewIds.send_log_button).setOnClickListener(createSendListener());

        // The log is read synchronously here, before the view is returned.
        loadLog((TextView)view.findViewById(MfrViewIds.log));

        final ScrollView scroller = view.findViewById(MfrViewIds.log_scroller);

        // Posting defers the scroll until after layout, when the scroll view knows its content
        // height, so the newest log lines are in view.
        scroller.post(new ScrollToBottomRunnable(this, scroller));
        return view;
    }

    /**
     * Loads the device log into the supplied text view.
     *
     * @param tv  The text view dislaying the devce lof output.
     */
    private void loadLog(final TextView tv)
    {
        try
        {
            final ByteArrayOutputStream logArray;
            // "-d" dumps the current log buffer and exits instead of following it, and "-v time"
            // prefixes each line with a timestamp.
            final Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});

            logArray = new ByteArrayOutputStream();

            // Copies the process output into memory in 1024-byte chunks.
            shared.lib.util.core.CommonUtils.copyStream(process.getInputStream(), logArray, 1024);
            logOutput = new String(logArray.toByteArray(), "UTF-8");
            tv.setText(logOutput);
        }
        catch (final IOException e)
        {
            // On failure logOutput keeps its previous value, initially empty, and the text view is
            // left unchanged.
            Logger.error("Error accessing device log.", e);
        }
    }
}
