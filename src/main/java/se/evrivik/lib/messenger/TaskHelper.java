/*
 * Keeps activity results and busy dialog state for client fragments in one retained fragment
 * tagged "TaskHelper". Each client holds a TaskClientId that it saves with saveClientId, gets back
 * through restoreClientId and passes to register. deliverResult hands a result to the attached
 * fragment or, after detachFragment, queues it until the next register replays it. Queued results
 * and active dialog tags go into the instance state and come back in onCreate, and a
 * BusyDialogFragment dismisses itself on resume once its tag is no longer marked active.
 */
package se.evrivik.lib.messenger;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import se.evrivik.lib.common.log.Logger;

/**
 * Kind of like a {@link android.app.FragmentManager}, but not quite.
 */
public class TaskHelper extends Fragment
{
    /**
     * Keyed by TaskClientId number; an entry exists from register until unregister, whether or not
     * a fragment is attached.
     */
    private final SparseArray<PendingTaskResult> resultsByClientId = new SparseArray<>();

    /**
     * Tags of busy dialogs that should be on screen; BusyDialogFragment.onResume dismisses any
     * dialog whose tag is missing here.
     */
    private ArrayList<String> activeDialogTags = new ArrayList<>();


    /**
     * Obtains the task helper instance for an application.
     *
     * @param fragmentManager The application FragmentManager.
     * @return The obtained task helper.
     */
    public static TaskHelper obtain(FragmentManager fragmentManager)
    {
        TaskHelper helper = (TaskHelper) fragmentManager.findFragmentByTag("TaskHelper");
        if (helper == null)
        {
            helper = new TaskHelper();
            // Retained so the queued results and dialog tags survive activity recreation; commit
            // schedules the add, and the new instance is returned at once.
            helper.setRetainInstance(true);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(helper, "TaskHelper");
            transaction.commit();
        }
        return helper;
    }


    public void register(Fragment fragment, TaskClientId clientId)
    {
        PendingTaskResult result = resultsByClientId.get(clientId.getId());
        // A first registration creates the entry; a later one attaches the new fragment and
        // replays the results queued while none was attached, in arrival order, then clears them
        // so none is delivered twice.
        if (result == null)
        {
            result = new PendingTaskResult();
            result.setFragment(fragment);
            resultsByClientId.put(clientId.getId(), result);
        }
        else
        {
            result.setFragment(fragment);
            for (ActivityResult r : result.getResults())
            {
                fragment.onActivityResult(r.getRequestCode(), r.getResultCode(), r.getData());
            }
            result.clearResults();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            // Restored entries carry only their queued results, not fragments, so results keep
            // queueing until each client registers again.
            resultsByClientId.clear();
            int[] ids = savedInstanceState.getIntArray("TaskHelperResults");
            for (int id : ids)
            {
                PendingTaskResult result = savedInstanceState.getParcelable(("TaskHelperResult_" + id));
                resultsByClientId.put(id, result);
                // The id counter moves past every restored id so new clients do not reuse one:
                // restoring ids 3 and 7 leaves the next id at least 8.
                TaskClientId.nextId = Math.max(TaskClientId.nextId, id + 1);
            }

            activeDialogTags = savedInstanceState.getStringArrayList("TaskHelperActiveDialogTags");
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Each entry is stored under its own key, and the id array lists those keys so onCreate
        // can find them.
        int[] ids = new int[resultsByClientId.size()];
        for (int index = 0; index < resultsByClientId.size(); ++index)
        {
            ids[index] = resultsByClientId.keyAt(index);
            outState.putParcelable(("TaskHelperResult_" + ids[index]), resultsByClientId.valueAt(index));
        }
        outState.putIntArray("TaskHelperResults", ids);

        outState.putStringArrayList("TaskHelperActiveDialogTags", activeDialogTags);
    }


    public TaskClientId restoreClientId(Bundle savedInstanceState)
    {
        TaskClientId clientId;
        // A null bundle means a first start and gets a fresh id; otherwise the saved id is reused,
        // and Bundle.getInt yields 0 if saveClientId never stored one.
        if (savedInstanceState == null)
        {
            clientId = new TaskClientId();
        }
        else
        {
            int id = savedInstanceState.getInt("TaskHelperClientFragmentId");
            clientId = new TaskClientId(id);
        }
        return clientId;
    }


    public void unregister(TaskClientId clientId)
    {
        // Any results still queued for the client are dropped, and later deliveries for it are
        // only logged.
        resultsByClientId.remove(clientId.getId());
    }


    /**
     * Saves state of a client ID for future restores by
     * {@link #restoreClientId(Bundle)}. Should happen when the client
     * fragment saves its instance state.
     *
     * @param outState The bundle to place the client ID state in. The same
     *                 bundle subsequently passed to
     *                 {@link #restoreClientId(Bundle)}.
     * @param clientId The client ID to store in the bundle.
     */
    public void saveClientId(Bundle outState, TaskClientId clientId)
    {
        outState.putInt("TaskHelperClientFragmentId", clientId.getId());
    }


    public void detachFragment(Fragment fragment, TaskClientId clientId)
    {
        PendingTaskResult result = resultsByClientId.get(clientId.getId());
        if (result != null)
        {
            // The entry is kept with no fragment, so results arriving now are queued until
            // register.
            result.setFragment(null);
        }
    }


    /**
     * Checks if the dialog with the specified tag is marked as active.
     *
     * @param dialogTag The unique tag of the dialog.
     * @return <code>true</code> if the dialog is marked as active.
     */
    public boolean hasActiveDialog(String dialogTag)
    {
        return activeDialogTags.contains(dialogTag);
    }


    public void deliverResult(TaskClientId clientId, int requestCode, int resultCode, Intent data)
    {
        PendingTaskResult result = resultsByClientId.get(clientId.getId());
        // Three outcomes: delivered to the attached fragment, queued while detached, or logged and
        // dropped when the client is not registered.
        if (result != null)
        {
            Fragment fragment = result.getFragment();
            if (fragment != null)
            {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
            else
            {
                result.addResult(new ActivityResult(requestCode, resultCode, data));
            }
        }
        else
        {
            Logger.error("No fragment registered for task result to id: " + clientId.getId());
        }
    }


    public void setDialogActive(String dialogTag, boolean isActive)
    {
        if (isActive)
        {
            // The contains check keeps each tag at most once, so one remove clears it.
            if (!activeDialogTags.contains(dialogTag))
            {
                activeDialogTags.add(dialogTag);
            }
        }
        else
        {
            activeDialogTags.remove(dialogTag);
        }
    }


    public void showBusyDialogById(int messageId, TaskClientId clientId, FragmentManager fragmentManager)
    {
        showBusyDialog(getString(messageId), clientId, fragmentManager);
    }



    public void showBusyDialog(String message, TaskClientId clientId, FragmentManager fragmentManager)
    {
        if (fragmentManager == null)
        {
            // Without a manager, the helper's own fragment manager is used.
            fragmentManager = getFragmentManager();
        }

        String tag = BusyDialogFragment.dialogTag(clientId);
        // The tag is marked active before showing, so the dialog's onResume check keeps it open.
        setDialogActive(tag, true);

        BusyDialogFragment dialog = new BusyDialogFragment();
        Bundle args = new Bundle();
        args.putString("se.evrivik.lib.mfr.TaskHelper.BusyDialog.FragmentArgMessage", message);
        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);
    }


    public void hideBusyDialog(TaskClientId clientId, FragmentManager fragmentManager)
    {
        if (fragmentManager == null)
        {
            fragmentManager = getFragmentManager();
        }

        String tag = BusyDialogFragment.dialogTag(clientId);
        setDialogActive(tag, false);

        BusyDialogFragment dialog = (BusyDialogFragment) fragmentManager.findFragmentByTag(tag);
        // A dialog that is not resumed is left in place; when it resumes it finds its tag inactive
        // and dismisses itself.
        if ((dialog != null) && (dialog.isResumed()))
        {
            dialog.dismiss();
        }
    }


    /**
     * Only the results list is parcelled; the fragment is runtime state and comes back as null.
     */
    static class PendingTaskResult implements Parcelable
    {

        private final ArrayList<ActivityResult> results = new ArrayList<>();
        private Fragment fragment;


        public static final Creator<PendingTaskResult> CREATOR = new PendingResultCreator();


        public PendingTaskResult()
        {}


        public void setFragment(Fragment fragment)
        {
            this.fragment = fragment;
        }


        public Fragment getFragment()
        {
            return fragment;
        }


        public Collection<ActivityResult> getResults()
        {
            return results;
        }


        @Override
        public int describeContents()
        {
            return 0;
        }


        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeTypedList(results);
        }


        PendingTaskResult(Parcel in)
        {
            results.clear();
            in.readTypedList(results, ActivityResult.CREATOR);
        }


        public void addResult(ActivityResult activityResult)
        {
            results.add(activityResult);
        }


        public void clearResults()
        {
            results.clear();
        }

    }


