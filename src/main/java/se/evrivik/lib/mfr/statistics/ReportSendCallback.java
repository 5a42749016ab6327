package se.evrivik.lib.mfr.statistics;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.task.Task;

/**
 * Handles callback from attempt to send report.
 *
 */
class ReportSendCallback implements Task.TaskListener {

    /** Report ID to delete when sent */
    final long reportId;

    /** Action to call back */
    final StatisticsHelper2.ResultListener listener;

    /** Instance owning this listener. */
    final StatisticsHelper2 owner;

    /**
     * Store local copy of values.
     */
    ReportSendCallback(StatisticsHelper2 owner, long reportId, StatisticsHelper2.ResultListener listener) {

        this.owner      = owner;
        this.reportId   = reportId;
        this.listener   = listener;
    }


    @Override
    public void onSuccess() {
        owner.deleteReport(reportId);
        if(StatisticsHelper2.DEBUG)
            Logger.debug("Sent and deleted statistics report " + reportId);
        if(listener != null) listener.onResult(StatisticsHelper2.ResultListener.ResultCode.SENT);
    }


    @Override
    public void onFailure() {
        if(StatisticsHelper2.DEBUG)
            Logger.debug("Could not send statistics report " + reportId);
        if(listener != null) listener.onResult(StatisticsHelper2.ResultListener.ResultCode.FAILED);
    }
}
