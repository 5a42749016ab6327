/*
 * Sends a lost-password request for the customer id in the fragment arguments when the fragment
 * first resumes, and shows progress and the outcome in an info text and an activity bar. onCreate
 * reads the customer id and the target URI from the plugin and restores saved flags. onCreateView
 * wires up the views, and onResume starts the request once. SendReminderTask posts the JSON body
 * off the main thread and hands the reply back through the navigator's TaskHelper, and the reply
 * arrives in onActivityResult under reminderRequestCode. The reminderRequested, displaysError and
 * activity bar flags are saved, so a recreated fragment does not resend the request or lose what
 * it was showing.
 */
package se.evrivik.lib.cgi.pfu;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

import se.evrivik.lib.common.RequestCodeRegistry;
import se.evrivik.lib.common.net.HttpRequestFactory;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.TaskHelper;
import se.evrivik.lib.mfr.auth.AuthTestHooks;

/**
 * The PFU lost password fragment implements the lost password GUI.
 */
public class PfuLostPasswordFragment
  extends PluginFragment<PfuAuthPlugin>
{
  /* Static constants. */
  private final static String activityBarVisibleKey = "ActivityBarVisible";
  private final static String displaysErrorKey = "DisplaysError";
  private final static String reminderRequestedKey = "ReminderRequested";
  /**
   * Request code registered under a fixed key; it tags the task's result and lets onActivityResult
   * recognise that result.
   */
  private final static int reminderRequestCode =
      RequestCodeRegistry.getRequestCode
        ("se.evrivik.lib.cgi.pfu.PfuLostPasswordFragment.Reminder");

  /* Members. */
  private ProgressBar activityBar;
  /**
   * Visibility restored from saved state; onCreateView applies it once the views exist.
   */
  private boolean activityBarVisible;
  private String customerId;
  private boolean displaysError;
  private TextView infoView;
  private TaskHelper.TaskClientId resultListener;
  /**
   * Set before the first send and saved with the instance state, so the request goes out at most
   * once per fragment, even across recreation.
   */
  private boolean reminderRequested;
  private Uri reminderUri;

  /**
   * Sends a lost password request, or shows an error if the request can't
   * be built.
   */
  private void sendReminderRequest()
  {
    // Both values are set in onCreate; a missing argument or an unusable plugin URI leaves one of
    // them null, and the failure is shown at once without any network call.
    if ((null == reminderUri) || (null == customerId))
    {
      showError (getString(R.string.cgi_pfu_lost_password_failed));
      setActivityBarVisible (false);
    }
    else
    {
      showInfo (getString(R.string.cgi_pfu_lost_password_request));
      setActivityBarVisible (true);
      // The task gets the navigator and resultListener rather than this fragment, so its result is
      // delivered through the navigator.
      new SendReminderTask(getNavigator(), resultListener, reminderRequestCode,
                           reminderUri, customerId)
        .execute();
    }
  }

  /**
   * Updates the text color of the info view based on the current mode.
   */
  private void updateErrorColor()
  {
    if (null != infoView)
    {
      Resources res = infoView.getResources();
      // getColor turns the resource into a color value; the displaysError flag, set by showError
      // and showInfo, picks between the error color and the info color.
      int colorId =
        res.getColor(displaysError ?
                       R.color.cgi_pfu_lost_password_error :
                       R.color.cgi_pfu_lost_password_info);
      infoView.setTextColor(colorId);
    }
  }

  /**
   * Shows an error in the info display.
   *
   * @param errorText The text for the error to display.
   */
  private void showError (String errorText)
  {
    if (null != infoView)
    {
      // The flag changes only when the view exists, so a message sent before onCreateView changes
      // neither the text nor the flag.
      displaysError = true;
      infoView.setText (errorText);
      updateErrorColor();
    }
  }

  /**
   * Shows an informational text in the info display.
   *
   * @param infoText The text for the information to display.
   */
  private void showInfo (String infoText)
  {
    if (null != infoView)
    {
      displaysError = false;
      infoView.setText (infoText);
      updateErrorColor();
    }
  }

  /**
   * Sets the activity bar visibility.
   *
   * @param isVisible Set to true to make the bar visible, false to hide it.
   */
  private void setActivityBarVisible(boolean isVisible)
  {
    if (null != activityBar)
    {
      // INVISIBLE rather than GONE keeps the bar's space in the layout.
      int visibility = isVisible ? View.VISIBLE : View.INVISIBLE;
      activityBar.setVisibility (visibility);
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Detaches in step with the register call in onResume.
    getNavigator().detachFragment (this, resultListener);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View retval =
      inflater.inflate (R.layout.cgi_pfu_lost_password_fragment, container, false);

    infoView = (TextView) retval.findViewById(ViewIds.info);
    activityBar = (ProgressBar) retval.findViewById(ViewIds.activity_bar);
    TextView authLabel = (TextView) retval.findViewById(ViewIds.auth_label);
    if (null != authLabel)
    {
      authLabel.setText(R.string.cgi_pfu_lost_password_header);
    }

    if (null != infoView)
    {
      // Makes the TextView keep its text in its own saved state, so the last message survives
      // recreation; updateErrorColor then reapplies the color from the restored displaysError
      // flag.
      infoView.setFreezesText (true);
      updateErrorColor();
    }

    // Reapplies the restored state, so a request still in flight shows as busy again.
    setActivityBarVisible (activityBarVisible);
    return retval;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Runs after onCreateView, so the info view and the activity bar exist when
    // sendReminderRequest updates them.
    if (!reminderRequested)
    {
      reminderRequested = true;
      sendReminderRequest();
    }
    // Registration is redone on every resume, paired with detachFragment in onPause.
    getNavigator().register(this, resultListener);
  }

  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    super.onCreate (savedInstanceState);

    // The client id comes from the saved state through the navigator and is written back in
    // onSaveInstanceState.
    resultListener = getNavigator().restoreClientId(savedInstanceState);
    PfuAuthPlugin plugin = getPlugin();
    if (null != plugin)
    {
      // Without a customer_id argument, customerId stays null and sendReminderRequest shows the
      // failure text.
      if (getArguments().containsKey("customer_id"))
        customerId = getArguments().getString("customer_id");
      try
      {
        // A failure here is only logged; reminderUri then stays null and the request is reported
        // as failed.
        reminderUri = Uri.parse(plugin.getLostPasswordUri());
      }
      catch (Exception ex)
      {
        Logger.warn("Error creating lost password URI", ex);
      }
    }

    // On a first start the flags keep their false defaults.
    if (null != savedInstanceState)
    {
      activityBarVisible =
        savedInstanceState.getBoolean(activityBarVisibleKey, false);
      displaysError =
        savedInstanceState.getBoolean(displaysErrorKey, false);
      reminderRequested =
        savedInstanceState.getBoolean(reminderRequestedKey, false);
    }
  }

  @Override
  public void onSaveInstanceState (Bundle outState)
  {
    super.onSaveInstanceState (outState);
    getNavigator().saveClientId (outState, resultListener);
    outState.putBoolean (reminderRequestedKey, reminderRequested);
    // Saves the bar's actual visibility, or false if the view was never created, so the busy state
    // reflects a request that is still pending.
    outState.putBoolean
        (activityBarVisibleKey, (null != activityBar) &&
                                 (View.VISIBLE == activityBar.getVisibility()));
    outState.putBoolean (displaysErrorKey, displaysError);
  }

  @Override
  public void popBackStackIfNeeded()
  {
    super.popBackStackIfNeeded();
    // Unregisters resultListener from the navigator after the base class has handled the pop.
    getNavigator().unregister(resultListener);
  }

  @Override
  public void onActivityResult (int requestCode, int resultCode, Intent data)
  {
    // Results with other request codes go to the base class.
    if (requestCode == reminderRequestCode)
    {
      // Any reply, success or failure, ends the busy state.
      setActivityBarVisible (false);
      String resultMessage = null;
      if (Activity.RESULT_OK == resultCode)
      {
        try
        {
          String resultJson =
            data.getStringExtra("SendPasswordReminderTaskExtraResultJson");
          JSONObject jResult = new JSONObject(resultJson);
          // The reply is expected to hold an object under "d" with a boolean "Result" and, on
          // failure, a "Message"; for example {"d":{"Result":false,"Message":"x"}} shows "x" as an
          // error.
          jResult = jResult.getJSONObject("d");
          // A missing Result counts as a failure.
          if (jResult.optBoolean ("Result", false))
          {
            showInfo (getString(R.string.cgi_pfu_lost_password_request_done));
            return;
          }
          else
          {
            // getString throws when Message is missing; resultMessage then stays null and the
            // generic failure text is used.
            resultMessage = jResult.getString("Message");
            Logger.debug("Lost password request failed with message: " +
                       resultMessage);
          }
        }
        catch (Exception ex)
        {
          Logger.debug("Error parsing lost password result JSON", ex);
        }
      }
      // Covers a cancelled task, unparseable JSON and a failure reply without a message.
      if (null == resultMessage)
      {
        resultMessage = getString(R.string.cgi_pfu_lost_password_failed);
      }
      showError (resultMessage);
    }
    else
    {
      super.onActivityResult (requestCode, resultCode, data);
    }
  }

  /**
   * Task used to send a password reminder request to the server.
   */
  private static class SendReminderTask
    extends AsyncTask<Void, Void, String>
  {
    /* Members. */
    private final TaskHelper.TaskClientId callback;
    private final TaskHelper host;
    private final int requestCode;
    private final String requestBody;
    private final Uri resultUri;

    SendReminderTask (TaskHelper host, TaskHelper.TaskClientId callback,
                      int requestCode, Uri resultUri, String customerNumber)
    {
      this.host = host;
      this.callback = callback;
      this.requestCode = requestCode;
      this.resultUri = resultUri;
      // Built once on the constructing thread; it is null if building the JSON fails.
      this.requestBody =
        buildRequestBody (customerNumber);
    }

    /**
     * Builds the request JSON from the customer number input.
     *
     * @param customerNumber The customer number for the request.
     * @return Returns the request data, or null if building failed.
     */
    private String buildRequestBody(String customerNumber)
    {
      try
      {
        JSONObject jObject = new JSONObject();
        jObject.put ("customerNumber", customerNumber);
        return jObject.toString();
      }
      catch (Exception ex)
      {
        Logger.warn("Error building request data", ex);
        return null;
      }
    }

    @Override
    public String doInBackground (Void... ignore)
    {
      try
      {
        HttpRequestFactory.HttpRequest req = (new HttpRequestFactory())
          .createPostJson (resultUri, requestBody);
        req.setBinary (true);
        req.execute();
        int rc = req.getResponseCode();
        // The success check below uses the status from the hook, while the body is still the real
        // reply.
        if (AuthTestHooks.TEST_MODE)
        {
          /* Test hooks may override the response status. */
          rc = AuthTestHooks.getStatus (AuthTestHooks.ServerType.AUTH_PROVIDER,
                                        rc, this);
        }
        byte[] replyData = req.getBody();
        String body = new String (replyData, "UTF-8");
        // Only a success status returns the body; a failure status and an exception both return
        // null.
        if (HttpRequestFactory.isSuccessCode (rc))
        {
          Logger.debug("Lost password POST OK");
          return body;
        }
        else
        {
          Logger.debug("Lost password POST failed " +
                     "with data: " + body);
        }
      }
      catch (Exception ex)
      {
        Logger.warn("Error posting lost password request", ex);
      }
      return null;
    }

    @Override
    public void onPostExecute (String response)
    {
      // A null response becomes RESULT_CANCELED with no intent, and onActivityResult shows it as
      // the generic failure.
      int resultCode = Activity.RESULT_CANCELED;
      Intent resultIntent = null;
      if (null != response)
      {
        resultCode = Activity.RESULT_OK;
        resultIntent = new Intent();
        resultIntent.putExtra
          ("SendPasswordReminderTaskExtraResultJson", response);
      }
      // Runs on the main thread and hands the result to the host, together with the callback id
      // given at construction.
      host.deliverResult
        (callback, requestCode, resultCode, resultIntent);
    }
  }
}
