/*
 * Stores statistics events in a local SQLite database and batches them into reports that are
 * posted to a server. addEvent inserts event rows with no report id. sendPendingReports runs under
 * a lock: it first retries reports whose last attempt is over a minute old, then, when enough or
 * old enough unreported events exist, creates a report row and stamps those events with its id.
 * sendReport turns a report's events into JSON and schedules a ReportRequest, or deletes the
 * report when sending is disabled. The column enums define both the table schemas and the cursor
 * indexes used to read rows.
 */
package se.evrivik.lib.mfr.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.task.Task;
import se.evrivik.lib.common.task.TaskManager;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.R;

public class StatisticsTracker extends SQLiteOpenHelper {
	public static final boolean DEBUG = false;

	private enum ReportColumn {
		ID, CREATED_TIME, LAST_SEND_ATTEMPT_TIME
	}

	private enum EventColumn {
		PLUGIN_ID, NAME, ORIGIN, ORIENTATION, TIME, ARGS, REPORT_ID
	}

	/**
	 * Built in enum order, so for any query that selects these arrays a constant's ordinal() is
	 * its cursor column index; reordering the enums shifts every read.
	 */
	private final static String[] reportColumns;
	private final static String[] eventColumns;

	private final static String CREATE_REPORT_SQL;
	private final static String CREATE_EVENT_SQL;

	static {
		ReportColumn[] reportColumnEnums = ReportColumn.values();
		reportColumns = new String[reportColumnEnums.length];
		for (int i = 0; i < reportColumns.length; i++) {
			reportColumns[i] = reportColumnEnums[i].name();
		}

		EventColumn[] eventColumnEnums = EventColumn.values();
		eventColumns = new String[eventColumnEnums.length];
		for (int i = 0; i < eventColumns.length; i++) {
			eventColumns[i] = eventColumnEnums[i].name();
		}

		// Column names in the SQL are the enum names, so renaming a constant also renames its
		// column.
		CREATE_REPORT_SQL = "CREATE TABLE report (" + ReportColumn.ID.name() + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ ReportColumn.CREATED_TIME.name() + " INTEGER NOT NULL,"
				+ ReportColumn.LAST_SEND_ATTEMPT_TIME.name() + " INTEGER" + ")";
		// REPORT_ID stays NULL until sendPendingReports assigns the event to a report, and every
		// query finds pending events by that NULL.
		CREATE_EVENT_SQL = "CREATE TABLE event (" + EventColumn.PLUGIN_ID.name() + " TEXT,"
				+ EventColumn.NAME.name() + " TEXT NOT NULL," + EventColumn.ORIGIN.name() + " TEXT,"
				+ EventColumn.ORIENTATION.name() + " TEXT NOT NULL," + EventColumn.TIME.name() + " INTEGER NOT NULL,"
				+ EventColumn.ARGS.name() + " TEXT," + EventColumn.REPORT_ID.name() + " INTEGER," + "FOREIGN KEY("
				+ EventColumn.REPORT_ID.name() + ") REFERENCES " + "report(" + ReportColumn.ID.name() + ")" + ")";
	}

	/**
	 * Writes one value into a JSONObject under the given field name.
	 */
	protected interface JsonWriter {
		void writeTo(JSONObject json, String field) throws JSONException;
	}

	public static class EventArgs implements JsonWriter {
		private final Map<String, JsonWriter> entries = new HashMap<String, JsonWriter>();

		/**
		 * A repeated key replaces the earlier entry, whatever its type.
		 */
		public void putInt(String key, int value) {
			entries.put(key, new IntField(value));
		}

		public void putString(String key, String value) {
			entries.put(key, new StringField(value));
		}

		public void putStringArray(String key, String[] values) {
			entries.put(key, new StringArrayField(values));
		}

