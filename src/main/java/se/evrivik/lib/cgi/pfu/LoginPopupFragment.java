/*
 * Shows a popup list of the login methods that the auth plugin enables, and launches the plugin
 * with the method the user picks. onCreate fills options from the plugin's flags. onViewCreated
 * binds that same list to an adapter whose rows OptionListAdapter styles.
 * PluginOptionClickListener reads options by the clicked position, so list order and option order
 * must stay aligned. Without a plugin the fragment pops itself from the back stack and builds no
 * options.
 */
package se.evrivik.lib.cgi.pfu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.evrivik.lib.cgi.pfu.PfuCredentials.CredentialType;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.mfr.plugin.Plugin;

public class LoginPopupFragment extends PluginFragment<PfuAuthPlugin> {

  /**
   * Row adapter for LoginOption entries. The base adapter writes its text into the label view, and
   * getView then overwrites that text with the option title.
   */
  private static class OptionListAdapter extends ArrayAdapter<LoginOption> {
    public OptionListAdapter(
        Context context, int resourceId,  ArrayList<LoginOption> options) {
      super(context, resourceId, ViewIds.plugin_label, options);
    }

    /**
     * Each view lookup is null-checked, so the row layout may leave any of these views out. The
     * background image and action views are always hidden for these rows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = super.getView(position, convertView, parent);
      LoginOption option = getItem(position);

      TextView title = (TextView) v.findViewById(ViewIds.plugin_label);
      if (title != null) {
        title.setText(option.title);
      }

      TextView description = (TextView) v.findViewById(ViewIds.plugin_description);
      if (description != null) {
        description.setText(option.description);
      }

      // Resolves the color and the icon size and padding from resources on every bind, then draws
      // a rounded, padded backing shape behind the icon.
      View defaultBg = v.findViewById(ViewIds.plugin_default_background);
      if (defaultBg != null) {
        Context context = v.getContext();
        int color = context.getResources().getColor(R.color.cgi_pfu_login_popup_option_icon_bg);
        float cornerRadius =
            context.getResources().getDimension(R.dimen.mfr_plugin_list_item_icon_corner_radius);
        float width = context.getResources().getDimension(R.dimen.mfr_plugin_list_item_icon_width);
        float height = context.getResources().getDimension(R.dimen.mfr_plugin_list_item_icon_height);
        float paddingTop = context.getResources().getDimension(R.dimen.mfr_plugin_bg_padding_top);
        float paddingBottom = context.getResources().getDimension(R.dimen.mfr_plugin_bg_padding_bottom);
        float paddingLeft = context.getResources().getDimension(R.dimen.mfr_plugin_bg_padding_left);
        float paddingRight = context.getResources().getDimension(R.dimen.mfr_plugin_bg_padding_right);
        Plugin.applyBackground(defaultBg,
            Plugin.getBackgroundSize(width, height, paddingTop, paddingBottom, paddingLeft, paddingRight), true,
            color, cornerRadius, android.graphics.Color.WHITE);
      }

      ImageView icon = (ImageView) v.findViewById(ViewIds.plugin_icon);
      if (icon != null) {
        icon.setImageDrawable(option.icon);
        androidx.core.view.ViewCompat.setImportantForAccessibility(icon, 2);
      }

      ImageView background = (ImageView) v.findViewById(ViewIds.plugin_background_image);
      if (background != null) {
        background.setVisibility(View.GONE);
      }

      ImageView action = (ImageView) v.findViewById(ViewIds.action);
      if (action != null) {
        action.setVisibility(View.GONE);
      }

      return v;
    }
  }

  /**
   * Holder for one row's text, icon and credential type. Only authType is read outside this file,
   * by the click listener.
   */
  static class LoginOption {
    private String title;
    private String description;
    private Drawable icon;
    CredentialType authType;

    private LoginOption() {}
  }

  private AbsListView listView;

  /**
   * Package-visible so the click listener can map a clicked position back to its option.
   */
  final ArrayList<LoginOption> options = new ArrayList<LoginOption>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    PfuAuthPlugin plugin = getPlugin();
    if (plugin == null) {
      popBackStackIfNeeded();
      return;
    }
    // Cleared first so that a repeated onCreate does not add duplicate entries. For example, with
    // both methods enabled, BankID sits at index 0 and user/password at index 1.
    options.clear();
    if (plugin.isBankIdEnabled()) {
      LoginOption option = new LoginOption();
      // Test mode only changes the credential type. The row text and icon are the same as for live
      // BankID.
      option.authType = plugin.isTestMode() ? CredentialType.BankIdTest : CredentialType.BankId;
      option.title = getString(R.string.cgi_bankid_login_popup_option_title);
      option.description = getString(R.string.cgi_bankid_login_popup_option_description);
      option.icon = getResources().getDrawable(DrawableIds.cgi_bankid_logo);
      options.add(option);
    }
    if (plugin.isUserPwdEnabled()) {
      LoginOption option = new LoginOption();
      option.authType = CredentialType.UserPassword;
      option.title = getString(R.string.cgi_pfu_login_popup_option_title);
      option.description = getString(R.string.cgi_pfu_login_popup_option_description);
      option.icon = getResources().getDrawable(DrawableIds.cgi_pfu_ic_userpwd);
      options.add(option);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.cgi_pfu_login_popup_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    OptionListAdapter adapter;

    // The layout must contain an AbsListView with this id; without it the setAdapter call fails.
    listView = (AbsListView) view.findViewById(ViewIds.list);
    adapter = new OptionListAdapter(view.getContext(), R.layout.plugin_list_item, options);

    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new PluginOptionClickListener(this));
  }

}
