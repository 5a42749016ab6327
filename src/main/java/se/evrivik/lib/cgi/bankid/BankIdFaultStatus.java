/*
 * Lists the fault outcomes of a BankID login. LoginTask turns the server's fault name into a
 * constant with valueOf, treats a missing name as OK and an unparsable response as UNKNOWN, and
 * puts the constant's name into its result intent.
 */
package se.evrivik.lib.cgi.bankid;

public enum BankIdFaultStatus {
	INVALID_PARAMETERS(StringResources.cgi_bankid_fault_status_invalid_parameters),
	ACCESS_DENIED_RP(StringResources.cgi_bankid_fault_status_access_denied_rp),
	RETRY(StringResources.cgi_bankid_fault_status_retry),
	INTERNAL_ERROR(StringResources.cgi_bankid_fault_status_internal_error),
	/**
	 * ALREADY_COLLECTED and TIMEOUT share one StringResources value, so their code fields are
	 * equal and cannot tell the two apart.
	 */
	ALREADY_COLLECTED(StringResources.cgi_bankid_fault_status_not_used),
	EXPIRED_TRANSACTION(StringResources.cgi_bankid_fault_status_expired_transaction),
	TIMEOUT(StringResources.cgi_bankid_fault_status_not_used),
	USER_CANCEL(StringResources.cgi_bankid_fault_status_user_cancel),
	CLIENT_ERR(StringResources.cgi_bankid_fault_status_client_err),
	CERTIFICATE_ERR(StringResources.cgi_bankid_fault_status_certificate_err),
	CANCELLED(StringResources.cgi_bankid_fault_status_cancelled),
	START_FAILED(StringResources.cgi_bankid_fault_status_start_failed),
	ALREADY_IN_PROGRESS(StringResources.cgi_bankid_fault_status_already_in_progress),
	OK(StringResources.cgi_bankid_fault_status_ok),
	UNKNOWN(StringResources.cgi_bankid_fault_status_unknown);

	public final int code;

	BankIdFaultStatus(int code) {
		this.code = code;
	}

}
