/*
 * List adapter for business-hours entries. Each row shows the entry's days as its title and its
 * described time range, coloured by status: closed entries take precedence over temporary ones,
 * and all others use the normal colour.
 */
package se.evrivik.lib.mfr.businesshours;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrViewIds;

public class OpeningHourAdapter
  extends ArrayAdapter<OpeningHour>
{
    private int               closedColor;
    private int               normalColor;
    private int               temporaryColor;

    /**
     * Passing MfrViewIds.title makes ArrayAdapter bind each item's toString to that view, which
     * getView then replaces with the days.
     */
    public OpeningHourAdapter(Context context, int layoutId)
    {
        super(context, layoutId, MfrViewIds.title);

        // These hold color resource IDs, not color values. The setters take resource IDs too,
        // because applyColor resolves them through Resources.getColor.
        normalColor = R.color.mfr_business_hours_normal;
        closedColor = R.color.mfr_business_hours_closed;
        temporaryColor = R.color.mfr_business_hours_temporary;
    }

    public void setClosedColor(int closedColor)
    {
        this.closedColor = closedColor;
    }

    public void setNormalColor(int normalColor)
    {
        this.normalColor = normalColor;
    }

    public void setTemporaryColor(int temporaryColor)
    {
        this.temporaryColor = temporaryColor;
    }

    @Override
    public View getView(int pos, View existing, ViewGroup host)
    {
        final OpeningHour  oh;
        final TextView  titleView;
        final TextView  timeView;
        View            view;

        // The superclass inflates or reuses the row. Every row gets its text and color set again,
        // so a reused view never keeps an older entry's values.
        view = super.getView(pos, existing, host);
        oh = getItem(pos);

        titleView = (TextView)view.findViewById(MfrViewIds.title);

        if (titleView != null)
        {
            titleView.setText(oh.getDays());
        }

        timeView = (TextView)view.findViewById(MfrViewIds.time);

        if (timeView != null)
        {
            timeView.setText(oh.describe(getContext()));
            applyColor(timeView, oh);
        }

        return view;
    }

    /**
     * Checks closed first, so an entry that is both closed and temporary gets the closed color.
     */
    private void applyColor(TextView tview, OpeningHour oh)
    {
        final Resources res;

        res = tview.getResources();

        if (oh.isClosed())
        {
            tview.setTextColor(res.getColor(closedColor));
        }
        else if (oh.isTemporary())
        {
            tview.setTextColor(res.getColor(temporaryColor));
        }
        else
        {
            tview.setTextColor(res.getColor(normalColor));
        }
    }
}
