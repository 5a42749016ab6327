/*
 * Load callback for the business-hours fragment: it changes the empty text from "loading" to
 * "none", so an empty result shows that message, then hands the items to showList.
 */
package se.evrivik.lib.mfr.businesshours;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;
import se.evrivik.lib.messenger.R;

class OpeningHourLoadCallback
  extends ResultCallback<OpeningHour>
{
    final  BusinessHoursFragment owner;

    OpeningHourLoadCallback(BusinessHoursFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onLoaded(List<OpeningHour> items)
    {
        owner.emptyLabel.setText(R.string.business_hours_none);
        owner.showList(items);
    }
}