		@Override
		public void writeTo(JSONObject json, String field) throws JSONException {
			for (Map.Entry<String, JsonWriter> entry : entries.entrySet()) {
				String key = entry.getKey();
				JsonWriter value = entry.getValue();
				value.writeTo(json, key);
			}
		}

		@Override
		public String toString() {
			JSONObject json;
			try {
				json = new JSONObject();
				writeTo(json, null);
				return json.toString();
			}
			catch (JSONException ex) {
				return super.toString();
			}
		}
	}

	protected static class IntField implements JsonWriter {
		protected final int value;

		public IntField(int value) {
			this.value = value;
		}

		@Override
		public void writeTo(JSONObject json, String field) throws JSONException {
			json.put(field, value);
		}
	}

	protected static class StringField implements JsonWriter {
		protected final String value;

		public StringField(String value) {
			this.value = value;
		}

		@Override
		public void writeTo(JSONObject json, String field) throws JSONException {
			json.put(field, value);
		}
	}

	protected static class StringArrayField implements JsonWriter {
		protected final String[] values;

		public StringArrayField(String[] value) {
			this.values = value;
		}

		@Override
		public void writeTo(JSONObject json, String field) throws JSONException {
			// Elements are added in array order.
			JSONArray array = new JSONArray();
			for (String value : values) {
				array.put(value);
			}
			json.put(field, array);
		}
	}

	/**
	 * Outcomes seen in this class: IGNORED when no new report was due, DELETED when sending is
	 * disabled and the report was dropped, and FAILED on a database or JSON error.
	 */
	public interface ResultListener {
		enum ResultCode {
			IGNORED, SENT, DELETED, FAILED
		}

		void onResult(ResultCode result);
	}

	/**
	 * Only sendPendingReports synchronizes on this, so concurrent calls to it run one at a time.
	 */
	private final Object lock = new Object();
	private static StatisticsTracker instance;

	private final Context context;
	private boolean sendingEnabled;
	/**
	 * Thresholds for sendPendingReports: a report is due at 100 unreported events, or when the
	 * oldest is at least 86,400,000 ms (24 hours) old.
	 */
	private int maxEvents = 100;
	private long maxEventAge = 24 * 60 * 60 * 1000;

	private StatisticsTracker(Context context) {
		// Opens a database named "statistics" at schema version 1; onCreate builds its tables.
		super(context, "statistics", null, 1);
		this.context = context;
	}

	public int getMaxEvents() {
		return maxEvents;
	}

