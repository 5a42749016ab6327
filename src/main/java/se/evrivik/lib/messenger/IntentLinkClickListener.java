package se.evrivik.lib.messenger;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import java.net.URISyntaxException;

import se.evrivik.lib.common.log.Logger;

/**
 * Click listener for About link buttons. It parses the link as an intent URI and starts it only
 * when the fragment is still added and an activity resolves the intent; an unparsable link is
 * logged.
 */
class IntentLinkClickListener implements View.OnClickListener {
    final AboutFragment fragment;

    final String link;

    IntentLinkClickListener(AboutFragment fragmentx, String linkx) {
        fragment = fragmentx;
        link = linkx;
    }

    @Override
    public void onClick(View v) {
        try {
            Intent intent = Intent.parseUri(link, 0);
            // isAdded is tested first so getActivity is not used on a detached fragment; when no
            // activity matches, the click does nothing.
            if (fragment.isAdded() && fragment.getActivity()
                    .getPackageManager()
                    .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
                fragment.startActivity(intent);
        } catch (URISyntaxException e) {
            Logger.error("Could not parse intent link URI '" + link + '\'', e);
        }
    }
}
