/*
 * Shows spot electricity prices for one region as a graph of yesterday, today and tomorrow, plus a
 * table of the selected day's hourly prices with min, max and average. onCreate gets the settings,
 * the price provider and the remembered day, onCreateView binds the views, and onResume calls
 * loadPrices. loadPrices shows cached data through updateViews and starts a load for the current
 * region. updateViews rebuilds the graph series and the table from the provider's list and stores
 * averagePrice, which PriceAdapter reads to colour each row's bullet. The selected day comes from
 * saved state, from a push source type, or defaults to today.
 */
package se.evrivik.lib.spot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import se.evrivik.lib.common.ScaleSteps;
import se.evrivik.lib.common.net.DataProvider;
import se.evrivik.lib.common.net.LoadListener;
import se.evrivik.lib.common.widget.GraphView;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.MfrApplication;

public class SpotPriceFragment extends PluginFragment<SpotPlugin> {
	/**
	 * Possible days to load spot price data for.
	 */
	enum Day {
		YESTERDAY, TODAY, TOMORROW;

		/**
		 * Returns the current instant in tz moved by whole calendar days (-1, 0 or +1), so the
		 * date fields give that day's date in that zone while the time of day stays as now.
		 */
		private Calendar calendarFor(TimeZone tz) {
			final Calendar date = Calendar.getInstance(tz, Locale.getDefault());
			switch (this) {
			case TODAY:
				// Stay at today.
				break;
			case TOMORROW:
				// Get tomorrow.
				date.add(Calendar.DAY_OF_YEAR, 1);
				break;
			case YESTERDAY:
				// Go back one day.
				date.add(Calendar.DAY_OF_YEAR, -1);
				break;
			}
			return date;
		}

		/**
		 * Builds the year-month-day key that updateViews compares with each price's getDay()
		 * string, so both must use this same pattern.
		 */
		String formatDate(TimeZone tz) {
			return DateFormat.format("yyyy-MM-dd", calendarFor(tz)).toString();
		}

		/**
		 * Produces the zone offset that holds on this day as a suffix to gmt, e.g. an offset of +2
		 * hours gives gmt + "+02:00" and -5 hours gives gmt + "-05:00".
		 */
		String formatTimeOffset(TimeZone tz, String gmt) {
			final Calendar date = calendarFor(tz);
			final int msOffset = tz.getOffset(date.getTimeInMillis());
			// Uses the calendar as a duration: setting epoch millis to the absolute offset and
			// reading it in GMT makes HOUR_OF_DAY and MINUTE equal the offset's hours and minutes,
			// e.g. 7,200,000 ms reads as 02:00; the sign is added back below.
			date.setTimeInMillis(Math.abs(msOffset));
			date.setTimeZone(TimeZone.getTimeZone("GMT"));
			final int hours = date.get(Calendar.HOUR_OF_DAY);
			final int mins = date.get(Calendar.MINUTE);
			// Locale.US keeps ASCII digits whatever the device locale.
			final String offset = String.format(Locale.US, "%02d:%02d", hours, mins);
			return gmt + (msOffset < 0 ? '-' : '+') + offset;
		}
	}

	/**
	 * Lists the selected day's prices; the base ArrayAdapter fills the price text view, and
	 * getView then recolours and rewrites the whole row.
	 */
	private class PriceAdapter extends ArrayAdapter<SpotPrice> {
		public PriceAdapter(Context context) {
			super(context, LayoutIds.spot_table_list_item, ViewIds.spot_table_list_item_price);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView inflates or reuses the row and writes the item's toString into the
			// price text view; that text is replaced at the end of this method.
			final View view = super.getView(position, convertView, parent);
			final SpotPrice price = getItem(position);
			// A row's time span ends at the next item's hour, so rows must be in hour order; the
			// last row ends at 24.
			final SpotPrice nextPrice = position + 1 < getCount() 
					? getItem(position + 1) 
					: null;
			// Check if this is the current active entry.
			final int nowHour = Calendar.getInstance(price.getTimeZone()).get(Calendar.HOUR_OF_DAY);
			// Next hour/end of day.
			final int nextHour = nextPrice != null ? nextPrice.getHour() : 24;
			// A row is highlighted when the current hour in the price's own zone lies in [hour,
			// nextHour): with rows at 13 and 14 and the clock at 13:40, nowHour 13 passes 13 >= 13
			// and 13 < 14.
			final boolean current = nowHour >= price.getHour() && nowHour < nextHour;
			view.setBackgroundResource(current
					? SpotColors.spot_table_item_active_bg
					: SpotColors.spot_table_item_inactive_bg);
			final int color = getContext().getResources().getColor(current
					? SpotColors.spot_table_item_active_fg
					: SpotColors.spot_table_item_inactive_fg);
			// The high colour is used only when the price is strictly above averagePrice, which
			// updateViews computes from the same day's rows; a price equal to the average gets the
			// low colour.
			final int bulletColor = getContext().getResources().getColor(
					price.getPrice() > averagePrice ?
							SpotColors.spot_price_high
							: SpotColors.spot_price_low);
			final GradientDrawable bulletBg = (GradientDrawable) view.findViewById(ViewIds.bullet).getBackground();
			// mutate() gives this row's drawable its own state, so setting the colour does not
			// change the bullets of other rows that load the same background.
			bulletBg.mutate();
			bulletBg.setColor(bulletColor);
			final TextView time = (TextView) view.findViewById(ViewIds.spot_table_list_item_time);
			time.setTextColor(color);
			final TextView amount = (TextView) view.findViewById(ViewIds.spot_table_list_item_price);
			amount.setTextColor(color);
			// e.g. hour 7 followed by hour 8 reads "07:00 - 08:00"; the last row ends with
			// "24:00".
			time.setText(formatHour(price.getHour()) + " - " + formatHour(nextHour));
			amount.setText(formatPrice(price.getPrice()));
			return view;
		}
	}

