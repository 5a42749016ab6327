/*
 * Holds an integer preference clamped to the range min to max, stores it as an int, and builds a
 * row with a title, a value label and a seek bar. IntRangeView copies the bounds, the label
 * resources and the current value when it is constructed. It maps the seek bar's progress, which
 * runs from 0 to max minus min, onto the range by adding min. Each progress change clamps the
 * value, refreshes the labels and notifies the listener. The caller reads getValue and writes it
 * back to the setting before saving.
 */
package se.evrivik.lib.mfr.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.PrefixedPreferences;

public class IntRangeSetting extends Setting
{
    private final int defaultValue;

    private final int titleRes;

    private final int min;

    private final int max;

    private final int pluralRes;

    private final int minLabelRes;

    private final int maxLabelRes;

    private int value;

    public IntRangeSetting( final String key, final int defaultValue, final int min, final int max,
                            final int titleRes, final int pluralRes, final int minLabelRes,
                            final int maxLabelRes )
    {
        super( key );
        this.defaultValue = defaultValue;
        this.titleRes = titleRes;
        this.min = min;
        this.max = max;
        this.pluralRes = pluralRes;
        this.minLabelRes = minLabelRes;
        this.maxLabelRes = maxLabelRes;
        // The default goes through setValue, so an out-of-range default is clamped; for example,
        // 50 with a range of 1 to 10 becomes 10.
        setValue( defaultValue );
    }

    public int getValue()
    {
        return value;
    }

    public void setValue( final int value )
    {
        // With min 1 and max 10, 0 becomes 1 and 12 becomes 10. If min is greater than max, the
        // result is always max.
        this.value = Math.min( Math.max( value, min ), max );
    }

    @Override
    public void loadFrom( final PrefixedPreferences store )
    {
        // Stored values are clamped as well, so a value saved under other bounds is pulled into
        // the current range.
        final int storeValue = store.getInt( getKey(), defaultValue );
        setValue( storeValue );
    }

    @Override
    public void saveTo( final PrefixedPreferences store )
    {
        store.putInt( getKey(), value );
    }

    public IntRangeView createView( final LayoutInflater inflater, final ViewGroup parent )
    {
        IntRangeView view = new IntRangeView( this );
        view.bind( inflater, parent );
        return view;
    }

    public static class IntRangeView extends SettingView implements SeekBar.OnSeekBarChangeListener
    {
        private final int max;

        private final int titleRes;

        private final int min;

        private final int pluralRes;

        private final int minLabelRes;

        private final int maxLabelRes;

        private IntRangeSetting setting;

        private int value;

        private TextView titleView;

        private TextView valueView;

        private SeekBar seekBar;

        public IntRangeView( final IntRangeSetting setting )
        {
            this.setting = setting;
            titleRes = setting.titleRes;
            min = setting.min;
            max = setting.max;
            pluralRes = setting.pluralRes;
            minLabelRes = setting.minLabelRes;
            maxLabelRes = setting.maxLabelRes;
            value = setting.value;
        }

        public int getValue()
        {
            return value;
        }

        public void setValue( final int value )
        {
            this.value = Math.min( Math.max( value, min ), max );
            refreshViews();
        }

        protected void refreshViews()
        {
            if( seekBar != null )
            {
                // Progress is the offset from min; for example, range 5 to 20 with value 8 sets
                // progress 3 on a bar whose max is 15.
                seekBar.setProgress( value - min );
            }
            if( titleView != null && valueView != null )
            {
                // At either end of the range an optional end label replaces the title and the count
                int titleStringId = ( minLabelRes >= 0 && value <= min ) ? minLabelRes
                                                                         : ( maxLabelRes >= 0 && value >= max )
                                                                           ? maxLabelRes : titleRes;
                // At an end that has its own label the count is blank. Otherwise the plural
                // resource uses value both as the quantity and as the format argument, so value 3
                // picks the form for 3 and fills in 3. A negative resource id turns an end label
                // off.
                String valueString =
                        ( minLabelRes >= 0 && value <= min ) || ( maxLabelRes >= 0 && value >= max )
                        ? ""
                        : valueView.getContext()
                                .getResources()
                                .getQuantityString( pluralRes, value, value );
                titleView.setText( titleStringId );
                valueView.setText( valueString );
            }
        }

        @Override
        public void onProgressChanged( final SeekBar seekBar, final int progress,
                                       final boolean fromUser )
        {
            // This turns progress back into a value: range 5 to 20 with progress 3 gives 8. It
            // also runs with fromUser false when refreshViews moves the bar from code, so setValue
            // or restoreState after bind notifies the listener too. The nested setValue sets the
            // same progress again, which the seek bar ignores, so the calls stop.
            setValue( progress + min );
            notifyChanged();
        }

        @Override
        public void onStartTrackingTouch( final SeekBar seekBar )
        {
        }

        @Override
        public void onStopTrackingTouch( final SeekBar seekBar )
        {
        }

        public void saveState( final Bundle outState, final String key )
        {
            outState.putInt( key, value );
        }

        @Override
        public void bind( final LayoutInflater inflater, final ViewGroup parent )
        {
            View view = inflateInto( inflater, R.layout.setting_integer_from_range, parent );

            titleView = view.findViewById( MfrViewIds.setting_integer_from_range_label );
            valueView = view.findViewById( MfrViewIds.setting_integer_from_range_value_label );
            seekBar = view.findViewById( MfrViewIds.setting_integer_from_range_value );

            // The bar counts from 0 to max minus min; a range of 5 to 20 gives a bar max of 15.
            seekBar.setMax( max - min );
            // The listener is attached before refreshViews, so the first setProgress can already
            // call onProgressChanged when the value is not at min.
            seekBar.setOnSeekBarChangeListener( this );
            refreshViews();
        }

        public void restoreState( final Bundle savedState, final String key )
        {
            if( savedState.containsKey( key ) )
            {
                // The restored value goes through setValue, so it is clamped and the widgets are
                // refreshed.
                setValue( savedState.getInt( key ) );
            }
        }
    }
}
