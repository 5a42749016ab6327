/*
 * When a registration request is dispatched, adds the spot-price parameters from the plugin's
 * current settings: save mode "replace", plugin id, region, and the average and maximum alarm
 * thresholds as decimal strings, so a disabled alarm of 0 is sent as "0".
 */
package se.evrivik.lib.spot;

import se.evrivik.lib.mfr.registration.RegistrationRequest;

class SpotSaveHandler implements common.event.core.dispatch.Dispatcher.Listener<RegistrationRequest> {

	final SpotPlugin plugin;

	SpotSaveHandler(SpotPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public boolean onEvent(RegistrationRequest request) {
		final SpotSettings settings = plugin.getSpotManager();
		// Set request parameters.
		request.addParam("spotprice_savemode", "replace");
		request.addParam("spotprice_plugin_id", plugin.getId());
		final int dayAvgPrice = settings.alarmAvgPrice.getValue();
		final int dayMaxPrice = settings.alarmMaxPrice.getValue();
		request.addParam("spotprice_region", settings.region.getValue());
		request.addParam("spotprice_day_avg_above", Integer.toString(dayAvgPrice));
		request.addParam("spotprice_day_max_above", Integer.toString(dayMaxPrice));
		return false;
	}

}
