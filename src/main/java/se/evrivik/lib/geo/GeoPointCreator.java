/*
 * Rebuilds GeoPoint objects from a Parcel through GeoPoint's Parcel constructor and makes typed
 * GeoPoint arrays.
 */
package se.evrivik.lib.geo;

import android.os.Parcel;
import android.os.Parcelable;

class GeoPointCreator implements Parcelable.Creator<GeoPoint> {

  @Override
  public GeoPoint createFromParcel(Parcel parcel) {
    return new GeoPoint(parcel);
  }

  @Override
  public GeoPoint[] newArray(int size) {
    return new GeoPoint[size];
  }
}