	/**
	 * Returns events not yet assigned to a report, oldest first by TIME, or an empty list when
	 * there are none.
	 */
	public List<EventRecord> getUnreportedEvents() {
		List<EventRecord> events = new ArrayList<EventRecord>();
		SQLiteDatabase db = getReadableDatabase();
		String where = EventColumn.REPORT_ID.name() + " IS NULL";
		Cursor cursor = db.query("event", eventColumns, where, null, null, null,
									EventColumn.TIME.name());
		if (cursor.moveToFirst()) {
			do {
				events.add(new EventRecord(cursor));
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		return events;
	}

	public boolean isSendingEnabled() {
		return sendingEnabled;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (DEBUG) {
			Logger.debug("Creating tables");
		}
		// The report table is created first because the event table's foreign key references it.
		db.execSQL(CREATE_REPORT_SQL);
		db.execSQL(CREATE_EVENT_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The first context passed is kept for the life of the singleton, and later contexts are
	 * ignored.
	 */
	public static StatisticsTracker getInstance(Context context) {
		if (instance == null) {
			instance = new StatisticsTracker(context);
		}
		return instance;
	}

	public void sendPendingReports(ResultListener listener) {
		long now = System.currentTimeMillis();
		synchronized (lock) {
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			try {
				// A report is retried when its last attempt, or its creation time if it was never
				// attempted, is more than 60 s before now. For example, now = 1,000,000 gives a
				// threshold of 940,000, so a report last tried at 950,000 is skipped. The CAST
				// makes the string-bound argument compare as a number.
				String where = "IFNULL(" + ReportColumn.LAST_SEND_ATTEMPT_TIME.name() + ","
						+ ReportColumn.CREATED_TIME.name() + ")<CAST(? AS INTEGER)";
				String[] args = new String[] { String.valueOf(now - 60000) };
				Cursor cursor = db.query("report", reportColumns, where, args, null, null,
											ReportColumn.ID.name());
				if (cursor.moveToFirst()) {
					do {
						long reportId = cursor.getLong(ReportColumn.ID.ordinal());
						// Retries pass no listener, so only the new report below reaches the
						// caller's listener.
						sendReport(db, reportId, now, null);
						if (DEBUG) {
							Logger.debug("Resent report " + reportId);
						}
					}
					while (cursor.moveToNext());
				}
				cursor.close();
				db.setTransactionSuccessful();
			}
			catch (RuntimeException e) {
				if (listener != null) {
					listener.onResult(ResultListener.ResultCode.FAILED);
				}
				throw e;
			}
			finally {
				db.endTransaction();
			}
			db.beginTransaction();
			long createdReportId = -1;
			try {
				Cursor checkCursor = null;
				try {
					String where = EventColumn.REPORT_ID.name() + " IS NULL";
					// The aggregate query yields one row; with no unassigned events MIN is NULL,
					// and the isNull check turns that into doSend = false.
					checkCursor = db.query("event",
											new String[] { "MIN(" + EventColumn.TIME.name() + ")", "COUNT(*)" },
											where, null, null, null, EventColumn.NAME.name());
					if (checkCursor.moveToFirst()) {
						boolean doSend;
						if (checkCursor.isNull(0) || checkCursor.isNull(1)) {
							doSend = false;
						}
						else {
							long minEventTime = checkCursor.getLong(0);
							long numEvents = checkCursor.getLong(1);
							// For example, with maxEvents 100: 100 pending events send at once, 5
							// events whose oldest is 25 hours old send by age, and 5 events that
							// are 1 hour old wait.
							doSend = numEvents >= maxEvents || now - minEventTime >= maxEventAge;
						}
						if (doSend) {
							ContentValues reportValues = new ContentValues();
							reportValues.put(ReportColumn.CREATED_TIME.name(), now);
							// The new report and the stamping of every pending event with its id
							// commit in one transaction, so both appear together. When doSend is
							// false the transaction is never marked successful, but nothing was
							// written.
							createdReportId = db.insert("report", null, reportValues);
							ContentValues eventValues = new ContentValues();
							eventValues.put(EventColumn.REPORT_ID.name(), createdReportId);
							int numEventsFound = db.update("event", eventValues, where, null);
							if (DEBUG) {
								Logger.debug("Sending " + numEventsFound + " events in new report "
										+ createdReportId);
							}
							db.setTransactionSuccessful();
						}
					}
				}
				finally {
					if (checkCursor != null) {
						checkCursor.close();
					}
				}
			}
			catch (RuntimeException e) {
				if (listener != null) {
					listener.onResult(ResultListener.ResultCode.FAILED);
				}
				throw e;
			}
			finally {
				db.endTransaction();
			}
			// Sending happens after the transaction ends, so the report and its events are
			// committed before sendReport reads them.
			if (createdReportId != -1) {
				sendReport(db, createdReportId, now, listener);
			}
			else {
				if (listener != null) {
					listener.onResult(ResultListener.ResultCode.IGNORED);
				}
			}
		}
	}

	public void setSendingEnabled(boolean sendingEnabled) {
		this.sendingEnabled = sendingEnabled;
	}

	public void setMaxEvents(int maxEvents) {
		this.maxEvents = maxEvents;
	}

	public void setMaxEventAge(long maxEventAge) {
		this.maxEventAge = maxEventAge;
	}

	/**
	 * Stores one event with no report id and TIME as epoch milliseconds. Returns false if args
	 * cannot be turned into JSON or the insert fails, and true once the row is committed.
	 */
	public boolean addEvent(String pluginId, String name, String origin, String orientation, long sendTime,
			EventArgs args) {
		String logEvent;
		// logEvent is used only in log messages; unless DEBUG is set it carries just the name.
		if (DEBUG) {
			logEvent = "[pluginId=" + pluginId + ",name=" + name + ",origin=" + origin + ",orientation=" + orientation
					+ ",time=" + new Date(sendTime) + ",args=" + args + "]";
		}
		else {
			logEvent = name;
		}
		ContentValues values = new ContentValues();
		values.put(EventColumn.PLUGIN_ID.name(), pluginId);
		values.put(EventColumn.NAME.name(), name);
		values.put(EventColumn.ORIGIN.name(), origin);
		values.put(EventColumn.ORIENTATION.name(), orientation);
		values.put(EventColumn.TIME.name(), sendTime);
		if (args != null) {
			try {
				JSONObject eventArgs = new JSONObject();
				// EventArgs ignores the field name, so ARGS holds the flat object of its entries.
				args.writeTo(eventArgs, "args");
				values.put(EventColumn.ARGS.name(), eventArgs.toString());
			}
			catch (JSONException ex) {
				Logger.error("Could not generate JSON args for event: " + logEvent, ex);
				return false;
			}
		}
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			long rowId = db.insert("event", null, values);
			if (rowId == -1) {
				Logger.error("Could not create statistics event in DB: " + logEvent);
				return false;
			}
			else {
				db.setTransactionSuccessful();
				if (DEBUG) {
					Logger.debug("Created statistics event: " + logEvent);
				}
				return true;
			}
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Forces a send: with maxEvents at 1 any single pending event makes a report due, and enabling
	 * sending means it is posted rather than deleted. Both settings are restored afterwards.
	 * sendReport checks sendingEnabled before it returns, so the restore does not touch the
	 * scheduled request. With no pending events the listener still hears IGNORED.
	 */
	public void sendReportsNow(ResultListener listener) {
		int prevMaxEvents = getMaxEvents();
		boolean prevSendingEnabled = isSendingEnabled();
		setMaxEvents(1);
		setSendingEnabled(true);
		sendPendingReports(listener);
		setMaxEvents(prevMaxEvents);
		setSendingEnabled(prevSendingEnabled);
	}

	private void sendReport(SQLiteDatabase db, long reportId, long sendTimeBefore, final ResultListener listener) {
		// With sending disabled, the report and all its events are removed and the listener hears
		// DELETED.
		if (!sendingEnabled) {
			if (DEBUG) {
				Logger.info("Just deleting report (" + reportId + ") since sending is disabled");
			}
			deleteReport(reportId);
			if (listener != null) {
				listener.onResult(ResultListener.ResultCode.DELETED);
			}
			return;
		}

		JSONArray jsonEvents = null;
		String where = EventColumn.REPORT_ID.name() + "=?";
		String[] args = new String[] { String.valueOf(reportId) };
		// Events are serialized oldest first; one that fails to convert is logged and left out,
		// and the rest still go.
		Cursor cursor = db.query("event", eventColumns, where, args, null, null, EventColumn.TIME.name());
		if (cursor.moveToFirst()) {
			jsonEvents = new JSONArray();
			do {
				// Create JSON representation
				String pluginId = cursor.getString(EventColumn.PLUGIN_ID.ordinal());
				String name = cursor.getString(EventColumn.NAME.ordinal());
				String origin = cursor.getString(EventColumn.ORIGIN.ordinal());
				String orientation = cursor.getString(EventColumn.ORIENTATION.ordinal());
				long time = cursor.getLong(EventColumn.TIME.ordinal());
				String jsonArgs = cursor.getString(EventColumn.ARGS.ordinal());
				JSONObject jsonEvent = new JSONObject();
				try {
					jsonEvent.put("plugin_id", pluginId);
					jsonEvent.put("name", name);
					// origin is optional and omitted when NULL, and args is stored JSON text that
					// is parsed back into an object.
					if (origin != null) {
						jsonEvent.put("origin", origin);
					}
					jsonEvent.put("orientation", orientation);
					jsonEvent.put("time", time);
					if (jsonArgs != null) {
						JSONObject jsonEventArgs = new JSONObject(jsonArgs);
						jsonEvent.put("args", jsonEventArgs);
					}
					jsonEvents.put(jsonEvent);
					if (DEBUG) {
						Logger.debug("Sending event: " + name);
					}
				}
				catch (JSONException ex) {
					Logger.warn("Could not create JSON data for event: " + name, ex);
				}
			}
			while (cursor.moveToNext());
		}
		cursor.close();

		// Write report data to JSON
		JSONObject jsonReport = new JSONObject();
		try {
			jsonReport.put("seq", reportId);
			// If the report has no events, jsonEvents stays null, and JSONObject.put with a null
			// value leaves "stats" out.
			jsonReport.put("stats", jsonEvents);
		}
		catch (JSONException ex) {
			Logger.warn("Could not create JSON report for ID " + reportId, ex);
			if (listener != null) {
				listener.onResult(ResultListener.ResultCode.FAILED);
			}
			return;
		}

		// Update send time
		ContentValues reportValues = new ContentValues();
		// The attempt time is written before the request is scheduled, so the 60 s retry window in
		// sendPendingReports starts from this attempt.
		reportValues.put(ReportColumn.LAST_SEND_ATTEMPT_TIME.name(), sendTimeBefore);
		int rows = db.update("report", reportValues, ReportColumn.ID.name() + "=?", args);
		if (DEBUG) {
			Logger.debug("Updated time of last send attempt for report " + reportId + " (" + rows + " rows)");
		}

		if (DEBUG) {
			Logger.info("Sending report JSON: " + jsonReport);
		}
		MfrApplication app = (MfrApplication) context.getApplicationContext();
		// The POST URL comes from a format string resource filled with the application's server
		// host, and the application context must be an MfrApplication.
		Uri postUrl = Uri.parse(context.getString(R.string.mfr_stats_report_url_fmt, app.getServerHost()));
		Task task = new ReportRequest(postUrl, app.getWebSettings(), jsonReport.toString());
		// ReportSendCallback receives the report id and the caller's listener to handle the
		// result.
		task.setListener(new ReportSendCallback(this, reportId, listener));
		TaskManager.getInstance().schedule(task);
	}

	/**
	 * Events are deleted first so none is left pointing at a deleted report, and both deletes
	 * commit together.
	 */
	void deleteReport(long reportId) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			String[] args = new String[] { String.valueOf(reportId) };
			db.delete("event", EventColumn.REPORT_ID.name() + "=?", args);
			db.delete("report", ReportColumn.ID.name() + "=?", args);

			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Removes only events not yet assigned to a report; events already in a report are kept.
	 */
	public void deleteUnreportedEvents() {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("event", EventColumn.REPORT_ID.name() + " IS NULL", null);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}

	public static class EventRecord {
		public final String pluginId;
		public final String name;
		public final String origin;
		public final String orientation;
		public final long time;
		public final String args;

		/**
		 * Reads columns by ordinal, so the cursor must have been queried with eventColumns in enum
		 * order.
		 */
		EventRecord(Cursor cursor) {
			pluginId = cursor.getString(EventColumn.PLUGIN_ID.ordinal());
			name = cursor.getString(EventColumn.NAME.ordinal());
			origin = cursor.getString(EventColumn.ORIGIN.ordinal());
			orientation = cursor.getString(EventColumn.ORIENTATION.ordinal());
			time = cursor.getLong(EventColumn.TIME.ordinal());
			args = cursor.getString(EventColumn.ARGS.ordinal());
		}
	}
}
