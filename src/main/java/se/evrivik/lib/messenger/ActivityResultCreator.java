/*
 * Rebuilds TaskHelper.ActivityResult objects from a parcel by handing it to the result's parcel
 * constructor, and makes typed arrays of a requested size for the Parcelable framework.
 */
package se.evrivik.lib.messenger;

import android.os.Parcel;
import android.os.Parcelable;

final class ActivityResultCreator implements Parcelable.Creator<TaskHelper.ActivityResult>
{
    @Override
    public TaskHelper.ActivityResult createFromParcel(Parcel in)
    {
        return new TaskHelper.ActivityResult(in);
    }

    @Override
    public TaskHelper.ActivityResult[] newArray(int size)
    {
        return new TaskHelper.ActivityResult[size];
    }
}
