/*
 * Builds an About screen from the items an AboutPlugin supplies. onCreate loads the items, or a
 * single default item holding the about_content string when the plugin returns null. onCreateView
 * inflates one about_item row per item and hides each header, text, separator and footer whose
 * value is null. bindVersionViews then fills optional app version, library version and extra-info
 * views. The extra-info view gets text and a click listener (opening ExtraInfoDialogFragment with
 * server host, client id and libraries) only when the server host differs from the default base
 * URL. onCreate must run first: sections stays null until then, and onCreateView returns no view
 * while it is null.
 */
package se.evrivik.lib.messenger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Arrays;
import java.util.List;

import se.evrivik.lib.mfr.plugin.AboutPlugin;

public class AboutFragment extends PluginFragment<AboutPlugin> {
    /**
     * Null until onCreate finds a plugin; it stays null when no plugin exists, and onCreateView
     * then builds nothing.
     */
    private List<AboutPlugin.AboutItem> sections;

    private String getAppVersionText() {
        String appName = getString(R.string.app_name);
        // Fallback used when the package manager throws NameNotFoundException, so the format
        // string always receives a version.
        String appVersion = "x.x";
        PackageManager packageManager = getActivity().getPackageManager();
        try {
            appVersion = packageManager.getPackageInfo(
                    getActivity().getPackageName(),
                    0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return getString(R.string.mfr_app_version_fmt, appName, appVersion);
    }

    private String getExtraInfoText() {
        String serverBaseUrl = ((MfrApplication) getActivity().getApplication()).getServerHost();
        String defaultUrl = getString(R.string.mfr_server_base_url);
        // Null when the configured host equals the default base URL resource; bindVersionViews
        // then sets no text and attaches no click listener.
        return (serverBaseUrl.equals(defaultUrl)) ? null : getString(R.string.about_extra_info_label_release);
    }

    private String getMfrVersionText() {
        String mfrName = getString(R.string.mfr_name);
        String mfrVersion = getString(R.string.mfr_version);
        return getString(R.string.mfr_version_fmt, mfrName, mfrVersion);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null list means onCreate found no plugin and popped the back stack, so no view is
        // inflated.
        if (sections == null) {
            return null;
        }
        View v = inflater.inflate(R.layout.about_fragment, container, false);
        LinearLayout sectionsView = v.findViewById(MfrViewIds.about_sections);
        for (AboutPlugin.AboutItem info : sections) {
            View sectionView = inflater.inflate(R.layout.about_item, sectionsView, false);
            String s = info.getHeader();
            TextView textView = sectionView.findViewById(MfrViewIds.header);
            textView.setText(s);
            // Only null hides a field; an empty string keeps it visible but blank. The same rule
            // applies to the text and footer below.
            textView.setVisibility((s != null) ? View.VISIBLE : View.GONE);
            s = info.getData();
            textView = sectionView.findViewById(MfrViewIds.text);
            textView.setText(s);
            textView.setVisibility((s != null) ? View.VISIBLE : View.GONE);
            String link = info.getUri();
            // The separator shows only when both body text and a link exist; at this point s still
            // holds the data text, not the header.
            sectionView.findViewById(MfrViewIds.separator)
                    .setVisibility((s != null && link != null) ? View.VISIBLE : View.GONE);
            if (link != null) {
                String linkText = info.getUriTitle();
                // A null or empty title falls back to the raw link text, e.g. a link with no title
                // shows its URI on the button.
                if (TextUtils.isEmpty(linkText))
                    linkText = link;
                Button button = sectionView.findViewById(MfrViewIds.link_button);
                button.setText(linkText);
                // The button is made visible only in this branch; when there is no link, its
                // visibility stays as the layout defines it.
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new IntentLinkClickListener(this, link));
            }
            s = info.getFooter();
            textView = sectionView.findViewById(MfrViewIds.footer);
            textView.setText(s);
            textView.setVisibility((s != null) ? View.VISIBLE : View.GONE);
            sectionsView.addView(sectionView);
        }
        bindVersionViews(v);
        return v;
    }

    /**
     * Each lookup may return null when the inflated layout lacks that id, and such views are
     * skipped. Only a non-null extra-info text gets a click listener.
     */
    protected void bindVersionViews(View v) {
        TextView versionView = v.findViewById(MfrViewIds.app_version);
        if (versionView != null)
            versionView.setText(getAppVersionText());
        versionView = v.findViewById(MfrViewIds.mfr_version);
        if (versionView != null)
            versionView.setText(getMfrVersionText());
        versionView = v.findViewById(MfrViewIds.extra_info);
        if (versionView != null) {
            String extraInfo = getExtraInfoText();
            versionView.setText(extraInfo);
            if (extraInfo != null)
                versionView.setOnClickListener(new ServerConfigClickListener(this));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AboutPlugin plugin = getPlugin();
        if (plugin == null) {
            popBackStackIfNeeded();
            return;
        }
        // A plugin returning null items is replaced by one item with only its data text set, so
        // the screen shows the about_content string alone. Arrays.asList gives a fixed-size list.
        sections = plugin.getItems();
        if (sections == null)
            sections = Arrays.asList(
                    new AboutPlugin.AboutItem(
                            null,
                            null,
                            getString(R.string.about_content),
                            null,
                            null)
            );
    }

    /**
     * Shows an alert with the server host, the client id and one line per library from
     * MfrApplication. The dialog has only a close button and can be cancelled.
     */
    public static class ExtraInfoDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MfrApplication application = (MfrApplication) getActivity().getApplication();
            StringBuilder builder = new StringBuilder();
            String[] libraries = application.getLibraries();
            // No library list shows a single dash in the message.
            if (libraries == null) {
                builder.append('-');
            } else {
                // Entries of the form "qualified.Name:version" are shown as "Name version".
                for (String libraryVersion : libraries) {
                    int index = libraryVersion.indexOf(':');
                    // An entry without a colon is appended unchanged on its own line.
                    if (index == -1) {
                        builder.append(libraryVersion);
                        builder.append('\n');
                    } else {
                        String libraryName = libraryVersion.substring(0, index);
                        // Only the text after the last dot of the name is kept, and a name without
                        // a dot is used whole. The version is everything after the first colon, so
                        // "a.b.Parser:2.0:x" becomes "Parser 2.0:x".
                        int dotIndex = libraryName.lastIndexOf('.');
                        if (dotIndex != -1)
                            libraryName = libraryName.substring(dotIndex + 1);
                        String version = libraryVersion.substring(index + 1);
                        builder.append(libraryName);
                        builder.append(' ');
                        builder.append(version);
                        builder.append('\n');
                    }
                }
            }
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.about_extra_info_dialog_fmt, application.getServerHost(), application.getClientId(), builder.toString()))
                    .setNegativeButton(R.string.close_button_label, null)
                    .setCancelable(true)
                    .create();
        }
    }
}
