package se.evrivik.lib.mfr.debug;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import se.evrivik.lib.common.net.HttpCache;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.DebugPlugin;

/**
 * Show and clear the HTTP cache files and the web view cache.
 */
public class DebugCacheFragment extends PluginFragment<DebugPlugin> {

    private ListView filesList;

    File cacheDir;

    private CacheFileAdapter cacheAdapter;
    /**
     * The name is tested with matches(), so the whole name must end in ".0" or ".1": "abc.0"
     * matches, "abc.01" does not.
     */
    static final Pattern zeroFilePattern = Pattern.compile(".*\\.0");
    static final Pattern oneFilePattern = Pattern.compile(".*\\.1");


    // Creation of objects required for the fragment to be displayed.
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Create the cached files list adapter
     */
    private CacheFileAdapter createAdapter() {

        return new CacheFileAdapter(getActivity(), R.layout.debug_cache_list_item);
    }


    /**
     * Refresh the list of cached web responses.
     */
    private void refreshCacheFiles() {

        List<File> files = listCacheFiles();

        cacheAdapter.clear();

        // Only show the ".0" files.

        for (File file : files) {

            // Showing only the ".0" files gives one row per cached entry when each entry is a ".0"
            // and ".1" pair.
            if (zeroFilePattern.matcher(file.getName()).matches()) {

                cacheAdapter.add(file);
            }
        }

        cacheAdapter.notifyDataSetChanged();
    }


    /**
     * Return the list of files in the cache directory.
     */
    private List<File> listCacheFiles() {

        // cacheDir is null when HttpCache.getDirectory returned null in onCreate, and then the
        // list is empty.
        if (cacheDir == null) {

            return Collections.emptyList();
        }

        return Arrays.asList(cacheDir.listFiles());
    }


    /**
     * Create the listener that will be notified when the 'Clear' button is clicked.
     */
    private View.OnClickListener createClearCacheListener() {

        return new ClearCacheClickListener(this);
    }


    /**
     * Refresh cache dir and size headers in the field container.
     */
    final void refreshCacheInfo() {

        // This returns early once the fragment is detached, since the code below needs
        // getActivity().
        if (isDetached()) {

            return;
        }

        final View content = getActivity().findViewById(MfrViewIds.cache_fields_container);

        setFieldText(cacheDir.getPath(), MfrViewIds.cache_dir, content);

        List<File> files = listCacheFiles();
        long size = 0;
        // Pairs of files are counted as one entry: 6 files give a count of 3. Integer division
        // drops an odd leftover file.
        int count = files.size() / 2;
        long maxSize = HttpCache.getMaxSize();

        for (File file : files) {

            // The size is the total bytes of every file in the directory, ".1" files and unmatched
            // files included.
            size += file.length();
        }

        // The arguments are size, maxSize and count, in that order, and debug_cache_content_fmt
        // must expect them in that order.
        setFieldText(getString(R.string.debug_cache_content_fmt, size, maxSize, count), MfrViewIds.cache_content, content);

        // The file list is rebuilt here too, so one call updates both the headers and the rows.
        refreshCacheFiles();
    }


    // Android lifecycle method
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public void onResume() {

        super.onResume();

        refreshCacheInfo();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // The cache directory is read once per fragment creation and reused by every refresh and
        // clear.
        cacheDir = HttpCache.getDirectory();
        cacheAdapter = createAdapter();
    }


    /**
     * Update the specified text field.
     */
    private static void setFieldText(String value, int field, View parent) {

        TextView view = parent.findViewById(field);

        view.setText(value);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View content = inflater.inflate(R.layout.debug_cache_fragment, container, false);

        filesList = content.findViewById(MfrViewIds.files_list);
        filesList.setAdapter(cacheAdapter);

        content.findViewById(MfrViewIds.clear_cache_button).setOnClickListener(createClearCacheListener());

        return content;
    }

    /**
     * Backing list adapter
     */
    private class CacheFileAdapter extends ArrayAdapter<File> {

        private final int layoutResId;


        CacheFileAdapter(Context context, int textViewResourceId) {

            // Data File itself. The name is subsequently replaced by the first line from the file.

            super(context, textViewResourceId, MfrViewIds.file_name);
            layoutResId = textViewResourceId;
        }


        /**
         * Read first line of text from a cached file.
         * Returns file name on error.
         */
        private String readFirstLine(File file) {

            BufferedReader reader = null;

            try {

                reader = new BufferedReader(new FileReader(file));

                String line = reader.readLine();

                return line;

            } catch (IOException e) {

                return file.getName();

            } finally {

                // The reader is closed in finally so it is released on the return path and the
                // error path alike.
                try {

                    if (reader != null) {

                        reader.close();
                    }
                } catch (Exception ignore) {

                    // Ignored.
                }
            }
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                LayoutInflater mInflater = getActivity().getLayoutInflater();

                convertView = mInflater.inflate(layoutResId, parent, false);
            }

            File entry = getItem(position);

            // The file is read again each time a row is bound, so a recycled row always shows its
            // current item.
            final String firstLine = readFirstLine(entry);

            setFieldText(firstLine, MfrViewIds.file_name, convertView);

            return convertView;
        }
    }
}
