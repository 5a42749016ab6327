package se.evrivik.lib.mfr.debug;

import android.view.View;
import android.widget.AdapterView;

import se.evrivik.lib.common.net.Cookie;

/** Show cookie info in a popup dialog when the item is clicked. */
class GroupItemClickListener implements AdapterView.OnItemClickListener {

    final CookiesFragment fragment;


    GroupItemClickListener(CookiesFragment fragment) {

        this.fragment = fragment;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (parent == fragment.systemCookiesList) {

            Cookie message = (Cookie) fragment.systemCookieAdapter.getItem(position);

            fragment.showCookieDialog(message);
        } else {

            Cookie message = (Cookie) fragment.webViewCookieAdapter.getItem(position);

            fragment.showCookieDialog(message);
        }
    }
}
