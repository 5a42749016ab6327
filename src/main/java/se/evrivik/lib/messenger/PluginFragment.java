package se.evrivik.lib.messenger;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.mfr.plugin.Plugin;

public class PluginFragment<T extends Plugin> extends PermissionFragment implements BackButtonHandler {
    //region fields
    private String backStackTag;
    //endregion

    //region attribute access

    @SuppressWarnings("SameReturnValue")
    public int getDefaultResultCode() {
        // Matches RESULT_OK (-1).
        return -1;
    }

    /**
     * Returns the tag used to pop this fragment off the back stack, or null if it has none.
     *
     * @return {@link String tag} or null.
     */
    public String getBackStackTag() {
        return backStackTag;
    }

    /**
     * Set the tag used to pop this fragment off the back stack.
     *
     * @param backStackTag Back stack tag.
     */
    public void setBackStackTag(String backStackTag) {
        this.backStackTag = backStackTag;
    }

    /**
     * Returns the plugin whose ID is in the arguments of this fragment; logs if it is not found.
     */
    public T getPlugin() {
        /* Get the plugin ID from bundle. */
        final String pluginId = getArguments().getString("se.evrivik.lib.mfr.PluginId");
        final MfrApplication application = (MfrApplication) getActivity().getApplication();
        @SuppressWarnings("unchecked")
        T plugin = (T) application.getPluginById(pluginId);
        if (plugin == null) {
            Logger.warn("Plugin not found, ID: " + pluginId, new Throwable());
        }
        return plugin;
    }

    /**
     * Test if the keyboard should be hidden when this fragment is popped.
     * <p>
     * Default is to hide the keyboard.
     */
    protected boolean shouldHideKeyboard() {
        return true;
    }

    @SuppressWarnings("SameReturnValue")
    protected boolean shouldPop() {
        return false;
    }

    public boolean keepsInstance() {
        return false;
    }

    public boolean isAvailable() {
        return true;
    }

    //endregion

    //region Navigation and lifecycle

    /**
     * Get the navigation helper of the hosting activity.
     */
    protected TaskHelper getNavigator() {
        // Assumes the host is MainActivity, unlike getHostListener, which checks.
        return ((MainActivity) getActivity()).getNavigationHelper();
    }

    /**
     * Get the header of the hosting activity, or null if this fragment is not hosted by {@link MainActivity}.
     */
    protected NavigationListener getHostListener() {
        return ((getActivity() instanceof MainActivity) ? ((MainActivity) getActivity()).getHeaderFragment() : null);
    }

    /**
     * Adds the listener to the hosting activity.
     */
    protected void registerListener(BackButtonHandler listener) {
        // Called from onResume and onPause, so only resumed fragments receive back presses.
        if ((getActivity() instanceof MainActivity)) {
            ((MainActivity) getActivity()).addListener(listener);
        }
    }

    /**
     * Removes the listener from the hosting activity.
     */
    protected void unregisterListener(BackButtonHandler listener) {
        if ((getActivity() instanceof MainActivity)) {
            ((MainActivity) getActivity()).removeListener(listener);
        }
    }

    /**
     * Check if this fragment was launched as a widget.
     * Returns true if the fragment was launched as a widget.
     */
    public boolean isWidget() {
        // False when the fragment has no arguments.
        Bundle bundle = getArguments();
        return (bundle != null) && bundle.getBoolean("se.evrivik.lib.mfr.Widget", false);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /* Launches a fragment of this plugin, with the request code in its arguments. */
    protected void launchForResult(int requestCode, Bundle arguments) {
        // The request code travels in the arguments, and this fragment is passed as the one to
        // receive the result.
        arguments.putInt("se.evrivik.lib.mfr.TargetRequest", requestCode);
        ((MfrApplication) this.getActivity().getApplication()).getPluginRegistry().launch(getPlugin(), arguments, this);
    }

    /**
     * Hide the keyboard of the focused view, or else of this fragment's view.
     */
    protected void hideKeyboard() {
        final View view = getView();
        if (view == null) return;

        // The focused view's window is preferred; the fragment's own view is the fallback.
        final View focus = view.findFocus();
        final InputMethodManager iMm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null) {
            iMm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        } else {
            iMm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Pop the back stack up to and including the entry with this fragment's tag, if it has one.
     */
    public void popBackStackIfNeeded() {
        // The keyboard is hidden even when there is no tag and nothing is popped.
        if (shouldHideKeyboard()) {
            hideKeyboard();
        }
        String tag = getBackStackTag();
        if (tag != null) {
            /* 1: the entry with the tag is popped too. */
            getActivity().getSupportFragmentManager().popBackStack(tag, 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the tag so popping still works after recreation.
        if (savedInstanceState != null) {
            backStackTag = savedInstanceState.getString("se.evrivik.lib.mfr.PluginFragment.StateKeyBackStackTag");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("se.evrivik.lib.mfr.PluginFragment.StateKeyBackStackTag", backStackTag);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerListener(this);
    }

    /**
     * Launches a fragment of this plugin with the given arguments.
     */
    public void navigateTo(Bundle bundle) {
        ((MfrApplication) this.getActivity().getApplication()).getPluginRegistry().launch(getPlugin(), bundle);
    }
    //endregion
}
