/*
 * Rebuilds CarouselNavigator.SavedState from a Parcel through its Parcel constructor and allocates
 * typed arrays, as Parcelable.Creator requires for unparcelling.
 */
package se.evrivik.lib.mfr.widget;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates instances of the navigator state.
 */
final class NavigatorStateCreator implements Parcelable.Creator<CarouselNavigator.SavedState> {
  @Override
  public CarouselNavigator.SavedState createFromParcel(final Parcel source) {
    return new CarouselNavigator.SavedState(source);
  }

  @Override
  public CarouselNavigator.SavedState[] newArray(final int size) {
    return new CarouselNavigator.SavedState[size];
  }
}