    static class ActivityResult implements Parcelable
    {

        private final int requestCode;
        private final int resultCode;
        private final Intent data;


        public Intent getData()
        {
            return data;
        }


        public int getRequestCode()
        {
            return requestCode;
        }


        public int getResultCode()
        {
            return resultCode;
        }


        public static final Creator<ActivityResult> CREATOR = new ActivityResultCreator();


        public ActivityResult(int requestCode, int resultCode, Intent data)
        {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }


        @Override
        public int describeContents()
        {
            return 0;
        }


        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(requestCode);
            dest.writeInt(resultCode);
            dest.writeParcelable(data, 0);
        }


        ActivityResult(Parcel in)
        {
            requestCode = in.readInt();
            resultCode = in.readInt();
            data = in.readParcelable(null);
        }

    }


    public static class TaskClientId
    {

        /**
         * Shared by all ids in the process and starts at 1; both constructors keep it above every
         * id handed out or restored.
         */
        private static int nextId = 1;
        private int id;


        private int getId()
        {
            return id;
        }


        private TaskClientId()
        {
            this.id = nextId++;
        }


        private TaskClientId(int id)
        {
            this.id = id;
            nextId = Math.max(nextId, id + 1);
        }

    }


    public static class BusyDialogFragment extends DialogFragment
    {

        public static String dialogTag(TaskClientId clientId)
        {
            // Locale.US keeps the number in ASCII digits, so a tag built for the same id always
            // matches.
            return String.format(Locale.US, "se.evrivik.lib.mfr.TaskHelper.BusyDialog.%d", clientId.getId());
        }


        @Override
        public void onResume()
        {
            super.onResume();

            // The hosting activity must be a MainActivity; nothing is checked when it has no
            // TaskHelper.
            TaskHelper helper = ((MainActivity)getActivity()).getNavigationHelper();
            if ((helper != null) && (!helper.hasActiveDialog(getTag())))
            {
                dismiss();
            }
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final ProgressDialog dialog = new ProgressDialog(getActivity());

            String message = getArguments().getString("se.evrivik.lib.mfr.TaskHelper.BusyDialog.FragmentArgMessage");
            if (message != null)
            {
                dialog.setTitle(message);
            }

            // Neither back nor an outside touch closes it, so it stays until hidden through the
            // helper or dismissed in onResume.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }

    }
}
