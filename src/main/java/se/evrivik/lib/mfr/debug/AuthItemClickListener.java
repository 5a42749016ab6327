package se.evrivik.lib.mfr.debug;

import android.view.View;
import android.widget.AdapterView;

import se.evrivik.lib.mfr.auth.AuthData;

/**
 * Show a details dialog when a item in the authentication list is clicked.
 */
class AuthItemClickListener implements AdapterView.OnItemClickListener {

    final DebugAuthFragment owner;


    AuthItemClickListener(DebugAuthFragment owner) {this.owner = owner;    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position indexes authAdapter directly, so this listener only fits a list backed by
        // the fragment's authAdapter.
        AuthData authData = owner.authAdapter.getItem(position);

        owner.showAuthDetails(authData);
    }

}
