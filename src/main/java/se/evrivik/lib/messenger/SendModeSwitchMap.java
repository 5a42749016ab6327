/*
 * Tables that turn enum ordinals into fixed case numbers for switches over
 * SendMessagePlugin.ShowCondition and SendMessageFragment.SendState. Both arrays are sized from
 * values() when the class loads, and any constant left unset reads as 0.
 */
package se.evrivik.lib.messenger;

import se.evrivik.lib.mfr.plugin.SendMessagePlugin;

/* Ordinal tables for switches over SendMessagePlugin.ShowFrequency and SendMessageFragment.SendMode. */
class SendModeSwitchMap {
    /**
     * Indexed by ShowCondition ordinal; NEVER through ONCE_PER_INSTANCE map to 1 through 6 in the
     * order assigned below.
     */
    static final int[] showFrequencyOrdinals = new int[SendMessagePlugin.ShowCondition.values().length];
    static final int[] sendModeOrdinals;

    static {
        // Each slot sits in its own try, so a constant missing at run time throws NoSuchFieldError
        // for that slot only and leaves it at 0.
        try {
            showFrequencyOrdinals[SendMessagePlugin.ShowCondition.NEVER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            showFrequencyOrdinals[SendMessagePlugin.ShowCondition.ALWAYS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            showFrequencyOrdinals[SendMessagePlugin.ShowCondition.EACH_LAUNCH_PER_INSTANCE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            showFrequencyOrdinals[SendMessagePlugin.ShowCondition.EACH_LAUNCH_PER_TYPE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            showFrequencyOrdinals[SendMessagePlugin.ShowCondition.ONCE_PER_TYPE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            showFrequencyOrdinals[SendMessagePlugin.ShowCondition.ONCE_PER_INSTANCE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // IDLE, SETTINGS and SENDING map to 1, 2 and 3.
        sendModeOrdinals = new int[SendMessageFragment.SendState.values().length];
        try {
            sendModeOrdinals[SendMessageFragment.SendState.IDLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            sendModeOrdinals[SendMessageFragment.SendState.SETTINGS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            sendModeOrdinals[SendMessageFragment.SendState.SENDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
