/*
 * Sets the AsyncTask types: no inputs, BankIdProgressStatus progress and an Intent result.
 */
package se.evrivik.lib.cgi.bankid;

import android.content.Intent;
import android.os.AsyncTask;

public abstract class LoginTaskBase extends AsyncTask<Void, BankIdProgressStatus, Intent> {

}
