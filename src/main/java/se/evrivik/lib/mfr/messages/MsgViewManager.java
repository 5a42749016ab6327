/*
 * Wires the messaging UI into a host screen. attachViews sets up the alert box and the badge from
 * one root view, and start then loads alert messages and refreshes the badge. Each part is created
 * only when the host mode allows it and the host has a MsgPlugin; start skips any part left null.
 * attachViews must run before start for anything to happen.
 */
package se.evrivik.lib.mfr.messages;

import android.view.View;

import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.mfr.plugin.MsgPlugin;

public class MsgViewManager  {

    private MsgBadge badge;
    private MsgBoxController msgBox;

    protected final MfrApplication host;

    public MsgViewManager(MfrApplication host) {
        this.host = host;
    }

    /**
     * Shown only in test mode; each call creates a new badge for the given view.
     */
    private void initBadge(View view) {

        if (!host.isTestMode()) {
            return;
        }

        final MsgPlugin plugin = getMsgPlugin();

        if (plugin != null) {

            final View badgeView = view.findViewById(MfrViewIds.msg_badge);

            badgeView.setVisibility(View.VISIBLE);
            badge = new MsgBadge(host, badgeView, plugin);
        }
    }

    /**
     * Initialize the message box controller.
     *
     * @param view The view containing the message box.
     */
    private void initMsgBox(View view) {

        // Message box is only implemented in strict
        // mode.
        if (!host.isStrictMode()) {
            return;
        }

        // Attach the plugin if availablec
        if (msgBox == null) {

            final MsgPlugin plugin = getMsgPlugin();

            if (plugin != null) {
                msgBox = new MsgBoxController(view.getContext(), host, plugin);
            }
        }

        // Attach to the message box view.
        if (msgBox != null) {
            msgBox.attach(view.findViewById(MfrViewIds.msg_box));
        }
    }

    public void attachViews(View view) {
        initMsgBox(view);
        initBadge(view);
    }

    public void start(){
        if (msgBox != null) {
            msgBox.start();
        }
        if (badge != null) {
            badge.refresh();
        }
    }

    private MsgPlugin getMsgPlugin() {
        return host.getPluginByClass(MsgPlugin.class);
    }
}
