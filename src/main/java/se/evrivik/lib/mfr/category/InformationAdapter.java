/*
 * Binds Information items to list rows, writing each item's title and text into the row's title
 * and text views.
 */
package se.evrivik.lib.mfr.category;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import se.evrivik.lib.messenger.MfrViewIds;

public class InformationAdapter extends ArrayAdapter<Information> {

    public InformationAdapter(Context context, int resource) {
        super(context, resource, MfrViewIds.title);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The base adapter inflates or reuses the row and sets the title view to the item's string
        // form. The lines below overwrite it with the item's title, and a row without either view
        // keeps what the base set.
        View view = super.getView(position, convertView, parent);
        Information information = getItem(position);

        TextView title = (TextView) view.findViewById(MfrViewIds.title);
        if (title != null) {
            title.setText(information.getTitle());
        }

        TextView text = (TextView) view.findViewById(MfrViewIds.text);
        if (text != null) {
            text.setText(information.getText());
        }

        return view;
    }
}
