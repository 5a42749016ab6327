package se.evrivik.lib.mfr.debug;

import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.util.regex.Matcher;

import se.evrivik.lib.messenger.R;

class ClearCacheClickListener implements View.OnClickListener {

    final DebugCacheFragment fragment;


    ClearCacheClickListener(DebugCacheFragment fragment) {

        this.fragment = fragment;
    }

    /**
     * Clear the cache and update the list and field.
     */
    @Override
    public void onClick(View v) {

        // Delete the cached ".0" and ".1" files.
        // The web view cache is cleared separately.

        for (File file : fragment.cacheDir.listFiles()) {

            // Only names ending in ".0" or ".1" are deleted, and other files in the cache
            // directory stay in place.
            Matcher matcher = DebugCacheFragment.zeroFilePattern.matcher(file.getName());

            if (matcher.matches()) {

                file.delete();
            } else if (DebugCacheFragment.oneFilePattern.matcher(file.getName()).matches()) {

                file.delete();
            }
        }

        // This runs after the deletes, so the size and count fields show the directory as it now
        // is.
        fragment.refreshCacheInfo();

        // A web view instance is used to clear the web view cache.

        new WebView(v.getContext()).clearCache(true);

        // The toast uses the fragment's activity as its context, not the clicked view.
        Toast.makeText(fragment.getActivity(), R.string.debug_cache_clear_msg, Toast.LENGTH_SHORT).show();
    }
}
