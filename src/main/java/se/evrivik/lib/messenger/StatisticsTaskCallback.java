package se.evrivik.lib.messenger;

import se.evrivik.lib.mfr.statistics.StatisticsHelper;
import se.evrivik.lib.mfr.statistics.StatisticsHelper2;

class StatisticsTaskCallback implements StatisticsHelper2.ResultListener {
    final MfrConfigManager.StatisticsTask task;

    StatisticsTaskCallback(MfrConfigManager.StatisticsTask taskx) {
        task = taskx;
    }

    @Override
    public void onResult(StatisticsHelper2.ResultListener.ResultCode result) {
        StatisticsHelper.getInstance(MfrApplication.getInstance()).clearExceptAppStats();
        task.complete();
    }
}
