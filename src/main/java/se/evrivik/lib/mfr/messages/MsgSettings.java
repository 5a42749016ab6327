package se.evrivik.lib.mfr.messages;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import common.util.text.escape.EscapedStrings;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.PrefixedPreferences;
import se.evrivik.lib.mfr.settings.MultiSelectSetting;
import se.evrivik.lib.mfr.settings.Setting;
import se.evrivik.lib.mfr.settings.SettingsGroup;

/**
 * Settings of the message plugin: the message groups the user wants messages from.
 */
public class MsgSettings extends SettingsGroup
{
    private static MsgSettings instance;

    /**
     * Returns the singleton instance, creating it on first use.
     */
    public static MsgSettings getInstance()
    {
        if (instance == null)
        {
            instance = new MsgSettings();
        }
        return instance;
    }

    /**
     * Told when the settings have been saved.
     */
    public interface SettingsListener
    {
        void onSettingsChanged(MsgSettings settings);
    }

    /**
     * The chosen message groups (ids), plus the id and name of each group that has been offered to the user.
     */
    public static class GroupFilter extends MultiSelectSetting
    {
        /** Offered group id to group name. */
        private final LinkedHashMap<String, String> known = new LinkedHashMap<>();

        GroupFilter()
        {
            super("msg_group_filter", null);
        }

        private String getKnownKey()
        {
            return getKey() + "_known";
        }

        /**
         * The ids of the chosen groups.
         */
        public Set<String> getGroupIds()
        {
            return getSelected();
        }

        /**
         * The names of the chosen groups.
         */
        public Iterable<String> getGroupNames()
        {
            final List<String> names = new ArrayList<>();

            for (String id : getSelected())
            {
                final String name = known.get(id);

                if (name != null)
                {
                    names.add(name);
                }
            }
            return names;
        }

        /**
         * True if the group has been offered to the user.
         */
        public boolean isKnown(final String groupId)
        {
            return known.containsKey(groupId);
        }

        Map<String, String> getKnown()
        {
            return known;
        }

        void setKnown(final Map<String, String> groups)
        {
            known.clear();
            known.putAll(groups);
        }

        @Override
        public void loadFrom(final PrefixedPreferences store)
        {
            super.loadFrom(store);

            final List<String> pairs = new ArrayList<>();

            known.clear();
            EscapedStrings.split(pairs, store.getString(getKnownKey(), null), '\\', ',');
            for (String pair : pairs)
            {
                final List<String> idAndName = new ArrayList<>();

                EscapedStrings.split(idAndName, pair, '\\', ':');
                if (idAndName.size() == 2)
                {
                    known.put(idAndName.get(0), idAndName.get(1));
                }
            }
        }

        @Override
        public void saveTo(final PrefixedPreferences store)
        {
            super.saveTo(store);

            final List<String> pairs = new ArrayList<>();

            for (Map.Entry<String, String> entry : known.entrySet())
            {
                final List<String> idAndName = new ArrayList<>();

                idAndName.add(entry.getKey());
                idAndName.add(entry.getValue());
                pairs.add(EscapedStrings.join(idAndName, '\\', ':'));
            }
            store.putString(getKnownKey(), EscapedStrings.join(pairs, '\\', ','));
        }
    }

    /**
     * Shows the message groups as check boxes and applies the user's choice to the settings.
     */
    public static class FilterSettingsView
    {
        private static final String KEY_SELECTION = "se.evrivik.lib.mfr.messages.MsgSettings.Filter";

        private static final String KEY_GROUPS = "se.evrivik.lib.mfr.messages.MsgSettings.FilterGroups";

        private MsgSettings settings;

        private ViewGroup container;

        private MultiSelectSetting.MultiSelectView filterView;

        /** Shown group id to group name. */
        private HashMap<String, String> groups = new LinkedHashMap<>();

        public FilterSettingsView()
        {
        }

