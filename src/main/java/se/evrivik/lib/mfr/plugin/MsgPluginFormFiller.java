/*
 * Fills a registration request with the message plugin's settings. It adds a replace save mode,
 * the plugin id, and each group name from the current message filter as an indexed parameter.
 */
package se.evrivik.lib.mfr.plugin;

import se.evrivik.lib.mfr.messages.MsgSettings;
import se.evrivik.lib.mfr.registration.RegistrationRequest;

class MsgPluginFormFiller implements common.event.core.dispatch.Dispatcher.Listener<RegistrationRequest> {
    final MsgPlugin plugin;

    MsgPluginFormFiller(MsgPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onEvent(RegistrationRequest request) {
        MsgSettings settings = MsgSettings.getInstance();

        request.addParam("message_savemode", "replace");
        request.addParam("message_plugin_id", plugin.getId());
        // Indices start at zero and follow the order of getGroupNames, giving
        // message_groupname[0], message_groupname[1] and so on.
        int idx = 0;
        for (String key : settings.filter.getGroupNames()) {
            request.addParam("message_groupname[" + idx + "]", key);
            idx++;
        }

        return false;
    }
}
