package se.evrivik.lib.cgi.bankid;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.net.HttpRequestFactory;
import se.evrivik.lib.common.net.HttpRequestListener;
import se.evrivik.lib.messenger.TaskHelper;
import se.evrivik.lib.mfr.auth.AuthTestHooks;

/**
 * Posts the init request, optionally launches the BankID app, then polls collect every 3 seconds
 * until COMPLETE, a fault, or cancellation.
 */
public class LoginTask extends LoginTaskBase {
	public static final String EXTRA_PROGRESS_STATUS_NAME = "LoginTaskExtraProgressStatusName";
	public static final String EXTRA_LOGIN_RESULT_NAME = "LoginTaskExtraLoginResultName";
	public static final String EXTRA_OCSP_RESPONSE = "LoginTaskExtraOcspResponse";
	public static final String EXTRA_SIGNATURE = "LoginTaskExtraSignature";
	public static final String EXTRA_USERINFO = "LoginTaskExtraUserInfo";

	private static final String PATH_COLLECT = "CollectRequest";
	private static final String PATH_INITIALIZE = "InitializeAuthenticationProcess";

	private static final String JSON_COLLECT_RESPONSE = "CollectResponse";
	private static final String JSON_COLLECT_SIGNATURE = "signatureField";
	private static final String JSON_COLLECT_USER_INFO = "attributesField";

	private static final String JSON_FAULT_STATUS = "FaultStatusAsString";
	private static final String JSON_INIT_AUTOSTART_TOKEN = "autoStartTokenField";
	private static final String JSON_INIT_ORDER_REF = "orderRefField";

	private static final String JSON_PROGRESS_STATUS = "ProgressStatusAsString";

	private static final String JSON_USER_INFO_NAME = "nameField";
	private static final String JSON_USER_INFO_VALUE = "valueField";

	private static final String SCHEME_BANKID = "bankid";
	private static final String SCHEME_BANKID_PACKAGE = "com.bankid.bus";

	private static final String USERINFO_NAME_OCSP_RESPONSE = "Validation.ocsp.response";

	private static final String WWW_AUTHORIZATION = "Authorization";

	private final AuthHeaderWriter authWriter;

	private final int requestCode;

	private final TaskHelper.TaskClientId resultKey;

	private final boolean showProgress;

	private final TaskHelper host;

	private final LoginInput authOptions;

	private Uri initUri;

	private Uri collectUri;

	/**
	 * @param host         Hosting activity.
	 * @param clientKey    Key identifying the client invoking this task.
	 * @param requestCode  Identify the result in the callback.
	 * @param url          The CGI.se server URL.
	 * @param apiKey       API authorization key.
	 * @param displayName  Display name identifying the service.
	 * @param authOptions  Login options.
	 * @param showProgress If the progress dialog will be shown.
	 */
	public LoginTask(TaskHelper host, TaskHelper.TaskClientId clientKey, boolean showProgress, int requestCode, Uri url, String apiKey,
					 String displayName, LoginInput authOptions) {
		this.host = host;
		this.resultKey = clientKey;
		this.showProgress = showProgress;
		this.requestCode = requestCode;
		// The '/' separators give the path segments
		// InitializeAuthenticationProcess/displayName/personal number under the server URL.
		this.initUri = Uri.withAppendedPath(url, PATH_INITIALIZE + '/' + displayName + '/' + authOptions.getPersonalNumber());
		// The order reference is not known yet. doInBackground appends it once before polling.
		this.collectUri = Uri.withAppendedPath(url, PATH_COLLECT + '/' + displayName);
		this.authOptions = authOptions;

		this.authWriter = new AuthHeaderWriter(apiKey);
	}

