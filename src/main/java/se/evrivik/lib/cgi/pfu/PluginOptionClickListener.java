package se.evrivik.lib.cgi.pfu;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import se.evrivik.lib.messenger.MfrApplication;

/**
 * Click listener for plugin options.
 */
class PluginOptionClickListener implements AdapterView.OnItemClickListener {
  /**
   * The fragment handling the click.
   */
  final LoginPopupFragment owner;

  /**
   * Initializes a new instance.
   *
   * @param owner The fragment handling the click.
   */
  PluginOptionClickListener(LoginPopupFragment owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onItemClick(AdapterView<?> arg0, View arg1, int index, long id) {
    // index is the clicked position, which matches the order of owner.options.
    LoginPopupFragment.LoginOption option = owner.options.get(index);
    Bundle args = new Bundle();
    // The keys match those read by PfuLoginFragment.onCreate, so the launched login shows only the
    // chosen method and hides the selector.
    switch (option.authType) {
    case BankId:
    case BankIdTest:
      args.putBoolean("userpwd_enabled", false);
      break;
    case UserPassword:
      args.putBoolean("bankid_enabled", false);
      break;
    default:
      break;
    }
    MfrApplication.getInstance().getPluginRegistry().launch(owner.getPlugin(), args);
  }
}
