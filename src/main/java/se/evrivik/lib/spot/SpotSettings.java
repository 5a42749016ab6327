/*
 * Holds the spot plugin's three settings (region, maximum-price alarm, average-price alarm) as one
 * process-wide group that the first getInstance call creates. SettingsBinder connects them to a
 * settings screen: bindViews builds the views, saveState and restoreState keep unsaved edits
 * across recreation, and applyToSettings copies the view values back. saveSettings persists
 * through the base class and then notifies the registered SettingsListeners.
 */
package se.evrivik.lib.spot;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.mfr.settings.IntRangeSetting;
import se.evrivik.lib.mfr.settings.Setting;
import se.evrivik.lib.mfr.settings.SettingsGroup;
import se.evrivik.lib.mfr.settings.SingleChoiceSetting;

/**
 * Plugin settings for spot price plugin.
 *
 */
public class SpotSettings extends SettingsGroup {
	/**
	 * Singleton instance.
	 */
	private static SpotSettings instance;

	/**
	 * Returns the singleton instance, creating it on first use.
	 * 
	 * @param context
	 *            Context for resources.
	 * @param clientId
	 *            default region identifier.
	 * @return The settings instance.
	 */
	public static SpotSettings getInstance(Context context, String clientId) {
		// Only the first call creates the instance, so later calls ignore their context and
		// clientId.
		if (instance == null) {
			instance = new SpotSettings(context, clientId);
		}
		return instance;
	}

	/**
	 * Configuration changed observer.
	 *
	 */
	public interface SettingsListener {
		void onSettingsChanged(SpotSettings settings);
	}

	/**
	 * User interface binder, binds the settings to their views.
	 *
	 */
	public static class SettingsBinder {
		private final Activity activity;
		private SingleChoiceSetting.SingleChoiceView regionBinder;

		private IntRangeSetting.IntRangeView maxPriceBinder;
		private IntRangeSetting.IntRangeView avgPriceBinder;

		public SettingsBinder(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Must run before saveState, restoreState or applyToSettings, which all use the binders
		 * assigned here.
		 */
		public void bindViews(SpotSettings settings, View rootView, LayoutInflater inflater) {
			final LinearLayout regionGroup = (LinearLayout) rootView.findViewById(ViewIds.spot_settings_region_category);

			// Options are cleared first so binding again does not add the four regions twice.
			settings.region.clearOptions();
			settings.region.addOption("se1", activity.getString(StringResources.spot_settings_region_se1_title), DrawableIds.spot_region_se1);
			settings.region.addOption("se2", activity.getString(StringResources.spot_settings_region_se2_title), DrawableIds.spot_region_se2);
			settings.region.addOption("se3", activity.getString(StringResources.spot_settings_region_se3_title), DrawableIds.spot_region_se3);
			settings.region.addOption("se4", activity.getString(StringResources.spot_settings_region_se4_title), DrawableIds.spot_region_se4);
			regionBinder = settings.region.createView(inflater, regionGroup);

			final LinearLayout alertTimeGroup = (LinearLayout) rootView.findViewById(ViewIds.spot_settings_alert_category);
			maxPriceBinder = settings.alarmMaxPrice.createView(inflater, alertTimeGroup);
			SettingsGroup.addSeparator(inflater, alertTimeGroup);
			avgPriceBinder = settings.alarmAvgPrice.createView(inflater, alertTimeGroup);
		}

		protected void saveState(Bundle state) {
			// Bundle keys match the settings' own keys, and restoreState must read the same three.
			regionBinder.saveState(state, "region");
			maxPriceBinder.saveState(state, "alarm_day_max_price_above");
			avgPriceBinder.saveState(state, "alarm_day_avg_price_above");
		}

		/**
		 * Updates only the in-memory values; saveSettings persists them and notifies listeners.
		 * Always returns true.
		 */
		public boolean applyToSettings(SpotSettings settings) {
			settings.region.setValue(regionBinder.getSelected());
			settings.alarmMaxPrice.setValue(maxPriceBinder.getValue());
			settings.alarmAvgPrice.setValue(avgPriceBinder.getValue());
			return true;
		}

		protected void restoreState(Bundle state) {
			regionBinder.restoreState(state, "region");
			maxPriceBinder.restoreState(state, "alarm_day_max_price_above");
			avgPriceBinder.restoreState(state, "alarm_day_avg_price_above");
		}
	}

	/**
	 * Electricity price region e.g. "se1".
	 */
	public final SingleChoiceSetting region;

	/**
	 * Maximum daily spot price to trigger an alarm.
	 */
	public final IntRangeSetting alarmMaxPrice;
	/**
	 * Average daily spot price to trigger an alarm.
	 */
	public final IntRangeSetting alarmAvgPrice;
	/**
	 * Configuration items handled by this settings group.
	 */
	private final Setting[] settingItems;
	/**
	 * Listeners notified when the settings are saved.
	 */
	private final ArrayList<SettingsListener> listeners = new ArrayList<SettingsListener>();

	private SpotSettings(Context context, String clientId) {

		region = new SingleChoiceSetting("region", clientId);

		alarmMaxPrice = new IntRangeSetting(
				"alarm_day_max_price_above",
				0,
				0,
				100,
				StringResources.spot_settings_alarm_day_max_price_above_title,
				StringIds.spot_settings_alarm_price_format,
				StringResources.spot_settings_alarm_inactive_day_max_price_above_label,
				-1);

		alarmAvgPrice = new IntRangeSetting(
				"alarm_day_avg_price_above",
				0,
				0,
				100,
				StringResources.spot_settings_alarm_day_avg_price_above_title,
				StringIds.spot_settings_alarm_price_format,
				StringResources.spot_settings_alarm_inactive_day_avg_price_above_label,
				-1);

		// This order is what getSettings hands to the base group.
		settingItems = new Setting[] { region, alarmMaxPrice, alarmAvgPrice };
	}

	public void addListener(SettingsListener listener) {
		// A listener already present (by equals) is not added again, so it is called once per
		// save.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(SettingsListener listener) {
		// Removing a listener that was never added does nothing.
		listeners.remove(listener);
	}

	@Override
	protected Setting[] getSettings() {
		return settingItems;
	}

	@Override
	public void saveSettings(Context context) {
		// Settings are persisted before listeners run, so listeners see the saved values.
		super.saveSettings(context);
		for (SettingsListener listener : listeners) {
			// A RuntimeException from one listener is logged, and the remaining listeners are
			// still called.
			try {
				listener.onSettingsChanged(this);
			} catch (RuntimeException e) {
				Logger.warn("Error during callback to settings listener.", e);
			}
		}
	}

}
