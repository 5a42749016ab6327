package se.evrivik.lib.mfr.debug;

import android.view.View;
import android.widget.AdapterView;

import se.evrivik.lib.mfr.auth.AuthTestHooks;

/**
 * Applies the auth test case selected in the spinner whenever the selection
 * changes.
 */
class AuthCaseSelectedListener implements AdapterView.OnItemSelectedListener {
    /** The fragment that created the listener object */
    final DebugFragment owner;
    /** The test case selected when the spinner is first loaded. */
    final String initialValue;
    /** The test case currently selected in the UI. */
    private String selectedValue;

    AuthCaseSelectedListener(final DebugFragment owner, final String initialValue) {
        super();
        this.owner = owner;
        this.initialValue = initialValue;
        selectedValue = initialValue;
    }

    /** {@inheritDoc} */
    @Override
    public void onItemSelected(final AdapterView<?> parent,
                               final View source,
                               final int position,
                               long id) {
        final String selectedName = String.valueOf(
                parent.getAdapter().getItem(position));

        // Only a name that differs from the last applied one reaches applyTestCase, so a repeated
        // callback for the same item, including the initial selection, changes nothing.
        if (!selectedName.equals(selectedValue)) {
            selectedValue = selectedName;
            // Enum.valueOf throws IllegalArgumentException for any adapter item that is not a
            // TestCase constant name.
            AuthTestHooks.applyTestCase(
                    AuthTestHooks.TestCase.valueOf(selectedName));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onNothingSelected(final AdapterView<?> source) {
    }
}
