package se.evrivik.lib.common;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Keeps the children of a LinearLayout in step with a list adapter, for short lists that sit inside a
 * scrolling view where a ListView cannot be used. Item clicks are reported like an AdapterView's, with a
 * null parent.
 */
public class AdapterViewBinder
{
    private final LinearLayout layout;

    private final ListAdapter adapter;

    private AdapterView.OnItemClickListener itemClickListener;

    public AdapterViewBinder(final LinearLayout layout, final ListAdapter adapter)
    {
        this.layout = layout;
        this.adapter = adapter;

        adapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                rebuild();
            }

            @Override
            public void onInvalidated()
            {
                AdapterViewBinder.this.layout.removeAllViews();
            }
        });
        rebuild();
    }

    /**
     * Sets the listener told when an item view is clicked.
     */
    public void setOnItemClickListener(final AdapterView.OnItemClickListener listener)
    {
        itemClickListener = listener;
        rebuild();
    }

    /**
     * Binds the view of one item again, e.g. when its image has been loaded.
     *
     * @param position Position of the item.
     * @param layout   The layout holding the item views.
     * @param adapter  The adapter of the items.
     */
    public void refreshItem(final int position, final LinearLayout layout, final Adapter adapter)
    {
        final View view = layout.getChildAt(position);

        if (view != null)
        {
            adapter.getView(position, view, layout);
        }
    }

    private void rebuild()
    {
        layout.removeAllViews();

        for (int i = 0; i < adapter.getCount(); i++)
        {
            final View view = adapter.getView(i, null, layout);

            if (itemClickListener != null)
            {
                view.setOnClickListener(new ItemClickForwarder(i));
            }
            layout.addView(view);
        }
    }

    /** Reports a click on an item view to the item click listener. */
    private class ItemClickForwarder implements View.OnClickListener
    {
        private final int position;

        ItemClickForwarder(final int position)
        {
            this.position = position;
        }

        @Override
        public void onClick(final View view)
        {
            if (itemClickListener != null)
            {
                itemClickListener.onItemClick(null, view, position, adapter.getItemId(position));
            }
        }
    }
}