	/**
	 * Parse the fault status.
	 *
	 * @param responseJson The Json response containing fault status.
	 * @return Fault status extracted from response;
	 */
	private BankIdFaultStatus parseFaultStatus(String responseJson) {
		String faultStatusName;
		if (responseJson != null) {
			try {
				JSONObject response = new JSONObject(responseJson);

				faultStatusName = JsonUtils.getStringOrNull(response, JSON_FAULT_STATUS);

				// A response with no fault field counts as OK. A name with no matching constant
				// throws inside the try and yields UNKNOWN.
				return (faultStatusName == null) ? BankIdFaultStatus.OK : BankIdFaultStatus.valueOf(faultStatusName);
			} catch (Exception ex) {
				Logger.error("Error parsing poll response for fault status", ex);
			}
		}

		// Reached for a null response, meaning a failed request. The poll loop treats UNKNOWN as a
		// fault and stops.
		return BankIdFaultStatus.UNKNOWN;
	}

	/**
	 * Parse the OCSP response data item from the poll response.
	 *
	 * @param responseJson polling response.
	 * @return The Base64 encoded object. Null if OCSP data was not found.
	 */
	private String parseOcspResponse(String responseJson) {
		if (responseJson != null) {
			try {
				JSONObject response = new JSONObject(responseJson);
				JSONArray attributes = response.getJSONObject(JSON_COLLECT_RESPONSE).getJSONArray(JSON_COLLECT_USER_INFO);

				for (int i = 0; i < attributes.length(); i++) {
					JSONObject attr = attributes.getJSONObject(i);
					String name = JsonUtils.getStringOrNull(attr, JSON_USER_INFO_NAME);
					String value = JsonUtils.getStringOrNull(attr, JSON_USER_INFO_VALUE);

					// The first attribute with this name and a non-null value wins, and later
					// duplicates are ignored.
					if (USERINFO_NAME_OCSP_RESPONSE.equals(name) && (value != null)) {
						return value;
					}
				}
			} catch (Exception ex) {
				Logger.error("Error parsing poll response for OCSP-response", ex);
			}
		}

		return null;
	}

	/**
	 * Parse the order reference from the login response.
	 *
	 * @param responseJson The response Json.
	 * @return orderRef parameter used in poll request.
	 */
	private String parseOrderRef(String responseJson) {
		if (responseJson != null) {
			try {
				JSONObject response = new JSONObject(responseJson);
				return response.getString(JSON_INIT_ORDER_REF);
			} catch (Exception ex) {
				Logger.error("Error parsing login response for order ref", ex);
			}
		}

		return null;
	}

	/**
	 * Parse the progress indication from response status and the auto start option.
	 *
	 * @param responseJson returned from poll request.
	 * @return Authenticate progress information in response.
	 */
	private BankIdProgressStatus parseProgressStatus(String responseJson) {
		if (responseJson != null) {
			try {
				JSONObject response = new JSONObject(responseJson);
				BankIdProgressStatus progressStatus;

				// A missing field or unknown name yields UNKNOWN. The loop publishes UNKNOWN and
				// keeps polling.
				progressStatus = BankIdProgressStatus.valueOf(response.getString(JSON_PROGRESS_STATUS));

				// Lets the progress UI tell waiting for the app on this device apart from waiting
				// elsewhere.
				if (progressStatus == BankIdProgressStatus.OUTSTANDING_TRANSACTION && authOptions.isAutoStart()) {
					progressStatus = BankIdProgressStatus.OUTSTANDING_TRANSACTION_AUTOSTART;
				}

				return progressStatus;
			} catch (Exception ex) {
				Logger.error("Error parsing poll response for progress status", ex);
			}
		}

		return BankIdProgressStatus.UNKNOWN;
	}

	/**
	 * Parse the signature data item from the poll response.
	 *
	 * @param responseJson polling response.
	 * @return The signature. Null if the signature was not found.
	 */
	private String parseSignature(String responseJson) {
		if (responseJson != null) {
			try {
				JSONObject response = new JSONObject(responseJson);
				return response.getJSONObject(JSON_COLLECT_RESPONSE).getString(JSON_COLLECT_SIGNATURE);
			} catch (Exception ex) {
				Logger.error("Error parsing poll response for signature", ex);
			}
		}

		return null;
	}

