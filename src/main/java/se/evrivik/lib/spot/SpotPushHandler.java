/*
 * Recognises the four spot-price alarm push types (average or maximum above a threshold, today or
 * tomorrow) and defers to the base PushHandler for every other type. handle accepts only these
 * types and passes them to super.handle. The overridden getTitle, getNotificationText and getUri
 * return spot-specific values for these types and base-class values otherwise.
 */
package se.evrivik.lib.spot;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import se.evrivik.lib.mfr.plugin.PluginType;
import se.evrivik.lib.mfr.push.PushHandler;

/**
 * Spot-Price push notification handler.
 *
 */
public class SpotPushHandler extends PushHandler {

	private static boolean isSpotNotification(Bundle data) {
		final String type = PushHandler.getPushType(data);
		// Exact, case-sensitive matches; a null type matches none of them.
		return "today_avg_above".equals(type) ||
				"tomorrow_avg_above".equals(type) ||
				"today_max_above".equals(type) ||
				"tomorrow_max_above".equals(type);
	}

	@Override
	public boolean handle(Context context, Bundle data) {
		if (isSpotNotification(data)) {
			// Create notification.
			super.handle(context, data);
			// true is returned only for spot types, after super.handle has run.
			return true;
		} else {
			// Not a spot price notification.
			return false;
		}
	}

	@Override
	protected String getNotificationText(Context context, Bundle data) {
		final String type = PushHandler.getPushType(data);
		if ("today_avg_above".equals(type)) {
			// Each text resource is formatted with the unit first and the price second; both are
			// read as strings from the payload and are null when absent.
			final String unit = data.getString("priceUnit");
			final String price = data.getString("price");
			return context.getString(StringResources.push_notification_spot_today_avg_above_text, unit, price);
		} else if ("tomorrow_avg_above".equals(type)) {
			final String unit = data.getString("priceUnit");
			final String price = data.getString("price");
			return context.getString(StringResources.push_notification_spot_tomorrow_avg_above_text, unit, price);
		} else if ("today_max_above".equals(type)) {
			final String unit = data.getString("priceUnit");
			final String price = data.getString("price");
			return context.getString(StringResources.push_notification_spot_today_max_above_text, unit, price);
		} else if ("tomorrow_max_above".equals(type)) {
			final String unit = data.getString("priceUnit");
			final String price = data.getString("price");
			return context.getString(StringResources.push_notification_spot_tomorrow_max_above_text, unit, price);
		} else {
			return super.getNotificationText(context, data);
		}
	}

	@Override
	protected String getTitle(Context context,
			Bundle data) {
		final String type = PushHandler.getPushType(data);
		if ("today_avg_above".equals(type)) {
			// All four types share one title.
			return context.getString(StringResources.push_notification_spot_title);
		} else if ("tomorrow_avg_above".equals(type)) {
			return context.getString(StringResources.push_notification_spot_title);
		} else if ("today_max_above".equals(type)) {
			return context.getString(StringResources.push_notification_spot_title);
		} else if ("tomorrow_max_above".equals(type)) {
			return context.getString(StringResources.push_notification_spot_title);
		} else {
			return super.getTitle(context, data);
		}
	}

	@Override
	protected Uri getUri(Context context,
			Bundle data) {
		if (isSpotNotification(data)) {
			final String type = PushHandler.getPushType(data);
			// The type is passed on as a sourceType parameter;
			// SpotPriceFragment.restoreSelectedDay reads an argument with this name and opens
			// tomorrow for the tomorrow_* types.
			final String param = "se.evrivik.lib.spot.sourceType=" + type;
			return PushHandler.buildUri(context, PluginType.INTERNAL, "Spot", param);
		} else {
			return super.getUri(context, data);
		}
	}

}
