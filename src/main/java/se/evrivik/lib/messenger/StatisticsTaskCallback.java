/*
 * Result listener for StatisticsTask's report send: whatever the result code, it clears all
 * statistics except app stats and then marks the task complete.
 */
package se.evrivik.lib.messenger;

import se.evrivik.lib.mfr.statistics.StatisticsHelper;
import se.evrivik.lib.mfr.statistics.StatisticsTracker;

class StatisticsTaskCallback implements StatisticsTracker.ResultListener {
    final MfrConfigManager.StatisticsTask task;

    StatisticsTaskCallback(MfrConfigManager.StatisticsTask taskx) {
        task = taskx;
    }

    @Override
    public void onResult(StatisticsTracker.ResultListener.ResultCode result) {
        StatisticsHelper.getInstance(MfrApplication.getInstance()).clearExceptAppStats();
        task.complete();
    }
}
