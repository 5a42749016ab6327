/*
 * Rebuilds TaskHelper.PendingTaskResult objects from a parcel through its parcel constructor,
 * which restores only the queued activity results, and makes typed arrays of a requested size.
 */
package se.evrivik.lib.messenger;

import android.os.Parcel;
import android.os.Parcelable;

final class PendingResultCreator implements Parcelable.Creator<TaskHelper.PendingTaskResult>
{
    @Override
    public TaskHelper.PendingTaskResult createFromParcel(Parcel in)
    {
        return new TaskHelper.PendingTaskResult(in);
    }

    @Override
    public TaskHelper.PendingTaskResult[] newArray(int size)
    {
        return new TaskHelper.PendingTaskResult[size];
    }
}
