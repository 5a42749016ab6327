/*
 * Shows Location rows: the superclass inflates or recycles the row, then the title is set to the
 * location's label and the address view to the address, postal code and city, formatted through a
 * string resource.
 */
package se.evrivik.lib.mfr.category;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;

public class LocationAdapter extends ArrayAdapter<Location> {

  public LocationAdapter(final Context context, final int resource) {
    super(context, resource, MfrViewIds.title);
  }

  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {

    // The superclass writes the item's toString into the title view; the label overwrites it
    // below. A layout without an address view shows only the label.
    final View itemView = super.getView(position, convertView, parent);
    final Location location = getItem(position);

    View child;

    child = itemView.findViewById(MfrViewIds.title);
    if (child != null) {
      ((TextView) child).setText(location.getLabel());
    }

    child = itemView.findViewById(MfrViewIds.address);

    if (child != null) {
      ((TextView) child).setText(
        getContext().getString(R.string.location_address_fmt, location.getAddress(), location.getPostalCode(),
          location.getCity()));
    }
    return itemView;
  }
}
