/*
 * Parses spot price JSON into SpotPrice items. It first reads the root's "timezone" field,
 * defaulting to Europe/Stockholm, then lets the base class build the items, and parseItem stamps
 * each one with that zone.
 */
package se.evrivik.lib.spot;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.json.JsonListFactory;

final class SpotPriceParser extends JsonListFactory<SpotPrice> {
	private TimeZone timeZone;

	SpotPriceParser(String keyId) {
		super(keyId);
	}

	@Override
	public List<SpotPrice> parseList(String json) {
		try {
			final JSONObject root = new JSONObject(json);
			// TimeZone.getTimeZone returns GMT for an id it does not recognise.
			timeZone = TimeZone.getTimeZone(root.optString("timezone", "Europe/Stockholm"));
		} catch (JSONException e) {
			// On failure timeZone keeps its previous value, null on first use, and the base class
			// still parses the items.
			Logger.error("Error parsing spot price data as JSON.", e);
		}
		return super.parseList(json);
	}
	@Override
	public SpotPrice parseItem(JSONObject json) throws JSONException {
		final SpotPrice price = new SpotPrice(json);
		price.setTimeZone(timeZone);
		return price;
	}
}
