package se.evrivik.lib.messenger;

import se.evrivik.lib.mfr.plugin.SendMessagePlugin;

/* Ordinal tables for switches over SendMessagePlugin.ShowFrequency and SendMessageFragment.SendMode. */
class SendModeSwitchMap {
    static final int[] showFrequencyOrdinals = new int[SendMessagePlugin.ShowFrequency.values().length];
    static final int[] sendModeOrdinals;

    static {
        try {
            showFrequencyOrdinals[SendMessagePlugin.ShowFrequency.NEVER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            showFrequencyOrdinals[SendMessagePlugin.ShowFrequency.ALWAYS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            showFrequencyOrdinals[SendMessagePlugin.ShowFrequency.EACH_LAUNCH_PER_INSTANCE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            showFrequencyOrdinals[SendMessagePlugin.ShowFrequency.EACH_LAUNCH_PER_TYPE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            showFrequencyOrdinals[SendMessagePlugin.ShowFrequency.ONCE_PER_TYPE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            showFrequencyOrdinals[SendMessagePlugin.ShowFrequency.ONCE_PER_INSTANCE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        sendModeOrdinals = new int[SendMessageFragment.SendMode.values().length];
        try {
            sendModeOrdinals[SendMessageFragment.SendMode.IDLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            sendModeOrdinals[SendMessageFragment.SendMode.SETTINGS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            sendModeOrdinals[SendMessageFragment.SendMode.SENDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
