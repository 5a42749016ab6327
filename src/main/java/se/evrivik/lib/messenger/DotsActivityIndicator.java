/*
 * Shows a loading indicator made of three dots on a padded, single-colour background and pulses
 * the dots while the view is visible. Each constructor reads the styled attributes and then calls
 * setupDots. setupDots builds the view tree, one scale animator per dot, and a master
 * ValueAnimator that counts from 0 to the dot count each second and repeats forever. The master's
 * step listener gets this view, and each dot's scale listener gets this view and its dot.
 * onVisibilityChanged starts the master animator on VISIBLE and cancels it on any other
 * visibility.
 */
package se.evrivik.lib.messenger;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import se.evrivik.lib.common.widget.GradientLineDrawable;

/**
 * Анимированная индикация загрузки через последовательность перемигивания точек
 */
public class DotsActivityIndicator
    extends FrameLayout
{
  /* Устанавливаемые через стиль значения атрибутов индикации загрузки */
  private int dotBackgroundRes;
  /**
   * Used as both gradient end colours, so the background is one flat colour; it defaults to the
   * mfr_webview_activity_bg colour resource.
   */
  private int backgroundColor;
  /**
   * These pixel defaults apply only when the style leaves the attribute unset: dotSize is each
   * dot's width and height, dotMargin is applied on all four sides, and backgroundPadding is
   * applied on all four sides.
   */
  private int dotSize = 35;
  private int dotMargin = 17;
  private int backgroundPadding = 35;

  /* Изменяемые в процессе вывода значения */
  private ValueAnimator animator;
  /**
   * Index i holds the scale animator of the i-th dot, counting left to right in the row.
   */
  ArrayList<Animator> animators;

  /**
   * No XML attributes are passed here, so values come only from the theme or from the field and
   * resource defaults.
   */
  public DotsActivityIndicator(final Context context) {
    super(context);
    readAttributes(context, null);
  }

  /**
   * The container fills this layout, carries the padding, and gets a GradientLineDrawable whose
   * start and end colours are the same.
   */
  private LinearLayout createBackground() {
    LinearLayout background = new LinearLayout(getContext());
    background.setPadding(backgroundPadding, backgroundPadding, backgroundPadding, backgroundPadding);
    FrameLayout.LayoutParams backParam = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    backParam.gravity = Gravity.CENTER;
    background.setLayoutParams(backParam);
    GradientLineDrawable bd = new GradientLineDrawable();
    bd.setStartColor(backgroundColor);
    bd.setEndColor(backgroundColor);
    background.setBackgroundDrawable(bd);
    return background;
  }

  /**
   * changedView may be this view or an ancestor, and only the reported visibility is checked. This
   * relies on setupDots having set animator during construction.
   */
  @Override
  protected void onVisibilityChanged(final View changedView, final int visibility) {
    if (visibility == View.VISIBLE) {
      animator.start();
    } else {
      animator.cancel();
    }
    super.onVisibilityChanged(changedView, visibility);
  }

  /**
   * Each value falls back to the field default or a named resource. The TypedArray is recycled in
   * finally, so it is released even if a read throws. setupDots runs last so the dots use the
   * values just read.
   */
  private void readAttributes(final Context context, final AttributeSet attrs) {
    TypedArray ar = context.obtainStyledAttributes(attrs, R.styleable.DotsActivityIndicator);
    try {
      // The size uses getDimensionPixelSize, which rounds, while the margin and padding use
      // getDimensionPixelOffset, which truncates.
      dotSize = ar.getDimensionPixelSize(R.styleable.DotsActivityIndicator_dotSize, dotSize);
      dotMargin = ar.getDimensionPixelOffset(R.styleable.DotsActivityIndicator_dotMargin, dotMargin);
      dotBackgroundRes = ar.getResourceId(R.styleable.DotsActivityIndicator_dotBackground, DrawableIds.mfr_webview_activity_dot_bg);
      backgroundPadding = ar.getDimensionPixelOffset(R.styleable.DotsActivityIndicator_backgroundPadding, backgroundPadding);
      backgroundColor = ar.getColor(R.styleable.DotsActivityIndicator_backgroundColor,
                                    getResources().getColor(R.color.mfr_webview_activity_bg));
    } finally {
      ar.recycle();
    }
    setupDots();
  }

  public DotsActivityIndicator(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs);
  }

  /**
   * These are the starting alphas of the three dots, left to right. The dot loop indexes this
   * array, so it needs at least three entries.
   */
  private static final float[] dotAlphas = new float[]{0.2f, 0.5f, 1.0f};

  private void setupDots() {

    animators = new ArrayList<>();

    LinearLayout background = createBackground();
    final LinearLayout activityInd = new LinearLayout(getContext());
    LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                   ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER;
    activityInd.setLayoutParams(lp);
    // Clipping is off, so dot drawing is not cut at this row's bounds or padding.
    activityInd.setClipChildren(false);
    activityInd.setClipToPadding(false);
    background.addView(activityInd);
    addView(background);

    // The dot count of 3 must not exceed the length of dotAlphas.
    for (int i = 0; i < 3; i++) {
      final View dot = new View(getContext());
      final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dotSize, dotSize);
      p.setMargins(dotMargin, dotMargin, dotMargin, dotMargin);
      dot.setLayoutParams(p);
      final float alpha = dotAlphas[i];
      dot.setAlpha(alpha);
      // Dots rest at 70% scale, which is also where their scale animation starts.
      dot.setScaleX(0.7f);
      dot.setScaleY(0.7f);
      dot.setBackgroundResource(dotBackgroundRes);
      activityInd.addView(dot);
      Animator scaleAnim = createDotAnimator(dot);
      animators.add(scaleAnim);
    }

    animator = new ValueAnimator();
    // For three dots the value runs from 0 to 3 linearly over 1000 ms, so each whole step takes
    // about 333 ms; for example, the value reaches 1 near 333 ms.
    animator = ValueAnimator.ofInt(0, animators.size());
    animator.addUpdateListener(new DotsStepUpdateListener(this));
    animator.setRepeatMode(ValueAnimator.RESTART);
    // The animator restarts from 0 indefinitely until onVisibilityChanged cancels it.
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setDuration(1000);
    animator.setInterpolator(new LinearInterpolator());
  }

  /**
   * Each dot scales through 0.7, 0.85 and 1.0 in 333 ms, and one REVERSE repeat brings it back to
   * 0.7. One pulse therefore lasts about 666 ms, which is two master steps.
   */
  private Animator createDotAnimator(View dot) {
    ValueAnimator scaleAnim = ValueAnimator.ofFloat(0.7f, 0.85f, 1f);
    scaleAnim.addUpdateListener(new DotsScaleUpdateListener(this, dot));
    // 1000/3 is about 333.33, and the cast to long truncates it to 333 ms.
    scaleAnim.setDuration((long) (1000d / 3d));
    scaleAnim.setRepeatCount(1);
    scaleAnim.setRepeatMode(ValueAnimator.REVERSE);
    scaleAnim.setInterpolator(new LinearInterpolator());
    return scaleAnim;
  }

}
