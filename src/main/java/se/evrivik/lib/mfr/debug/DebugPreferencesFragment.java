package se.evrivik.lib.mfr.debug;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Comparator;
import java.util.Map;

import se.evrivik.lib.common.RequestCodeRegistry;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.DebugPlugin;

/**
 * Debug screen listing every entry of the default shared preferences, sorted by key. Tapping an
 * entry opens a dialog that can remove it.
 */
public class DebugPreferencesFragment extends PluginFragment<DebugPlugin>
{
    /**
     * A dialog fragment used to manage the selected preference that was selected from the preferences list.
     */
    public static class PrefDialogFragment extends DialogFragment
    {
        /** The argument key holding the key of the selected preference. */
        static final String PrefKey = "se.evrivik.lib.mfr.debug.PrefDialogFragment.PrefKey";

        /** The argument key holding the value of the selected preference. */
        static final String PrefValue = "se.evrivik.lib.mfr.debug.PrefDialogFragment.PrefValue";

        /**
         * Removes the preference and reports the removed key to the target fragment.
         *
         * @param prefKey   The key of the preference to remove.
         */
        void deletePref(final String prefKey)
        {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final SharedPreferences.Editor editor = prefs.edit();

            // commit() writes synchronously, so the preference is gone from storage before the
            // list is told about it.
            editor.remove(prefKey).commit();

            {
                final Intent result = new Intent(Intent.ACTION_DELETE);

                // The extra name is the literal "PrefKey", not the PrefKey argument constant.
                // onActivityResult reads the same literal, so both must change together.
                result.putExtra("PrefKey", prefKey);
                // Reports directly to the target fragment set in showPrefDialog. The request code
                // routes the result to the delete branch there.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
            }
        }

