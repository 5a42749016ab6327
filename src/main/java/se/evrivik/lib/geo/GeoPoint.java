/*
 * Holds a latitude, longitude and zoom and converts them to and from a 'geo' Uri, and into a
 * Google Maps http Uri, "lat,lon" text and a Parcel. All coordinate text goes through one
 * US-locale formatter, so the output does not depend on the device locale. Both Uris are built on
 * first request and then cached. A zoom of zero or less counts as no zoom and is left out of built
 * Uris.
 */
package se.evrivik.lib.geo;

import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

public class GeoPoint implements Parcelable {
  private final double latitude;
  private final double longitude;
  private final float zoom;
  private Uri geoUri;
  private Uri mapsUri;
  /**
   * Prints at most five fraction digits with '.' as the separator on any device locale, so
   * 59.3293235 becomes "59.32932"; parsing expects the same '.' form.
   */
  private final DecimalFormat formatter = new DecimalFormat(
      "###.#####", new DecimalFormatSymbols(Locale.US));

  public static final Creator<GeoPoint> CREATOR = new GeoPointCreator();

  public GeoPoint(double latitude, double longitude) {
    this(latitude, longitude, 0.0f);
  }

  public GeoPoint(double latitude, double longitude, float zoom) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.zoom = zoom;
  }

  public GeoPoint(Uri geoUri) {
    this(geoUri, 0.0f);
  }

  /**
   * Parses an 'geo' Uri, which has the format <code>geo:latitude,longitude?z=zoom</code>
   * @param geoUri the Uri to parse.
   * @param fallbackZoom the fallback value of zoom, if the Uri does not provide it.
   */
  public GeoPoint(Uri geoUri, float fallbackZoom) {
    // A Uri given here is kept and later returned unchanged by getGeoUri. The scheme-specific part
    // is split on the first '?' by hand: for "geo:59.33,18.07?z=12" the coordinates are
    // "59.33,18.07" and the query is "z=12", which gives zoom 12.
    this.geoUri = geoUri;
    final String scheme = this.geoUri.getScheme();
    if (!"geo".equals(scheme)) {
      throw new IllegalArgumentException(
          "Uri should have scheme 'geo', not '" + scheme + "'");
    }
    final String coordinateStr = this.geoUri.getSchemeSpecificPart();
    final int sepIndex = coordinateStr.indexOf('?');
    final String querystring;

    if (sepIndex >= 0) {
      querystring = coordinateStr.substring(sepIndex + 1);
    } else {
      querystring = null;
    }
    final String coordinates;
    if (sepIndex >= 0) {
      coordinates = coordinateStr.substring(0, sepIndex);
    } else {
      coordinates = coordinateStr;
    }
    final int coordinateIndex = coordinates.indexOf(',');
    // A missing comma (-1) or an empty latitude (comma at 0) is rejected here; an empty longitude
    // fails in parsing and is also wrapped as IllegalArgumentException.
    if (coordinateIndex <= 0) {
      throw new IllegalArgumentException("Uri contains invalid coordinates '" + coordinates + "'");
    }
    try {
      // Only the leading number of each part is read, so text after it is ignored: "18.07;u=10"
      // still gives 18.07.
      this.latitude = parseCoordinate(coordinates.substring(0, coordinateIndex));
      this.longitude = parseCoordinate(coordinates.substring(coordinateIndex + 1));
    } catch (ParseException e) {
      throw new IllegalArgumentException("Could not parse coordinate", e);
    }
    final UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer();
    // Without this the sanitizer drops the unregistered "z" parameter, and getValue would return
    // null even when a zoom is present.
    urlQuerySanitizer.setAllowUnregisteredParamaters(true);
    if (querystring != null) {
      urlQuerySanitizer.parseQuery(querystring);
    }
    final String zValue = urlQuerySanitizer.getValue("z");
    if (zValue != null) {
      // A non-numeric z value makes Float.parseFloat throw NumberFormatException, which is not
      // wrapped.
      this.zoom = Float.parseFloat(zValue);
    } else {
      this.zoom = fallbackZoom;
    }
  }

  private double parseCoordinate(String coordinate) throws ParseException {
    return formatter.parse(coordinate).doubleValue();
  }

  public Uri getGeoUri() {
    // The Uri is built only when the point was not created from a Uri. For example, 59.3293235,
    // 18.0686 at zoom 12 gives "geo:59.32932,18.0686?z=12.0", because the float zoom prints with
    // ".0".
    if (geoUri == null) {
      final Uri.Builder uriBuilder = new Uri.Builder();

      uriBuilder.scheme("geo").encodedOpaquePart(new StringBuilder()
          .append(formatCoordinate(latitude))
          .append(",")
          .append(formatCoordinate(longitude))
          .append(zoom > 0 ? "?z=" + this.zoom : "")
          .toString());
      geoUri = uriBuilder.build();
    }
    return geoUri;
  }

  public Uri getMapsUri(String name) {
    // The q parameter holds "loc: lat,lon", followed by " (name)" when a name is given, and the
    // builder percent-encodes it; z is added only for a positive zoom.
    if (mapsUri == null) {
      final StringBuilder loc = new StringBuilder();

      loc.append("loc: ").append(formatCoordinate(latitude)).append(",").append(formatCoordinate(
          longitude));
      if (name != null) {
        loc.append(" (").append(name).append(")");
      }
      final Uri.Builder uriBuilder = new Uri.Builder();

      uriBuilder.scheme("http")
          .encodedAuthority("maps.google.com")
          .appendQueryParameter("q", loc.toString());
      if (zoom > 0) {
        uriBuilder.appendQueryParameter("z", String.valueOf(zoom));
      }
      mapsUri = uriBuilder.build();
    }
    return mapsUri;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public float getZoom() {
    return zoom;
  }

  @Override
  public String toString() {
    return new StringBuilder().append(formatCoordinate(latitude)).append(",").append(
        formatCoordinate(longitude)).toString();
  }

  private String formatCoordinate(double coordinate) {
    return formatter.format(coordinate);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Writes only the three numbers, in the same order GeoPoint(Parcel) reads them back; the cached
   * Uris are not written and are rebuilt from the numbers after unparcelling.
   */
  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeDouble(latitude);
    parcel.writeDouble(longitude);
    parcel.writeFloat(zoom);
  }

  GeoPoint(Parcel parcel) {
    latitude = parcel.readDouble();
    longitude = parcel.readDouble();
    zoom = parcel.readFloat();
  }
}
