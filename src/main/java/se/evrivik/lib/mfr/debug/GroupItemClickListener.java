/*
 * Handles clicks for both cookie lists in CookiesFragment. The list that received the click
 * selects the adapter, and the cookie at that position goes to showCookieDialog.
 */
package se.evrivik.lib.mfr.debug;

import android.view.View;
import android.widget.AdapterView;

import java.net.HttpCookie;

/** Show cookie info in a popup dialog when the item is clicked. */
class GroupItemClickListener implements AdapterView.OnItemClickListener {

    final CookiesFragment fragment;


    GroupItemClickListener(CookiesFragment fragment) {

        this.fragment = fragment;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Any list other than systemCookiesList is treated as the web view list. Items are cast to
        // HttpCookie, so both adapters must hold HttpCookie objects.
        if (parent == fragment.systemCookiesList) {

            HttpCookie message = (HttpCookie) fragment.systemCookieAdapter.getItem(position);

            fragment.showCookieDialog(message);
        } else {

            HttpCookie message = (HttpCookie) fragment.webViewCookieAdapter.getItem(position);

            fragment.showCookieDialog(message);
        }
    }
}
