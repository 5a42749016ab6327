package se.evrivik.lib.spot;

// Listen for region changes in spot settings
class FilterChangeListener implements SpotSettings.SettingsListener
{
    final SpotPriceFragment owner;
    
    FilterChangeListener (final SpotPriceFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onSettingsChanged (final SpotSettings settings)
    {
        // If the region has changed, fetch the new region table
        if (!this.owner.getRegion().equals (this.owner.region))
        {
            // Reloads only when the current region differs from owner.region, so other setting
            // changes trigger no fetch.
            this.owner.loadPrices();
        }
    }
}
