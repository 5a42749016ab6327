/*
 * Checks GeoPoint's two wire forms, the geo: URI it writes and parses and its Parcel form, with
 * Robolectric supplying Android's Uri and Parcel classes.
 */
package se.evrivik.lib.geo;

import android.net.Uri;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class GeoPointTest {

    /** The picked place travels to the caller as a geo: URI, and back when the user changes it. */
    @Test
    public void geoUrisAreWrittenAndReadBack() {
        GeoPoint picked = new GeoPoint(59.3293234, -18.0685812, 15f);
        // Coordinates are written with five decimals and the zoom as a z query, so the values read
        // back below match those five decimals exactly.
        assertEquals("geo:59.32932,-18.06858?z=15.0", picked.getGeoUri().toString());
        GeoPoint read = new GeoPoint(picked.getGeoUri());
        assertEquals(59.32932, read.getLatitude(), 0);
        assertEquals(-18.06858, read.getLongitude(), 0);
        assertEquals(15f, read.getZoom(), 0);

        // Without a zoom no query is written, and 2.0 prints as 2.
        assertEquals("geo:1.5,2", new GeoPoint(1.5, 2).getGeoUri().toString());
        // The zoom passed in is used when the URI carries none.
        assertEquals(15f, new GeoPoint(Uri.parse("geo:1.5,2"), 15f).getZoom(), 0);
        assertThrows(IllegalArgumentException.class, () -> new GeoPoint(Uri.parse("http://x/1,2")));
        assertThrows(IllegalArgumentException.class, () -> new GeoPoint(Uri.parse("geo:north,south")));

        Parcel parcel = Parcel.obtain();
        picked.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or CREATOR would start past the written data.
        parcel.setDataPosition(0);
        assertEquals("59.32932,-18.06858", GeoPoint.CREATOR.createFromParcel(parcel).toString());
    }
}