	/**
	 * Parse user information in response.
	 *
	 * @param responseJson Response received from the CGI BankID server.
	 * @return User information items, or null if none were found.
	 */
	private EnumMap<CertField, String> parseUserInfo(String responseJson) {
		if (responseJson != null) {
			try {
				JSONObject response = new JSONObject(responseJson);
				JSONArray attributes = response.getJSONObject(JSON_COLLECT_RESPONSE).getJSONArray(JSON_COLLECT_USER_INFO);
				EnumMap<CertField, String> userInfo = new EnumMap<>(CertField.class);

				for (int i = 0; i < attributes.length(); i++) {
					JSONObject attr = attributes.getJSONObject(i);
					String name = JsonUtils.getStringOrNull(attr, JSON_USER_INFO_NAME);
					String value = JsonUtils.getStringOrNull(attr, JSON_USER_INFO_VALUE);
					// Attributes whose name maps to no key, or that have no value, are skipped.
					CertField key = CertField.fromAttributeName(name);

					if ((key != null) && (value != null)) {
						// A repeated name overwrites the earlier value.
						userInfo.put(key, value);
					}
				}

				// Returns null rather than an empty map, so callers see the same absence as on a
				// parse failure.
				if (!userInfo.isEmpty()) {
					return userInfo;
				}
			} catch (Exception ex) {
				Logger.error("Error parsing poll response for user info", ex);
			}
		}

		return null;
	}

	/**
	 * Send poll message to server.
	 *
	 * @param orderRef order reference of the polled transaction.
	 * @return the response received from the server.
	 */
	private String postPollRequest(String orderRef) {
		try {
			HttpRequestFactory.HttpRequest request;
			int httpStatus;

			// The body is empty, because the order reference travels in the collect URI path.
			request = (new HttpRequestFactory(this.authWriter)).createPostJson(this.collectUri, "");
			request.setBinary(true);
			request.execute();
			httpStatus = request.getResponseCode();

			// The test hook may replace the real status before the success check.
			if (AuthTestHooks.TEST_MODE) {
				httpStatus = AuthTestHooks.getStatus(AuthTestHooks.ServerType.AUTH_PROVIDER, httpStatus, this);
			}

			// Any non-success status returns null, which parseFaultStatus turns into UNKNOWN and
			// so ends polling.
			if (HttpRequestFactory.isSuccessCode(httpStatus)) {
				return new String(request.getBody(), "UTF-8");
			}
		} catch (Exception ex) {
			Logger.error("Error posting poll request", ex);
		}

		return null;
	}

