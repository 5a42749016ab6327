/*
 * Turns the checked day radio button into the owning fragment's selected day, then has the
 * fragment redraw its views for that day.
 */
package se.evrivik.lib.spot;

import android.widget.RadioGroup;

// Handle change of selected day radio button
class RadioCheckListener implements RadioGroup.OnCheckedChangeListener
{
    final SpotPriceFragment owner;
    
    RadioCheckListener (final SpotPriceFragment owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void onCheckedChanged (final RadioGroup group, final int checked_id)
    {
        // Figure out the selected day
        if (checked_id == ViewIds.spot_table_yesterday_label)
        {
            this.owner.selectedDay = SpotPriceFragment.Day.YESTERDAY;
        }
        else if (checked_id == ViewIds.spot_table_tomorrow_label)
        {
            this.owner.selectedDay = SpotPriceFragment.Day.TOMORROW;
        }
        else
        {
            // Any other id lands here, including -1 when the group's check is cleared, so today is
            // the fallback.
            this.owner.selectedDay = SpotPriceFragment.Day.TODAY;
        }
        
        // Runs after the field is set, so the redraw reads the new day.
        this.owner.updateViews();
    }
}