	/**
	 * Number-line step generator for prices.
	 */
	private static class PriceLabelFormatter extends ScaleSteps.NiceNumberScale {
		PriceLabelFormatter(float max) {
			super(max);
		}
		@Override
		public String formatLabel(float n) {
			// Axis labels use the same two-decimal format as the table.
			return formatPrice(n);
		}
	}

	/**
	 * Number-line step generator for hour ticks.
	 */
	private static class HourAxisFormatter extends ScaleSteps.NiceNumberScale {
		/**
		 * Replaces the base class's nice-number set; each value divides 24 evenly.
		 */
		private static final int[] HOUR_STEPS = new int[] {1, 2, 3, 4, 6, 8, 12};
		HourAxisFormatter(int max) {
			super(max);
		}
		@Override
		public String formatLabel(float n) {
			// Truncates to a whole hour, e.g. 6.0 becomes "06:00".
			return formatHour((int) n);
		}
		@Override
		protected int[] getNiceNumbers() {
			return HOUR_STEPS;
		}
		@Override
		public float nextStep(float n) {
			// Never step less than one hour.
			return Math.max(1, super.nextStep(n));
		}
		@Override
		public int getRadix() {
			return 1000;
		}
	}

	/**
	 * Listener for changes to the settings object.
	 */
	private SpotSettings.SettingsListener settingsListener;

	/**
	 * Internal time series model.
	 */
	private DataProvider<SpotPrice> priceLoader;
	/**
	 * Average spot price of the selected day.
	 */
	private double averagePrice;
	/**
	 * Listviews, headers and other quick-access views.
	 */
	private GraphView graph;
	private PriceAdapter adapter;
	private RadioGroup dayGroup;
	private TextView minView;
	private TextView maxView;
	private TextView avgView;
	private TextView timeHeader;
	/**
	 * Can be null when the layout has no empty label; loadPrices checks for that before writing
	 * the loading text.
	 */
	TextView emptyLabel;

	/**
	 * Taken from the plugin in onCreate; read for the region and both alarm thresholds.
	 */
	private SpotSettings settings;
	/**
	 * Electricity price region used for the last data load.
	 */
	String region;
	/**
	 * Day that is currently selected in the radio-group.
	 */
	Day selectedDay;

	/**
	 * Reads the live setting, which can differ from region once the user changes it after the last
	 * load.
	 */
	final String getRegion() {
		return settings.region.getValue();
	}

	/**
	 * Starts a price load for the current region. Cached rows are drawn first so the screen is not
	 * blank while the request runs.
	 */
	final void loadPrices() {
		/*
		 * Display any cached data right away, data loading may take some time.
		 */
		if (!priceLoader.getData().isEmpty()) {
			updateViews();
		}
		if (emptyLabel != null) {
			emptyLabel.setText(StringResources.spot_table_loading);
		}
		// Recorded before the request, so region always names the region of the most recent load.
		region = getRegion();
		// Get data.
		final MfrApplication app = (MfrApplication) getActivity().getApplication();
		// The URL format takes server host, client id and region, in that order.
		final Uri uri = Uri.parse(getString(StringResources.spot_data_url_fmt,
				app.getServerHost(), app.getClientId(), region));
		priceLoader.load(uri, LoadListener.CacheOrServer);
		priceLoader.addListener(new TableLoadCallback(this));
	}

