/*
 * A RadioGroup that shows one radio button for each index from minIndex to maxIndex inclusive.
 * Each button's view id is set to its index, so the checked id is the current index. Any change of
 * min or max runs updateButtons, which inflates or removes children to match the range size and
 * renumbers them. When no background drawable is set, onDraw paints a full-width bar, vertically
 * centred, in a resource colour. The measured width is capped at a per-button maximum times the
 * button count. Min and max are saved through SavedState, and on restore they are applied,
 * rebuilding the buttons, before the superclass state.
 */
package se.evrivik.lib.mfr.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RadioGroup;

import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.R;

public class CarouselNavigator extends RadioGroup {
    private int minIndex;
    private int maxIndex;
    private Paint barPaint;
    private int barHeight;
    int paddingStart;
    int paddingEnd;

    public CarouselNavigator(Context context) {
        super(context);
        init();
    }

    public CarouselNavigator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    final int getButtonCount() {
        // Inclusive range: minIndex 0 and maxIndex 4 give 5 buttons.
        return maxIndex - minIndex + 1;
    }

    public int getCurrentIndex() {
        // Works because updateButtons gives each button the id minIndex + position; RadioGroup
        // reports -1 while nothing is checked.
        return getCheckedRadioButtonId();
    }

    public int getMaxIndex() {
        return maxIndex;
    }

    public int getMinIndex() {
        return minIndex;
    }

    private void init() {
        barHeight = getResources().getDimensionPixelSize(R.dimen.mfr_widget_carousel_navigator_bg_height);
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(getResources().getColor(R.color.mfr_widget_carousel_navigator_bg));
        barPaint.setStyle(Paint.Style.FILL);
        // ViewGroups skip onDraw by default; without this call the bar would never be painted.
        setWillNotDraw(false);
        setListeners();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getBackground() == null) {
            // Centres the bar: a view height of 48 and a bar of 8 give y = 20. A bar taller than
            // the view is clamped to start at 0.
            final float y = Math.max(0, (getHeight() - barHeight) / 2f);
            canvas.drawRect(0, y, getWidth(), y + barHeight, barPaint);
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Resources res = getContext().getResources();
        final int maxButtonWidth = res.getDimensionPixelSize(R.dimen.mfr_widget_carousel_navigator_button_max_width);
        // Forces an exact width of the smaller of the offered size and the buttons' total maximum.
        // For example, 5 buttons at 40 px each with 300 px offered give exactly 200; with 150
        // offered, exactly 150.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(widthMeasureSpec),
                maxButtonWidth * getButtonCount()), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast holds only for a state produced by onSaveInstanceState below.
        final SavedState savedState = (SavedState) state;
        setMinIndex(savedState.minIndex);
        setMaxIndex(savedState.maxIndex);
        super.onRestoreInstanceState(savedState.getSuperState());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return new SavedState(super.onSaveInstanceState(), this.minIndex, this.maxIndex);
    }

    private void setListeners() {
        setOnTouchListener(new TouchTracker(this));
        setOnClickListener(new ClickHandler(this));
    }

    public void setCurrentIndex(int index) {
        // Clamps into range: with min 0 and max 4, an index of 7 becomes 4 and -2 becomes 0. The
        // buttons are rebuilt before check, so a button with that id exists.
        index = Math.min(maxIndex, Math.max(minIndex, index));
        updateButtons();
        check(index);
    }

    public void setMaxIndex(int maxIndex) {
        // Rebuilding only on a real change avoids re-inflating or renumbering when the same value
        // is set again.
        if (maxIndex != this.maxIndex) {
            this.maxIndex = maxIndex;
            updateButtons();
        }
    }

    public void setMinIndex(int minIndex) {
        if (minIndex != this.minIndex) {
            this.minIndex = minIndex;
            updateButtons();
        }
    }

    private void updateButtons() {
        final int currentChildCount = getChildCount();
        final int newChildCount = getButtonCount();
        // Growing inflates one button per missing index, each attached to this group. Shrinking
        // drops the surplus from the front, which is safe because every remaining id is reassigned
        // afterwards.
        if (currentChildCount < newChildCount) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            for (int i = currentChildCount; i < newChildCount; i++) {
                inflater.inflate(R.layout.mfr_widget_carousel_navigator_button, this);
            }
        } else if (currentChildCount > newChildCount) {
            removeViews(0, currentChildCount - newChildCount);
        }

        for (int i = 0; i < newChildCount; i++) {
            // With minIndex 3 and three buttons, the ids become 3, 4 and 5.
            getChildAt(i).setId(minIndex + i);
        }
    }

    public static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new NavigatorStateCreator();
        private final int minIndex;
        private final int maxIndex;

        @Override
        public String toString() {
            String str = "Navigator.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " minIndex=" + minIndex + " maxIndex=" + maxIndex;
            return str + "}";
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // The write order must match the read order in the Parcel constructor, or min and max
            // would be swapped on restore.
            out.writeInt(this.minIndex);
            out.writeInt(this.maxIndex);
        }

        SavedState(Parcelable superState, int minIndex, int maxIndex) {
            super(superState);
            this.minIndex = minIndex;
            this.maxIndex = maxIndex;
        }

        SavedState(Parcel in) {
            super(in);
            this.minIndex = in.readInt();
            this.maxIndex = in.readInt();
        }
    }
}
