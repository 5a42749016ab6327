/*
 * Keeps the login fragment's credential type in step with its auth-method radio group by writing
 * the type straight into the fragment's field, then asking it to refresh its views.
 */
package se.evrivik.lib.cgi.pfu;

import android.widget.RadioGroup;

class AuthMethodChangeListener
        implements RadioGroup.OnCheckedChangeListener {

    final PfuLoginFragment owner;

    AuthMethodChangeListener(PfuLoginFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        if (checkedId == R.id.auth_method_bankid) {
            owner.authMethod = owner.useBankIdTest()
                               ? PfuCredentials.CredentialType.BankIdTest
                               : PfuCredentials.CredentialType.BankId;
        } else if (checkedId == R.id.auth_method_userpwd) {
            owner.authMethod = PfuCredentials.CredentialType.UserPassword;
        }

        // Runs for any checked id, so an unmatched id keeps the previous method but still
        // refreshes the views.
        owner.updateAuthMethodViews();
    }
}
