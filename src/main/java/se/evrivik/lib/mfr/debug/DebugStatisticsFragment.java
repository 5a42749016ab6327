/*
 * Lists unreported statistics events and can send them. onCreate fetches the application's
 * StatisticsTracker and builds the adapter and click listener. onCreateView wires the list, empty
 * label and buttons, and onResume reloads the unreported events. Clicking an event packs its
 * fields into a six-string array for EventDetailsDialogFragment. Send goes through
 * SendClickListener to sendReportsNow with an EventRefreshListener, which calls refreshEvents
 * whatever the result code is.
 */
package se.evrivik.lib.mfr.debug;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.DebugPlugin;
import se.evrivik.lib.mfr.statistics.StatisticsTracker;

/**
 * Debug tool fragment displaying and sending statistics reports.
 */
public class DebugStatisticsFragment extends PluginFragment<DebugPlugin> {

    /**
     * Created once in onCreate and reused for every view this fragment inflates.
     */
    private AdapterView.OnItemClickListener itemClickListener;

    private ListView eventList;

    /**
     * Package-private so SendClickListener can call sendReportsNow on the same tracker.
     */
    StatisticsTracker statistics;

    /**
     * Package-private so EventItemClickListener can fetch the clicked record.
     */
    EventListAdapter eventAdapter;


    // Creation of objects required for the fragment to be displayed.
    // -----------------------------------------------------------------------------------------------------------------


    /** Create list adapter that displays events in list format. */
    private EventListAdapter createAdapter() {

        return new EventListAdapter(getActivity(), R.layout.debug_statistics_list_item);
    }


    /** Create listener that will be notified when a list item is clicked. */
    private AdapterView.OnItemClickListener createItemClickListener() {

        return new EventItemClickListener(this);
    }


    /** Clear and reload list of unreported events from statistics storage. */
    final void refreshEvents() {

        // Only events not yet reported are listed, so a successful send followed by a refresh
        // shrinks the list.
        List<StatisticsTracker.EventRecord> logs = statistics.getUnreportedEvents();

        eventAdapter.clear();

        for (StatisticsTracker.EventRecord record : logs) {

            eventAdapter.add(record);
        }

        eventAdapter.notifyDataSetChanged();
    }


    // Android lifecycle method
    // -----------------------------------------------------------------------------------------------------------------


    @Override
    public void onResume() {

        super.onResume();

        // Reloading on each resume shows events recorded while the fragment was hidden.
        refreshEvents();
    }


    /** Format an event timestamp for display. */
    private static String formatTimestamp(Context context, long time) {

        // Uses the default locale, with a short date style and a medium time style. The context
        // parameter is not read.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

        return format.format(new Date(time));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        statistics = MfrApplication.getInstance().getStatisticsTracker();
        eventAdapter = createAdapter();
        // Must follow createAdapter only as a convention; the listener reads eventAdapter at click
        // time, not here.
        itemClickListener = createItemClickListener();
    }


    /** Update the specified text field. */
    private static void setFieldText(String value, int field, View parent) {

        TextView view = parent.findViewById(field);

        view.setText(value);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View content = inflater.inflate(R.layout.debug_statistics_fragment, container, false);

        eventList = content.findViewById(MfrViewIds.event_list);
        // The empty label is shown by the ListView whenever the adapter has no items.
        eventList.setEmptyView(content.findViewById(MfrViewIds.empty_label));
        eventList.setAdapter(eventAdapter);
        eventList.setOnItemClickListener(itemClickListener);

        content.findViewById(MfrViewIds.clear_button).setOnClickListener(new StatisticsRefreshClickListener(this));
        content.findViewById(MfrViewIds.send_button).setOnClickListener(new SendClickListener(this));

        return content;
    }


    void showEventDetails(StatisticsTracker.EventRecord eventRecord) {

        Bundle values = new Bundle();

        // The six slots must stay in the same order as the fields array in
        // EventDetailsDialogFragment: plugin, name, origin, orientation, time, args.
        String[] args = new String[6];

        args[0] = eventRecord.pluginId;
        args[1] = eventRecord.name;
        args[2] = eventRecord.origin;
        args[3] = eventRecord.orientation;
        // The timestamp is formatted here, so the dialog receives only display strings.
        args[4] = formatTimestamp(getActivity(), eventRecord.time);
        args[5] = eventRecord.args;

        values.putStringArray(EventDetailsDialogFragment.EVENT_KEY, args);

        EventDetailsDialogFragment dialog = new EventDetailsDialogFragment();
        dialog.setArguments(values);
        dialog.show(getActivity().getSupportFragmentManager(), "EventDialog");
    }


    public static class EventDetailsDialogFragment extends DialogFragment {

        /**
         * The fully qualified prefix keeps this argument key from colliding with other Bundle
         * keys.
         */
        static final String EVENT_KEY = "se.evrivik.lib.mfr.debug.EventDialogFragment.EventValues";


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Depends on showEventDetails having set the array. Index i fills the view fields[i].
            String[] args = getArguments().getStringArray(EVENT_KEY);

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.debug_statistics_dialog, null, false);

            final int[] fields = new int[]{MfrViewIds.plugin, MfrViewIds.name, MfrViewIds.origin,
                    MfrViewIds.orientation, MfrViewIds.time, MfrViewIds.args};

            for (int i = 0; i < fields.length; i++) {

                setFieldText(args[i], fields[i], view);
            }

            // The Close button has no listener, so pressing it only dismisses the dialog.
            return new AlertDialog.Builder(getActivity())
                    .setView(view)
                    .setPositiveButton(R.string.close_button_label, null)
                    .setCancelable(true)
                    .create();
        }
    }


    /** Backing list adapter */
    class EventListAdapter extends ArrayAdapter<StatisticsTracker.EventRecord> {

        private final int layoutResId;


        EventListAdapter(Context context, int textViewResourceId) {

            // The name field is the adapter's text view.

            super(context, textViewResourceId, MfrViewIds.name);
            layoutResId = textViewResourceId;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                LayoutInflater mInflater = getActivity().getLayoutInflater();

                convertView = mInflater.inflate(layoutResId, parent, false);
            }

            StatisticsTracker.EventRecord entry = getItem(position);

            // The sequence number is one-based, so position 0 shows "1".
            setFieldText(Integer.toString(position + 1), MfrViewIds.sequence_nr, convertView);
            setFieldText(entry.pluginId, MfrViewIds.plugin, convertView);
            setFieldText(entry.name, MfrViewIds.name, convertView);
            setFieldText(entry.origin, MfrViewIds.origin, convertView);
            setFieldText(entry.orientation, MfrViewIds.orientation, convertView);
            setFieldText(formatTimestamp(convertView.getContext(), entry.time), MfrViewIds.time, convertView);

            String args;

            // The list shows only a yes label when arguments exist and leaves the field empty
            // otherwise. The full text appears only in the details dialog.
            if (entry.args != null) {
                args = getContext().getString(R.string.debug_yes_label);
            } else {
                args = null;
            }

            setFieldText(args, MfrViewIds.args, convertView);

            return convertView;
        }
    }
}