	private void removeSettingsListener() {
		settings.removeListener(settingsListener);
	}

	/**
	 * Replaces the stored reference, so removeSettingsListener removes only the most recently
	 * registered listener.
	 */
	private void registerSettingsListener() {
		settingsListener = new FilterChangeListener(this);
		settings.addListener(settingsListener);
	}

	/**
	 * Must run before loadPrices or updateViews, which both read priceLoader; onCreate calls it
	 * before onResume can reach loadPrices.
	 */
	private void createPriceLoader() {
		// Create the model.
		final MfrApplication app = (MfrApplication) getActivity().getApplication();
		priceLoader = DataProvider.getOrCreate(
				getActivity(),
				SpotPrice.class,
				SpotPrice.getCache(),
				app.getWebSettings());
	}

	/**
	 * Rebuilds the graph and the table from the provider's current list; each half runs only if
	 * its view exists. Day strings are computed in the data's own zone, or in
	 * SpotPrice.getStockholmTimeZone() when there is no data.
	 */
	final void updateViews() {
		final List<SpotPrice> series = priceLoader.getData();
		final TimeZone tz = series.isEmpty()
				? SpotPrice.getStockholmTimeZone()
				: series.get(0).getTimeZone();
		if (graph != null) {
			final String yesterday = Day.YESTERDAY.formatDate(tz);
			final ScaleSteps yesterdayScale = new ScaleSteps();
			final String today = Day.TODAY.formatDate(tz);
			final ScaleSteps todayScale = new ScaleSteps();
			final String tomorrow = Day.TOMORROW.formatDate(tz);
			final ScaleSteps tomorrowScale = new ScaleSteps();
			// Starts inverted so the first price sets both bounds; with no prices the pair stays
			// MAX_VALUE and 0, which the range check below replaces.
			int minHour = Integer.MAX_VALUE, maxHour = 0;
			for (SpotPrice price : series) {
				// Each step carries the hour as major and the price as minor. Prices whose day
				// matches none of the three dates are not plotted, but they still widen the hour
				// range.
				ScaleSteps.ScaleStep step = new ScaleSteps.ScaleStep();
				step.major = new HourAxisFormatter(price.getHour());
				step.minor = new PriceLabelFormatter((float) price.getPrice());
				if (yesterday.equals(price.getDay())) {
					yesterdayScale.add(step);
				} else if (today.equals(price.getDay())) {
					todayScale.add(step);
				} else if (tomorrow.equals(price.getDay())) {
					tomorrowScale.add(step);
				}
				// Add to hour range.
				minHour = Math.min(minHour, price.getHour());
				maxHour = Math.max(maxHour, price.getHour());
			}
			// Drops the previous series so each call redraws from scratch.
			graph.clear();
			// Draw alarm lines.
			if (settings.alarmAvgPrice.getValue() > 0) {
				// Needs at least two distinct hours: with no data (MAX_VALUE against 0) or one
				// hour (e.g. 5 against 5) the line spans 0 to 23 instead, and that reset carries
				// into the max-alarm block.
				if (minHour < maxHour) {
					// Normal time-series.
				} else {
					// Bad data, span the whole day.
					minHour = 0;
					maxHour = 23;
				}
				final ScaleSteps avgPriceSteps = new ScaleSteps();
				final ScaleSteps.ScaleStep minAvgPrice = new ScaleSteps.ScaleStep();
				minAvgPrice.major = new HourAxisFormatter(minHour);
				minAvgPrice.minor = new PriceLabelFormatter(settings.alarmAvgPrice.getValue());
				avgPriceSteps.add(minAvgPrice);
				final ScaleSteps.ScaleStep maxAvgPrice = new ScaleSteps.ScaleStep();
				maxAvgPrice.major = new HourAxisFormatter(maxHour);
				maxAvgPrice.minor = new PriceLabelFormatter(settings.alarmAvgPrice.getValue());
				avgPriceSteps.add(maxAvgPrice);
				graph.addSeries(avgPriceSteps, getResources().getColor(SpotColors.spot_graph_alarm_avg));
			}
			// Built the same way as the average line, in its own colour.
			if (settings.alarmMaxPrice.getValue() > 0) {
				if (minHour < maxHour) {
					// Normal time-series.
				} else {
					// Bad data, span the whole day.
					minHour = 0;
					maxHour = 23;
				}
				final ScaleSteps maxPriceSteps = new ScaleSteps();
				final ScaleSteps.ScaleStep minMaxPrice = new ScaleSteps.ScaleStep();
				minMaxPrice.major = new HourAxisFormatter(minHour);
				minMaxPrice.minor = new PriceLabelFormatter(settings.alarmMaxPrice.getValue());
				maxPriceSteps.add(minMaxPrice);
				final ScaleSteps.ScaleStep maxMaxPrice = new ScaleSteps.ScaleStep();
				maxMaxPrice.major = new HourAxisFormatter(maxHour);
				maxMaxPrice.minor = new PriceLabelFormatter(settings.alarmMaxPrice.getValue());
				maxPriceSteps.add(maxMaxPrice);
				graph.addSeries(maxPriceSteps, getResources().getColor(SpotColors.spot_graph_alarm_max));
			}
			// A day with no points gets no series, so when tomorrow has no data no line is drawn
			// for it.
			if (!yesterdayScale.isEmpty()) {
				graph.addSeries(yesterdayScale, getResources().getColor(SpotColors.spot_graph_yesterday));
			}
			if (!todayScale.isEmpty()) {
				graph.addSeries(todayScale, getResources().getColor(SpotColors.spot_graph_today));
			}
			if (!tomorrowScale.isEmpty()) {
				graph.addSeries(tomorrowScale, getResources().getColor(SpotColors.spot_graph_tomorrow));
			}
			graph.invalidate();
		}
		if (adapter != null) {
			// Add data to list.
			adapter.clear();
			// Only rows whose day string equals the selected day's date go into the list and the
			// statistics.
			final String currentDay = selectedDay.formatDate(tz);
			double min = Double.POSITIVE_INFINITY;
			double max = Double.NEGATIVE_INFINITY;
			double count = 0, sum = 0;
			for (SpotPrice price : series) {
				// Check day.
				if (currentDay.equals(price.getDay())) {
					adapter.add(price);
					// Update min/max/avg.
					min = Math.min(min, price.getPrice());
					max = Math.max(max, price.getPrice());
					// Add for avg. calculation.
					sum += price.getPrice();
					count += 1;
				}
			}
			adapter.notifyDataSetChanged();
			// Calculate average price.
			double avg = 0;
			// Worked example: prices 10, 20 and 30 give min 10, max 30 and avg 20. With no
			// matching rows min and max would stay at plus and minus infinity, so all three show 0
			// instead.
			if (count > 0) {
				avg = sum / count;
			} else {
				min = max = 0;
			}
			// Read by PriceAdapter.getView to choose each bullet's colour.
			averagePrice = avg;
			minView.setText(formatPrice(min));
			maxView.setText(formatPrice(max));
			avgView.setText(formatPrice(avg));
			// With no data the header keeps its previous text.
			if (!series.isEmpty()) {
				timeHeader.setText(getString(StringResources.spot_table_time_fmt,
						selectedDay.formatTimeOffset(tz, getString(StringResources.spot_timezone_gmt))));
			}
		}
	}