	/**
	 * Perform the login process:
	 * <p>
	 * Launch BankID application.
	 * Collect authentication states until completed or failed.
	 *
	 * @param params not used.
	 * @return Error code as {@linkplain Intent} parameter. See: {@linkplain #EXTRA_LOGIN_RESULT_NAME}
	 */
	@Override
	protected Intent doInBackground(Void... params) {
		Intent result;
		String response;
		String orderRef;

		// Post the login request to the initiate URI.
		response = postLoginRequest();

		// Extract the order reference from response.
		orderRef = parseOrderRef(response);

		// Launch BankID application when auto start is enabled.
		if ((orderRef != null) && this.authOptions.isAutoStart()) {
			Uri bankidUri = getBankidUri(parseAutostartToken(response));
			Intent autostartIntent;

			autostartIntent = new Intent();
			// Restricts the intent to that package. If it is not installed,
			// ActivityNotFoundException ends the task with START_FAILED.
			autostartIntent.setPackage(SCHEME_BANKID_PACKAGE);
			autostartIntent.setAction(Intent.ACTION_VIEW);
			autostartIntent.setData(bankidUri);

			try {
				this.host.startActivity(autostartIntent);
				Logger.info("Autostarted BankID app with URI: " + bankidUri);
			} catch (ActivityNotFoundException ex) {
				Logger.info("Failed to autostart BankID app with URI: " + bankidUri);
				return createResultIntent(BankIdFaultStatus.START_FAILED);
			}
		}

		// Loop until logged in or aborted.
		if (orderRef != null) {
			String pollResponse;
			BankIdFaultStatus faultStatus;
			BankIdProgressStatus progressStatus;

			// Appended once, outside the loop, so each poll hits collectUri/displayName/orderRef
			// without repeating segments.
			this.collectUri = Uri.withAppendedPath(this.collectUri, orderRef);

			do {
				pollResponse = postPollRequest(orderRef);
				faultStatus = parseFaultStatus(pollResponse);

				if (faultStatus == BankIdFaultStatus.OK) {
					progressStatus = parseProgressStatus(pollResponse);

					switch (progressStatus) {
						case COMPLETE:
							result = createResultIntent(BankIdFaultStatus.OK);
							result.putExtra(EXTRA_SIGNATURE, parseSignature(pollResponse));
							result.putExtra(EXTRA_OCSP_RESPONSE, parseOcspResponse(pollResponse));
							result.putExtra(EXTRA_USERINFO, parseUserInfo(pollResponse));
							return result;

						// USER_REQ is not listed and falls to default. Polling continues, but no
						// progress is published.
						case NO_CLIENT:
						case OUTSTANDING_TRANSACTION:
						case OUTSTANDING_TRANSACTION_AUTOSTART:
						case STARTED:
						case USER_SIGN:
						case UNKNOWN:
							publishProgress(progressStatus);
							break;

						default:
							break;
					}
				} else {
					// Any fault other than OK, including UNKNOWN from a failed request, ends the
					// task.
					result = createResultIntent(faultStatus);
					return result;
				}

				// wait needs this object's monitor, or it throws IllegalMonitorStateException. An
				// interrupt from cancel(true) ends the wait early, and the loop condition then
				// sees the cancellation.
				synchronized (this) {
					try {
						wait(3000);
					} catch (InterruptedException ignored) {
					}
				}
			} while (!isCancelled());

			// Only reached after cancellation. AsyncTask then calls onCancelled instead of
			// onPostExecute, so this null is never read there.
			result = null;
		} else {
			// Covers both a failed init request and a response without an order reference.
			result = createResultIntent(BankIdFaultStatus.INVALID_PARAMETERS);
		}

		return result;
	}

	/**
	 * Show progress dialog.
	 */
	@Override
	protected void onPreExecute() {
		if (this.showProgress) {
			this.host.showBusyDialogById(StringResources.mfr_auth_login_message, this.resultKey, null);
		}
	}

	/**
	 * Send login message to server.
	 *
	 * @return the response received from the server.
	 */
	private String postLoginRequest() {
		try {
			HttpRequestFactory.HttpRequest request;
			int httpStatus;

			request = (new HttpRequestFactory(this.authWriter)).createPostJson(this.initUri, "");
			request.setBinary(true);
			request.execute();
			httpStatus = request.getResponseCode();

			if (AuthTestHooks.TEST_MODE) {
				httpStatus = AuthTestHooks.getStatus(AuthTestHooks.ServerType.AUTH_PROVIDER, httpStatus, this);
			}

			if (HttpRequestFactory.isSuccessCode(httpStatus)) {
				return new String(request.getBody(), "UTF-8");
			}
		} catch (Exception ex) {
			Logger.error("Error posting login data", ex);
		}

		return null;
	}

	/**
	 * Construct URI for autostarting BankID app on same device.
	 *
	 * @param autostartToken Authentication parameter based on HTTP response from server.
	 * @return State and parameters specified in URI.
	 */
	private Uri getBankidUri(String autostartToken) {
		StringBuilder uriBuilder = new StringBuilder(SCHEME_BANKID).append(":///?");

		uriBuilder.append("autostarttoken=").append(autostartToken);

		String uri = uriBuilder.toString();

		return Uri.parse(uri);
	}

	/**
	 * Parse autostart token from login response.
	 *
	 * @param responseJson Json response received from login post.
	 * @return autostartToken parameter to be used autostarting the BankID app.
	 */
	private String parseAutostartToken(String responseJson) {
		if (responseJson != null) {
			try {
				JSONObject response = new JSONObject(responseJson);
				return response.getString(JSON_INIT_AUTOSTART_TOKEN);
			} catch (Exception ex) {
				Logger.error("Error parsing login response for autostart token", ex);
			}
		}

		return null;
	}