        /**
         * Binds to the settings and to the container view msg_settings_filter_category inside the root view.
         */
        public void init(final MsgSettings settings, final View rootView, final LayoutInflater inflater)
        {
            this.settings = settings;
            container = rootView.findViewById(MfrViewIds.msg_settings_filter_category);
        }

        /**
         * Sets the groups to offer. Groups that were not offered before start out chosen.
         */
        public void setGroups(final List<MessageGroup> messageGroups)
        {
            final Set<String> selection = new HashSet<>(filterView != null
                                                        ? filterView.getSelected()
                                                        : settings.filter.getSelected());

            groups = new LinkedHashMap<>();
            settings.filter.clearOptions();
            for (MessageGroup group : messageGroups)
            {
                final String label = (group.getLabel() != null) ? group.getLabel() : group.getName();

                groups.put(group.getId(), group.getName());
                settings.filter.addOption(group.getId(), label);
                if (!settings.filter.isKnown(group.getId()))
                {
                    selection.add(group.getId());
                }
            }
            filterView = new MultiSelectSetting.MultiSelectView(settings.filter);
            filterView.setSelected(selection);
        }

        /**
         * Creates the check boxes of the offered groups.
         */
        public void inflate(final LayoutInflater inflater)
        {
            if (container == null)
            {
                return;
            }
            container.removeAllViews();
            if (filterView != null)
            {
                filterView.bind(inflater, container);
            }
        }

        /**
         * Removes the check boxes.
         */
        public void clear()
        {
            if (container != null)
            {
                container.removeAllViews();
            }
        }

        /**
         * Applies the user's choice to the settings.
         *
         * @return true if the settings changed.
         */
        public boolean apply(final MsgSettings settings)
        {
            if (filterView == null)
            {
                return false;
            }

            final Set<String> selection = new HashSet<>(filterView.getSelected());

            selection.retainAll(groups.keySet());
            boolean changed = !selection.equals(settings.filter.getSelected())
                              || !groups.equals(settings.filter.getKnown());

            if (changed)
            {
                settings.filter.setSelected(selection);
                settings.filter.setKnown(groups);
            }
            return changed;
        }

        public void saveState(final Bundle outState)
        {
            if (filterView != null)
            {
                filterView.saveState(outState, KEY_SELECTION);
                outState.putSerializable(KEY_GROUPS, groups);
            }
        }

        @SuppressWarnings("unchecked")
        public void restoreState(final Bundle savedState)
        {
            if (savedState != null && savedState.containsKey(KEY_GROUPS))
            {
                groups = (HashMap<String, String>) savedState.getSerializable(KEY_GROUPS);
                filterView = new MultiSelectSetting.MultiSelectView(settings.filter);
                filterView.restoreState(savedState, KEY_SELECTION);
            }
        }
    }

    /**
     * The chosen message groups.
     */
    public final GroupFilter filter = new GroupFilter();

    private final Setting[] settingItems = new Setting[]{filter};

    private final ArrayList<SettingsListener> listeners = new ArrayList<>();

    private MsgSettings()
    {
    }

    /**
     * The preferences the settings are kept in.
     */
    public PrefixedPreferences getStore(final Context context)
    {
        return ((MfrApplication) context.getApplicationContext()).getPreferences();
    }

    /**
     * True if the group has never been offered to the user, who thus could not choose it; messages to such
     * groups are shown.
     */
    public boolean isGroupHidden(final String groupId)
    {
        return !filter.isKnown(groupId);
    }

    public void addListener(final SettingsListener listener)
    {
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public void removeListener(final SettingsListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    protected Setting[] getSettings()
    {
        return settingItems;
    }

    @Override
    public void saveSettings(final Context context)
    {
        super.saveSettings(context);
        for (SettingsListener listener : new ArrayList<>(listeners))
        {
            try
            {
                listener.onSettingsChanged(this);
            }
            catch (RuntimeException e)
            {
                Logger.warn("Error during callback to settings listener.", e);
            }
        }
    }
}
