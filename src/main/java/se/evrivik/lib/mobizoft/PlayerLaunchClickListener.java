/*
 * Opens the tapped list item in another app. It tries the item's URLs in UrlType order and
 * launches the first one that some installed activity can view; if none can, it shows a short
 * error toast.
 */
package se.evrivik.lib.mobizoft;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

class PlayerLaunchClickListener implements AdapterView.OnItemClickListener {

    final MobizoftFragment fragment;

    PlayerLaunchClickListener(final MobizoftFragment f) {
        this.fragment = f;
    }

    private Intent findPlayerIntent(final MediaItem item) {
        final PackageManager pm = fragment.getActivity().getPackageManager();
        // The declaration order of UrlType sets the preference. A missing URL, or one that no app
        // handles, is skipped and the next type is tried.
        for (MediaItem.UrlType uri : MediaItem.UrlType.values()) {
            String uriStr = item.getUrl(uri);
            if (uriStr != null) {
                final Intent startIntent = new Intent(Intent.ACTION_VIEW);
                startIntent.setDataAndType(Uri.parse(uriStr), uri.getMimeType());
                // Checking for a handler first avoids startActivity throwing
                // ActivityNotFoundException for an intent nothing can open.
                if (pm.resolveActivity(startIntent, 0) != null) {
                    return startIntent;
                }
            }
        }
        return null;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final MediaItem item = fragment.adapter.getItem(position);
        Intent playerIntent = findPlayerIntent(item);
        if (playerIntent != null) {
            fragment.startActivity(playerIntent);
        } else {
            // The toast uses the clicked row's context, so it does not depend on the fragment's
            // activity at this point.
            Toast.makeText(view.getContext(), R.string.mobizoft_error_no_player_found, Toast.LENGTH_SHORT).show();
        }
    }
}
