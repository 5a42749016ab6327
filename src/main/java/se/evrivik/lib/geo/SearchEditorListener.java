/*
 * Runs an address search when the user submits the search field, passing the trimmed text to
 * PickLocation.searchAddress and ignoring blank input.
 */
package se.evrivik.lib.geo;

import android.view.KeyEvent;
import android.widget.TextView;

class SearchEditorListener implements TextView.OnEditorActionListener {

    final PickLocation pickLocation;

    SearchEditorListener(PickLocation pickLocation) {
        this.pickLocation = pickLocation;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        String query = v.getText().toString().trim();

        if (query.length() > 0) {
            this.pickLocation.searchAddress(query);
        }

        // Returns true even for blank input, so the editor action counts as handled either way.
        return true;
    }
}