        /** @inheritDoc */
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState)
        {
            final LayoutInflater presentor = getActivity().getLayoutInflater();
            final View view = presentor.inflate(R.layout.debug_preferences_dialog, null, false);

            // Both arguments are already text, because showPrefDialog converts the value with
            // String.valueOf.
            setViewText(getArguments().getString(PrefKey) + "\n = \n" + getArguments().getString(PrefValue), MfrViewIds.pref, view);
            return new android.app.AlertDialog.Builder(getActivity())
                    .setView(view)
                    .setPositiveButton(R.string.remove_button_label, new RemovePrefClickListener(this))
                    .setNegativeButton(R.string.cancel_button_label, null)
                    .setCancelable(true)
                    .create();
        }
    }

    /**
     * The array adapter used to display the list of preferences.
     */
    class PrefAdapter extends ArrayAdapter<Map.Entry<String, ?>>
    {
        /** The ID of the resource to use when instatiating the view. */
        private final int layoutRes;

        /**
         * Creates a new preference adapter.
         *
         * @param context   The containing context.
         */
        PrefAdapter(final Context context, final int layoutRes)
        {
            // The third argument names the text view in each row. getView fills that view itself.
            super(context, layoutRes, MfrViewIds.pref);
            this.layoutRes = layoutRes;
        }

        /** @inheritDoc */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent)
        {
            final View view;
            final Map.Entry<String, ?> pref;

            // Reuses a recycled row when the list supplies one, and inflates a new row otherwise.
            if (convertView == null)
            {
                view = getActivity().getLayoutInflater().inflate(layoutRes, parent, false);
            }
            else
            {
                view = convertView;
            }

            pref = getItem(position);
            // For example "sync_enabled = true".
            setViewText(pref.getKey() + " = " + pref.getValue(), MfrViewIds.pref, view);
            return view;
        }
    }

    /** A sort comparator used to sort the preferences by their keys. */
    private static final Comparator<Map.Entry<String, ?>> keyOrder = keyComparator(true);

    /** The request code of the delete preference dialog. */
    private static final int deleteRequestCode = RequestCodeRegistry.getRequestCode("se.evrivik.lib.mfr.debug.DebugPreferencesFragment.DeletePref");

    /**
     * Creates a new preference adapter.
     *
     * @return Returns a new preference adapter.
     */
    private PrefAdapter createAdapter()
    {
        return new PrefAdapter(getActivity(), R.layout.debug_preferences_list_item);
    }

    /** The array adapter holding the preferences. */
    PrefAdapter adapter;

    /** The list displaying the preferences from the plugin settings file. */
    private ListView prefsList;

    /** Creates a a new debug preferences fragment. */
    public DebugPreferencesFragment()
    {
    }

    /** @inheritDoc */
    @Override
    public void onResume()
    {
        super.onResume();
        // Reloading on every resume picks up preferences changed elsewhere while this screen was
        // hidden.
        reloadPrefs();
    }

    /** @inheritDoc */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The adapter is created before onCreateView attaches it, and it outlives view recreation.
        adapter = createAdapter();
    }


    private void reloadPrefs()
    {
        final Map<String, ?> values = loadPrefs();

        // Cleared first so that repeated resumes do not duplicate entries.
        adapter.clear();

        for (Map.Entry<String, ?> entry : values.entrySet())
        {
            adapter.add(entry);
        }

        // Sorted after all entries are added, because the map gives no order.
        adapter.sort(keyOrder);
        adapter.notifyDataSetChanged();
    }

    void showPrefDialog(final Map.Entry<String, ?> pref)
    {
        final Bundle prefDialogArgs = new Bundle();

        prefDialogArgs.putString(PrefDialogFragment.PrefKey, pref.getKey());
        // String.valueOf also copes with null and non-string values. For example, Boolean true
        // becomes "true" and a Set becomes "[a, b]".
        prefDialogArgs.putString(PrefDialogFragment.PrefValue, String.valueOf(pref.getValue()));

        final PrefDialogFragment prefDialog = new PrefDialogFragment();

        prefDialog.setArguments(prefDialogArgs);

        // Without a target fragment the dialog could not report the deletion back to this list.
        prefDialog.setTargetFragment(this, deleteRequestCode);

        prefDialog.show(getActivity().getSupportFragmentManager(), "PrefDialog");
    }

    /** @inheritDoc */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Only the delete request is handled here. Other codes go to the superclass.
        if (requestCode == deleteRequestCode)
        {
            if (resultCode == Activity.RESULT_OK && data != null)
            {
                final String prefKey = data.getStringExtra("PrefKey");

                if (prefKey != null)
                {
                    // The key is already removed from storage, so only the list is updated,
                    // without a reload. Map keys are unique, so at most one entry matches.
                    for (int i = 0; i < adapter.getCount(); i++)
                    {
                        final Map.Entry<String, ?> entry = adapter.getItem(i);

                        if (prefKey.equals(entry.getKey()))
                        {
                            adapter.remove(entry);
                            break;
                        }
                    }
                }
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** @inheritDoc */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.debug_preferences_fragment, container, false);

        prefsList = view.findViewById(MfrViewIds.prefs_list);
        // Attaches the adapter created in onCreate, so its contents survive view recreation.
        prefsList.setAdapter(adapter);
        prefsList.setOnItemClickListener(createItemClickListener());

        return view;
    }

    /**
     * Creates the click listener that is called when the user selects a preference from the list.
     *
     * @return Returns the preference list item click listener.
     */
    private AdapterView.OnItemClickListener createItemClickListener()
    {
        return new PrefItemClickListener(this);
    }

    /**
     * Retrieves the preferences from teh application settings file.
     *
     * @return  Returns the preferences in the settings file.
     */
    private Map<String, ?> loadPrefs()
    {
        // Reads the same default preferences file that deletePref edits.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return prefs.getAll();
    }

    /**
     * Sets the value of a text view within the supplied view.
     *
     * @param value     The new text value of the text view.
     * @param viewId    The ID of the text view.
     * @param view      The parent view.
     */
    private static void setViewText(final String value, final int viewId, final View view)
    {
        final TextView tv = view.findViewById(viewId);
        tv.setText(value);
    }

    /**
     * Creates a preference comparator using its key.
     *
     * @param ascending     When {@code true} the list will be returned in ascending order.
     *
     * @return Returns a new preference comparator.
     */
    private static Comparator<Map.Entry<String, ?>> keyComparator(final boolean ascending)
    {
        return new KeyOrderComparator(ascending);
    }
}
