/*
 * Handles any click on the download confirmation dialog, whichever button was pressed, by
 * reporting RESULT_OK to the dialog's target fragment. The dialog's own arguments go back in the
 * result intent under a fixed extra key.
 */
package se.evrivik.lib.messenger;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class DialogResultListener implements DialogInterface.OnClickListener
{
  final WebViewFragment.DownloadConfirmDialog host;

  DialogResultListener(WebViewFragment.DownloadConfirmDialog host)
  {
    this.host = host;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    Intent data = new Intent();
    data.putExtra("se.evrivik.lib.mfr.WebViewFragment.ExtraFragmentArguments", host.getArguments());
    host.getTargetFragment().onActivityResult(host.getTargetRequestCode(), Activity.RESULT_OK,
        data);
  }
}
