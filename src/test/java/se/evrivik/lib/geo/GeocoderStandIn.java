/*
 * Replaces android.location.Geocoder under Robolectric with lookups over a static table that tests
 * fill through add. Each name lookup is logged in queries, so a test can check what text reached
 * the geocoder.
 */
package se.evrivik.lib.geo;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the platform's geocoding service (a network service this host lacks): a small table of known places,
 * looked up by address or by position, as a test fills it.
 */
@Implements(Geocoder.class)
public class GeocoderStandIn {

    /**
     * These lists are static, so every Geocoder instance the code under test creates shares them.
     */
    static final List<Address> places = new ArrayList<>();
    static final List<String> queries = new ArrayList<>();

    static void add(String line, double latitude, double longitude) {
        final Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        places.add(address);
    }

    @Implementation
    protected static boolean isPresent() {
        // Reports a geocoder as available, so code guarded by Geocoder.isPresent() goes on to
        // search.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        // Each query is logged before matching, whether or not it is found.
        queries.add(name);
        for (Address place : places) {
            // Matches the whole first address line, ignoring only case. maxResults is not used,
            // and at most one place comes back.
            if (place.getAddressLine(0).equalsIgnoreCase(name)) {
                return Collections.singletonList(place);
            }
        }
        return Collections.emptyList();
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        for (Address place : places) {
            // A place matches within 0.001 degrees on each axis, so 59.3305,18.06 finds the place
            // added at 59.33,18.06.
            if (Math.abs(place.getLatitude() - latitude) < 0.001 && Math.abs(place.getLongitude() - longitude) < 0.001) {
                return Collections.singletonList(place);
            }
        }
        return Collections.emptyList();
    }
}
