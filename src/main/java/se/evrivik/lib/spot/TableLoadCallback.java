package se.evrivik.lib.spot;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;

class TableLoadCallback extends ResultCallback <SpotPrice>
{
    final SpotPriceFragment owner;

    TableLoadCallback (final SpotPriceFragment owner)
    {
        this.owner = owner;
    }
    
    /**
     * Called when the prices data has been loaded
     */
    @Override
    public void onLoaded (final List <SpotPrice> values)
    {
        // Change the table load complete label
        if (this.owner.emptyLabel != null)
        {
            // The label may be null, so it is checked first; once loading finishes, an empty table
            // shows the empty-table text.
            this.owner.emptyLabel.setText (StringResources.spot_table_empty);
        }
        
        // Update the table view
        this.owner.updateViews();
    }
}
