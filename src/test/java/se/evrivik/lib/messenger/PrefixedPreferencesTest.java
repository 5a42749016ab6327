/*
 * Exercises PrefixedPreferences over a Robolectric application's preferences. Values are kept per
 * profile chosen with setCurrentPrefix, the first profile reads the unprefixed keys, and a new
 * instance reads the profile that was set last. The second test covers what registerPrefix returns
 * as profiles are added.
 */
package se.evrivik.lib.messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The per-profile (server, company) preferences that a server switch rests on. */
@RunWith(RobolectricTestRunner.class)
public class PrefixedPreferencesTest {

    @Test
    public void eachProfileKeepsItsOwnValuesAcrossStarts() {
        PrefixedPreferences prefs = new PrefixedPreferences(RuntimeEnvironment.getApplication());
        prefs.putString("name", "kept from before profiles");
        prefs.setCurrentPrefix("http://a", "one");            // the first profile uses the plain keys
        assertEquals("kept from before profiles", prefs.getString("name", null));

        prefs.setCurrentPrefix("http://b", "two");
        // A second profile does not see the plain keys, and its writes go to keys of its own.
        assertNull(prefs.getString("name", null));
        prefs.putString("name", "two's");
        prefs.putInt("count", 2);

        prefs.setCurrentPrefix("http://a", "one");
        assertEquals("kept from before profiles", prefs.getString("name", null));
        // count was written only while profile two was current.
        assertFalse(prefs.contains("count"));

        prefs.setCurrentPrefix("http://b", "two");
        // The new instance, as at the next start, opens in profile two, the profile set last.
        PrefixedPreferences nextStart = new PrefixedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("two's", nextStart.getString("name", null));
        assertEquals(2, nextStart.getInt("count", 0));
        // Of profile two's keys only count begins with "cou", which gives one entry.
        assertEquals(1, nextStart.getAllWithPrefix("cou").size());
    }

    @Test
    public void registeringANewDefaultProfileAsksForASwitchOnlyWhenOthersExist() {
        PrefixedPreferences prefs = new PrefixedPreferences(RuntimeEnvironment.getApplication());
        assertFalse(prefs.registerPrefix("http://a", "one"));   // first install: nothing to switch from
        assertFalse(prefs.registerPrefix("http://a", "one"));   // known profile
        assertTrue(prefs.registerPrefix("http://b", "two"));    // new default beside an existing one
        assertFalse(prefs.registerPrefix("http://b", "two"));
    }
}