	/**
	 * Create intent extra containing result code.
	 *
	 * @param faultStatus Error code to identify faults.
	 * @return A new instance of {@linkplain Intent}.
	 */
	private Intent createResultIntent(BankIdFaultStatus faultStatus) {
		Intent result;

		result = new Intent();
		// The name is read back with valueOf in onPostExecute, so it must stay a constant name.
		result.putExtra(EXTRA_LOGIN_RESULT_NAME, faultStatus.name());

		return result;
	}

	/**
	 * Update the progress dialog UI.
	 *
	 * @param stage Progress steps.
	 */
	@Override
	protected void onProgressUpdate(BankIdProgressStatus... stage) {
		if ((stage != null) && (stage.length != 0)) {
			// Progress values may arrive batched. Only the latest one is forwarded.
			BankIdProgressStatus currentStage = stage[stage.length - 1];
			Intent data;

			data = new Intent();
			data.putExtra(EXTRA_PROGRESS_STATUS_NAME, currentStage.name());

			// Result code -2 marks a progress update. The final result uses RESULT_OK (-1) or -3.
			this.host.deliverResult(this.resultKey, this.requestCode, -2, data);
		}
	}

	/**
	 * Process the result, closing the progress UI if necessary.
	 *
	 * @param result Containing parameter as described in {@linkplain #doInBackground(Void...)}
	 */
	@Override
	protected void onPostExecute(Intent result) {
		// The result is non-null here, because the cancelled path never reaches onPostExecute.
		BankIdFaultStatus status = BankIdFaultStatus.valueOf(result.getStringExtra(EXTRA_LOGIN_RESULT_NAME));
		int resultCode;

		// Every fault, including START_FAILED and INVALID_PARAMETERS, maps to -3. The fault name
		// stays in the intent.
		resultCode = (status == BankIdFaultStatus.OK) ? Activity.RESULT_OK : -3;

		try {
			this.host.deliverResult(this.resultKey, this.requestCode, resultCode, result);
		} finally {
			// Runs in finally, so the dialog is hidden even if delivering the result throws.
			if (this.showProgress) {
				this.host.hideBusyDialog(this.resultKey, null);
			}
		}
	}

	/**
	 * Write server authorization header.
	 */
	private static class AuthHeaderWriter implements HttpRequestListener {
		/**
		 * One formatter is shared by every writer and created once in the static block.
		 */
		private static final DateFormat formatter;

		private String basicId;

		static {
			formatter = createFormatter();
		}

		AuthHeaderWriter(String basicId) {
			this.basicId = basicId;
		}

		/**
		 * @return A formatter used for generating password.
		 */
		private static DateFormat createFormatter() {
			// Produces 12 digits from year down to minute, so the password changes every minute.
			// Locale.US keeps the digits ASCII.
			DateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);

			// Uses Stockholm time whatever the device zone is, so a client in another zone sends
			// the same minute value.
			format.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));

			return format;
		}

		@Override
		public void beforeRequest(HttpURLConnection connection) {
			String passwd;
			byte[] passwdData;

			passwd = formatter.format(new Date());

			try {
				passwdData = passwd.getBytes("UTF-8");
			} catch (UnsupportedEncodingException ex) {
				Logger.error("UTF-8 not supported!?");
				// The platform default charset is only a fallback, since UTF-8 is always available
				// in Java.
				passwdData = passwd.getBytes();
			}

			// 12 ASCII bytes encode to exactly 16 characters, so no padding is produced. NO_WRAP
			// keeps the header on one line.
			passwd = Base64.encodeToString(passwdData, Base64.NO_PADDING | Base64.NO_WRAP);

			StringBuilder header = new StringBuilder(this.basicId);
			header.append('.').append(passwd);
			// The header value is "Basic " followed by the API key as given, a '.', and the
			// encoded time.
			connection.setRequestProperty(WWW_AUTHORIZATION, "Basic " + header);
		}

		@Override
		public void afterResponse(HttpURLConnection connection) {
			return;
		}
	}
}
