/*
 * Click listener for the About screen's extra-info view that shows ExtraInfoDialogFragment on the
 * activity's support fragment manager under the tag "ServerConfigDialog".
 */
package se.evrivik.lib.messenger;

import android.view.View;

class ServerConfigClickListener implements View.OnClickListener {
    final AboutFragment fragment;

    ServerConfigClickListener(AboutFragment fragmentx) {
        fragment = fragmentx;
    }

    @Override
    public void onClick(View v) {
        (new AboutFragment.ExtraInfoDialogFragment()).show(fragment.getActivity().getSupportFragmentManager(), "ServerConfigDialog");
    }
}
