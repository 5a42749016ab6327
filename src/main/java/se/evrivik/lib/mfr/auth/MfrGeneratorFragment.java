/*
 * Shows a generator screen whose login field starts with the plugin's default text, and wires the
 * generate button to LoginFieldListener. onCreate reads the default text before onCreateView runs,
 * so the field is already filled when the view is built.
 */
package se.evrivik.lib.mfr.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.mfr.plugin.MfrAuthGeneratorPlugin;

/**
 * Provides a UI for generating MFR credentials.
 */
public class MfrGeneratorFragment extends PluginFragment<MfrAuthGeneratorPlugin> {

    /**
     * The plugin's default text; it stays null when there is no plugin, and it goes into
     * loginField, not passwordField.
     */
    private String savedPassword;

    TextView loginField;

    TextView passwordField;

    private Button generateButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final MfrAuthGeneratorPlugin plugin = getPlugin();
        if (plugin != null) {
            savedPassword = plugin.getDefaultText();
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.mfr_auth_generator_fragment, container, false);
        loginField = root.findViewById(MfrViewIds.login_field);
        passwordField = root.findViewById(MfrViewIds.password_field);
        generateButton = root.findViewById(MfrViewIds.generate_button);
        // The listener is attached only when both fields exist in the layout.
        if (loginField != null && passwordField != null) {
            loginField.setText(savedPassword);
            generateButton.setOnClickListener(new LoginFieldListener(this));
        }
        return root;
    }
}