	/**
	 * Saved state wins, and the push source type is used only when no day was saved; only the two
	 * tomorrow types pick TOMORROW. Otherwise selectedDay stays null until onCreateView sets
	 * TODAY. Day.valueOf throws on a name that is not a Day constant.
	 */
	private void restoreSelectedDay(Bundle state) {
		if (state != null) {
			final String selectedDayName = state.getString("DaySelection");
			if (selectedDayName != null) {
				selectedDay = Day.valueOf(selectedDayName);
			}
		}
		// Same key as the parameter SpotPushHandler.getUri builds from the push type.
		final String sourceType = getArguments().getString("se.evrivik.lib.spot.sourceType");
		if (selectedDay == null &&
				sourceType != null &&
				("tomorrow_avg_above".equals(sourceType) || "tomorrow_max_above".equals(sourceType))) {
			selectedDay = Day.TOMORROW;
		}
	}

	// //////////////////////////////////////////////////////////////////////
	//
	// -- Lifecycle & Utilities ----------------------------------------
	//
	// //////////////////////////////////////////////////////////////////////

	@Override
	public void onPause() {
		// Stops settings callbacks while paused; the listener is registered in onCreate.
		super.onPause();
		// Remove configuration change listener.
		removeSettingsListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		/*
		 * Reload the price data, any cached data is displayed while loading.
		 */
		loadPrices();
	}

	/**
	 * e.g. 1.5 becomes "1.50", or "1,50" in locales that use a decimal comma.
	 */
	private static String formatPrice(double price) {
		return String.format(Locale.getDefault(), "%.2f", price);
	}

