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
    final StatisticsTracker.ResultListener listener;

    /** Instance owning this listener. */
    final StatisticsTracker owner;

    /**
     * Store local copy of values.
     */
    ReportSendCallback(StatisticsTracker owner, long reportId, StatisticsTracker.ResultListener listener) {

        this.owner      = owner;
        this.reportId   = reportId;
        this.listener   = listener;
    }


    @Override
    public void onSuccess() {
        // Delete the stored report only after a confirmed send. A failed send keeps it stored for
        // a later attempt.
        owner.deleteReport(reportId);
        if(StatisticsTracker.DEBUG)
            Logger.debug("Sent and deleted statistics report " + reportId);
        // The listener is optional. When present, it is told only after the report has been
        // deleted.
        if(listener != null) listener.onResult(StatisticsTracker.ResultListener.ResultCode.SENT);
    }


    @Override
    public void onFailure() {
        if(StatisticsTracker.DEBUG)
            Logger.debug("Could not send statistics report " + reportId);
        // The report is left in place here, so it can be sent again later.
        if(listener != null) listener.onResult(StatisticsTracker.ResultListener.ResultCode.FAILED);
    }
}
