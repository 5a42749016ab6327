/*
 * Sends a report for each stored AuthData on the AsyncTask worker thread, one after another, with
 * loggedIn set to true. It then calls complete() on the owning AuthStateRestorer from
 * onPostExecute.
 */
package se.evrivik.lib.mfr.auth;

import android.os.AsyncTask;

class LogoutReportTask extends AsyncTask<AuthData, Void, Void>
{
    final AuthStateRestorer owner;

    LogoutReportTask(AuthStateRestorer authStateRestorer)
    {
        owner = authStateRestorer;
    }

    @Override
    protected Void doInBackground(AuthData... params)
    {
        for (AuthData authData : params)
        {
            ReportAuthTask task = new ReportAuthTask(authData, true, -1, null, null);
            // Called directly, so no result is delivered, and the callback is null anyway.
            task.doInBackground();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        owner.complete();
    }
}