	/**
	 * Zero-padded whole hour, e.g. 7 becomes "07:00".
	 */
	private static String formatHour(int hour) {
		return String.format(Locale.getDefault(), "%02d"+":00", hour);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		final SpotPlugin plugin = getPlugin();
		if (plugin != null) {
			settings = plugin.getSpotManager();
		}
		createPriceLoader();
		/*
		 * Restore state from last activity instance, applied when the view is
		 * created.
		 */
		restoreSelectedDay(state);
		// Callback for when settings change.
		registerSettingsListener();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Record selected day.
		if (selectedDay != null) {
			// Stored under the same key that restoreSelectedDay reads.
			state.putString("DaySelection", selectedDay.name());
		}
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(LayoutIds.spot, container, false);
		emptyLabel = (TextView) view.findViewById(ViewIds.spot_table_empty_label);
		final ListView priceList = (ListView) view.findViewById(ViewIds.spot_table_price_list);
		// The layout may omit the list; then adapter stays null and updateViews skips the table.
		if (priceList != null) {
			adapter = new PriceAdapter(getActivity());
			priceList.setAdapter(adapter);
			// Set text for the empty state.
			priceList.setEmptyView(view.findViewById(ViewIds.spot_table_empty_label));
		}
		// Colors for graph lines.
		final TextView alertAvgLabel = (TextView) view.findViewById(ViewIds.spot_legend_alarm_avg);
		if (alertAvgLabel != null) {
			applyLegendColor(alertAvgLabel, SpotColors.spot_graph_alarm_avg);
			// Alarm legends show only for thresholds above 0, the same test updateViews uses
			// before drawing their lines.
			alertAvgLabel.setVisibility(settings.alarmAvgPrice.getValue() > 0 ? View.VISIBLE : View.GONE);
		}
		final TextView alertMaxLabel = (TextView) view.findViewById(ViewIds.spot_legend_alarm_max);
		if (alertMaxLabel != null) {
			applyLegendColor(alertMaxLabel, SpotColors.spot_graph_alarm_max);
			alertMaxLabel.setVisibility(settings.alarmMaxPrice.getValue() > 0 ? View.VISIBLE : View.GONE);
		}
		final TextView yesterdayLabel = (TextView) view.findViewById(ViewIds.spot_legend_yesterday);
		if (yesterdayLabel != null) {
			applyLegendColor(yesterdayLabel, SpotColors.spot_graph_yesterday);
		}
		final TextView todayLabel = (TextView) view.findViewById(ViewIds.spot_legend_today);
		if (todayLabel != null) {
			applyLegendColor(todayLabel, SpotColors.spot_graph_today);
		}
		final TextView tomorrowLabel = (TextView) view.findViewById(ViewIds.spot_legend_tomorrow);
		if (tomorrowLabel != null) {
			applyLegendColor(tomorrowLabel, SpotColors.spot_graph_tomorrow);
		}
		timeHeader = (TextView) view.findViewById(ViewIds.spot_table_time_header);
		minView = (TextView) view.findViewById(ViewIds.spot_table_info_min);
		maxView = (TextView) view.findViewById(ViewIds.spot_table_info_max);
		avgView = (TextView) view.findViewById(ViewIds.spot_table_info_avg);
		dayGroup = (RadioGroup) view.findViewById(ViewIds.spot_table_header_group);
		if (dayGroup != null) {
			// Lister for selection changes.
			dayGroup.setOnCheckedChangeListener(new RadioCheckListener(this));
			// Select today by default.
			if (selectedDay == null) {
				selectedDay = Day.TODAY;
			}
			// Checks the radio button for selectedDay, whether it came from saved state, a push
			// type or the TODAY default.
			switch (selectedDay) {
			case TODAY:
				dayGroup.check(ViewIds.spot_table_today_label);
				break;
			case TOMORROW:
				dayGroup.check(ViewIds.spot_table_tomorrow_label);
				break;
			case YESTERDAY:
				dayGroup.check(ViewIds.spot_table_yesterday_label);
				break;
			}
		}
		// While this is null, updateViews skips the graph.
		graph = (GraphView) view.findViewById(ViewIds.graph);
		return view;
	}

	/**
	 * getCompoundDrawables returns four slots, null where nothing is set; instanceof skips nulls
	 * and other drawable types, and mutate keeps the new colour from spreading to other views that
	 * share the drawable.
	 */
	private void applyLegendColor(TextView legend, int colorResourceId) {
		final Drawable[] bullets = legend.getCompoundDrawables();
		for (Drawable bullet : bullets) {
			if (bullet instanceof GradientDrawable) {
				bullet = ((GradientDrawable) bullet).mutate();
				((GradientDrawable) bullet).setColor(
						getResources().getColor(colorResourceId));
			}
		}
	}
}
