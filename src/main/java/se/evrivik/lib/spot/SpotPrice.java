/*
 * Holds one spot price read from JSON (region, day, hour and price) plus a time zone that is set
 * later, and hands out one shared factory for parsing spot prices.
 */
package se.evrivik.lib.spot;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.json.JsonDataFactory;

/**
 * Class to hold one Spotprice.
 */
public class SpotPrice {
	private String region;
	private String day;
	private int hour;
	private double price;
	private TimeZone timeZone;

	private static JsonDataFactory<SpotPrice> cache;

	/**
	 * Reads from the nested "Spotprice" object. Hour and price must be present or org.json throws
	 * JSONException, while region and day go through JsonUtils.getStringOrNull. The time zone is
	 * not read here and stays null until setTimeZone is called.
	 */
	public SpotPrice(JSONObject json) throws JSONException {
		final JSONObject spotPriceJson=json.getJSONObject("Spotprice");
		region=JsonUtils.getStringOrNull(spotPriceJson, "region");
		day=JsonUtils.getStringOrNull(spotPriceJson, "day");
		hour=spotPriceJson.getInt("hour");
		price=spotPriceJson.getDouble("price");
	}

	public static TimeZone getStockholmTimeZone() { return TimeZone.getTimeZone("Europe/Stockholm"); }

	public void setTimeZone(final TimeZone timeZone) {
		this.timeZone=timeZone;
	}

	public String getDay() {
		return day;
	}
	public int getHour() {
		return hour;
	}
	public double getPrice() {
		return price;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public static JsonDataFactory<SpotPrice> getCache() {
		// The factory is created with "spotprices" on the first call and reused by every later
		// caller.
		if (cache==null) {
			cache=new SpotPriceParser("spotprices");
		}
		return cache;
	}
}
