/*
 * Lists the progress states seen while polling a BankID login; LoginTask publishes each polled
 * state except COMPLETE and USER_REQ.
 */
package se.evrivik.lib.cgi.bankid;

public enum BankIdProgressStatus {
	COMPLETE(StringResources.cgi_bankid_progress_status_complete),
	USER_SIGN(StringResources.cgi_bankid_progress_status_user_sign),
	OUTSTANDING_TRANSACTION(StringResources.cgi_bankid_progress_status_outstanding_transaction),
	NO_CLIENT(StringResources.cgi_bankid_progress_status_no_client),
	USER_REQ(StringResources.cgi_bankid_progress_status_user_req),
	STARTED(StringResources.cgi_bankid_progress_status_started),
	/**
	 * LoginTask uses this in place of OUTSTANDING_TRANSACTION when the login options enable auto
	 * start.
	 */
	OUTSTANDING_TRANSACTION_AUTOSTART(StringResources.cgi_bankid_progress_status_outstanding_transaction_autostart),
	UNKNOWN(StringResources.cgi_bankid_progress_status_unknown);

	public final int code;

	BankIdProgressStatus(int code) {
		this.code = code;
	}

}
