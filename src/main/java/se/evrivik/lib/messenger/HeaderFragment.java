/*
 * Shows a page header with a title label, a left navigation button and an optional settings
 * button, driven by a plugin id and a main fragment id from its arguments. onCreateView picks Back
 * or Home for the left button from how many non-main back stack entries exist, restores any saved
 * custom title and button type, then applies them through onNavigate and onTitleChanged. Each
 * title change runs fitHeaderLabel, which resets the label size and shrinks it until the header
 * container fits the root width minus the other leaf views' widths. When hosted by MainActivity,
 * onResume and onPause resume and pause a statistics stopwatch for the plugin.
 */
package se.evrivik.lib.messenger;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashSet;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.mfr.plugin.Plugin;

public class HeaderFragment extends Fragment implements
    NavigationListener
{
   /**
    * Inflated layout; null until onCreateView runs, which onTitleChanged checks before touching
    * any view.
    */
   View rootView;

   private View headerContainer;

   private ImageButton leftButton;

   /**
    * Last title passed to onTitleChanged; it is written to instance state and takes precedence
    * over the default title in onCreateView.
    */
   private String customTitle;

   /**
    * Target that NavigationTarget.Default resolves to; onCreateView sets it to Back or Home on
    * each view creation.
    */
   private NavigationTarget leftButtonType;

   /**
    * Last target passed to onNavigate; saved by enum name so the same icon comes back after
    * recreation.
    */
   private NavigationTarget customLeftButtonType;

   /**
    * Resets the header label to its default text size and shrinks it when
    * the header does not fit into the width left by the other views.
    */
   final void fitHeaderLabel()
   {
      // getResources needs an attached host, so the method returns early when the fragment is not
      // added.
      if (!isAdded())
      {
         return;
      }
      final TextView titleField = findHeaderLabel();
      if (titleField != null)
      {
         final HashSet<Integer> ignoredIds = getIgnoredIdsForTitleTextSizing();
         final Resources r = getResources();
         final float originalTextSize = r
            .getDimension(R.dimen.mfr_header_label_text);
         final float minAcceptableSize = r
            .getDimension(R.dimen.mfr_header_label_text_min);
         // Starts from the full size on every call, so a shorter new title grows back instead of
         // keeping a size shrunk for an earlier, longer one.
         titleField.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            originalTextSize);
         // UNSPECIFIED specs give the natural, unconstrained width of the label and then of the
         // container that holds it.
         titleField.measure(View.MeasureSpec.makeMeasureSpec(0,
            View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0,
               View.MeasureSpec.UNSPECIFIED));
         headerContainer.measure(View.MeasureSpec.makeMeasureSpec(0,
            View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0,
               View.MeasureSpec.UNSPECIFIED));
         // Pins the container to its natural width; shrinkTextToFit may replace this value
         // afterwards.
         headerContainer.getLayoutParams().width = headerContainer
            .getMeasuredWidth();
         // Root width minus the summed widths of all non-ignored leaf views.
         final int availableWidth = availableHeaderWidth(ignoredIds);
         // Zero, for example a root width of 0 before the first layout pass with no leaf widths
         // either, keeps the reset full-size text and skips shrinking.
         if (availableWidth == 0)
         {
            return;
         }
         if (headerContainer.getMeasuredWidth() > availableWidth)
         {
            shrinkTextToFit(titleField, minAcceptableSize,
               headerContainer, availableWidth);
         }
      }
   }

   /**
    * Counts the back stack entries that do not belong to the main plugin
    * fragment.
    */
   private int countNonMainFragments()
   {
      // Starts from the total entry count and subtracts one for each entry named with the main
      // fragment's tag; e.g. entries named [main, detail, detail] with tag main give 3 - 1 = 2.
      int backstackEntryCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();

      final String mainTag = getMainFragment()
         .getBackStackTag();

      for (int backStackIndex = backstackEntryCount - 1;
         backStackIndex >= 0; backStackIndex--)
      {
         if (getActivity().getSupportFragmentManager().getBackStackEntryAt(backStackIndex).getName()
            .equals(mainTag))
         {
            backstackEntryCount--;
         }
      }
      return backstackEntryCount;
   }

   private TextView findHeaderLabel()
   {
      // Any failure during lookup, including a failed cast to TextView, yields null, which every
      // caller treats as no label.
      try
      {
         final TextView titleField = (TextView) rootView
            .findViewById(MfrViewIds.header_label);
         return titleField;
      }
      catch (final Throwable ignored)
      {
         return null;
      }
   }

   /**
    * Turns the view id names from a string-array resource into numeric ids in the activity's
    * package; a name that does not resolve adds 0 to the set.
    */
   private HashSet<Integer> getIgnoredIdsForTitleTextSizing()
   {
      final HashSet<Integer> ignoredResourceIds = new HashSet<Integer>();
      final String[] strings = getResources().getStringArray(
         MfrConstants.mfr_header_ignore_views_for_width_calculation);
      for (final String idName : strings)
      {
         ignoredResourceIds.add(getResources().getIdentifier(idName, "id",
            getActivity().getPackageName()));
      }
      return ignoredResourceIds;
   }

   @Override
   public void onDetach()
   {
      super.onDetach();
      if (getActivity() instanceof MainActivity)
      {
      }
   }

   @Override
   public void onPause()
   {
      super.onPause();
      if (getActivity() instanceof MainActivity)
      {
         // Paired with resumeStopWatch in onResume under the same plugin id argument.
         final String pluginId = getArguments().getString("se.evrivik.lib.mfr.PluginId");
         ((MainActivity) getActivity()).getStatisticsManager()
            .pauseStopWatch(pluginId);
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();
      if (getActivity() instanceof MainActivity)
      {
         final String pluginId = getArguments().getString("se.evrivik.lib.mfr.PluginId");
         ((MainActivity) getActivity()).getStatisticsManager()
            .resumeStopWatch(pluginId);
      }
   }

   @Override
   public void onSaveInstanceState(final Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // Only non-null values are written; onCreateView reads them back under the same keys and
      // gets null for any missing one.
      if (customTitle != null)
      {
         outState.putString("State.CustomTitle", customTitle);
      }
      if (customLeftButtonType != null)
      {
         outState.putString("State.CustomLeftButtonType",
            customLeftButtonType.name());
      }
   }

   protected PluginFragment<?> getMainFragment()
   {
      // The argument defaults to -1 when absent; the lookup can return null, which
      // openMainPluginPage checks.
      final int mainFragmentId = getArguments().getInt("se.evrivik.lib.mfr.MainFragmentId", -1);
      final PluginFragment<?> mainFragment = (PluginFragment<?>) getActivity()
         .getSupportFragmentManager().findFragmentById(mainFragmentId);
      return mainFragment;
   }

   protected Plugin getPlugin()
   {
      Plugin result = null;
      // Resolves the plugin through the application; a miss is logged and returns null, which
      // onCreateView and hasPluginSettings check.
      final String pluginId = getArguments().getString(
         "se.evrivik.lib.mfr.PluginId");
      result = ((MfrApplication) getActivity().getApplication())
         .getPluginById(pluginId);
      if (result == null)
      {
         Logger.warn("Plugin not found, ID: " + pluginId);
      }
      return result;
   }

   protected void openMainPluginPage()
   {
      final PluginFragment<?> mainFragment = getMainFragment();
      if (mainFragment != null)
      {
         // Returns without popping when shouldPop reports true; otherwise the main fragment pops
         // the back stack as it needs.
         final boolean atTop = mainFragment.shouldPop();
         if (atTop)
         {
            return;
         }
         mainFragment.popBackStackIfNeeded();
      }
      else
      {
         Logger.error("Main plugin fragment not found!");
      }
   }

   protected void openPluginPage()
   {
      // Launch arguments carry view type 1 and this plugin's id and go to the plugin registry
      // together with the plugin.
      final Bundle args = new Bundle();
      args.putInt("view_type", 1);
      args.putString("se.evrivik.lib.mfr.PluginId", getPlugin().getId());

      ((MfrApplication) getActivity().getApplication())
         .getPluginRegistry().launch(getPlugin(), args);
   }

   protected boolean hasPluginSettings()
   {
      final Plugin plugin = getPlugin();
      return (plugin != null) && plugin.hasSettings();
   }

   private int headerIconFor(final NavigationTarget navigationTarget)
   {
      // Default resolves to leftButtonType, which onCreateView sets to Back or Home before
      // onNavigate can reach here, so the recursion stops after one step; other values map to the
      // home icon.
      switch (navigationTarget)
      {
         case Home:
         default:
            return DrawableIds.mfr_header_home;
         case Back:
            return DrawableIds.mfr_header_back;
         case Default:
            return headerIconFor(leftButtonType);
      }
   }

   @Override
   public View onCreateView(final LayoutInflater inflater,
      final ViewGroup container,
      final Bundle savedInstanceState)
   {
      rootView = inflater.inflate(R.layout.header_fragment,
         container, false);
      headerContainer = rootView.findViewById(MfrViewIds.header_container);
      leftButton = (ImageButton) rootView
         .findViewById(MfrViewIds.left_button);
      // Any entry other than the main fragment's means a sub-page, so Default shows a back icon;
      // e.g. a count of 2 gives Back and 0 gives Home.
      final int backFragmentCount = countNonMainFragments();
      leftButtonType = (backFragmentCount > 0) ? NavigationTarget.Back
         : NavigationTarget.Home;
      // A saved button type overrides the computed Default, and a saved title overrides the
      // default title.
      if (savedInstanceState != null)
      {
         customTitle = savedInstanceState.getString("State.CustomTitle");
         final String customLeftButtonTypeName = savedInstanceState
            .getString("State.CustomLeftButtonType");
         if (customLeftButtonTypeName != null)
         {
            customLeftButtonType = NavigationTarget
               .valueOf(customLeftButtonTypeName);
         }
      }
      // Title precedence is the custom title, then getDefaultTitle, then the plugin's own title.
      final String pageTitle = (customTitle != null) ? customTitle
         : getDefaultTitle();

      // Runs after leftButton is bound, so the icon is applied right away.
      onNavigate((customLeftButtonType != null) ? customLeftButtonType
         : NavigationTarget.Default);
      // Without a resolvable plugin, the title and both click listeners stay unset.
      if (getPlugin() != null)
      {
         onTitleChanged((pageTitle != null) ? pageTitle
            : getPlugin().getTitle());
         leftButton.setOnClickListener(new BackClickListener(this));
         final View settingsButton = rootView
            .findViewById(MfrViewIds.settings_button);
         final int visibility;
         if (hasPluginSettings())
         {
            settingsButton.setOnClickListener(new ActionClickListener(this));
            visibility = View.VISIBLE;
         }
         else
         {
            // INVISIBLE keeps the settings button's space in the layout, unlike GONE.
            visibility = View.INVISIBLE;
         }
         settingsButton.setVisibility(visibility);
      }
      rootView.getViewTreeObserver()
         .addOnGlobalLayoutListener(new LayoutReadyListener(this));
      return rootView;
   }

   /**
    * Lowers the text size step by step until the container fits into the
    * available width or the minimum size is reached.
    */
   private void shrinkTextToFit(final TextView headerField,
      final float minWidth,
      final View container, final int availableWidth)
   {
      // Each pass lowers the size by one pixel before using it and stops once it would go below
      // the minimum; e.g. from 20px with a 16px minimum it tries 19, 18, 17 and 16.
      float newTextSize = headerField.getTextSize();
      while ((newTextSize -= 1F) >= minWidth)
      {
         headerField.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
         // Width stays unconstrained while height is bounded by the previous measurement, so the
         // new width reflects the smaller text.
         headerField.measure(View.MeasureSpec.makeMeasureSpec(0,
            View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(headerField.getMeasuredHeight(),
               View.MeasureSpec.AT_MOST));
         container.measure(View.MeasureSpec.makeMeasureSpec(0,
            View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(container.getMeasuredHeight(),
               View.MeasureSpec.AT_MOST));
         if (container.getMeasuredWidth() <= availableWidth)
         {
            // First size that fits: keeps the measured width as the layout width and stops
            // shrinking.
            container.getLayoutParams().width = headerContainer.getMeasuredWidth();
            break;
         }
      }
      // If even the minimum size is too wide, the container's layout width is clamped to the
      // available width.
      if (container.getMeasuredWidth() > availableWidth)
      {
         container.getLayoutParams().width = availableWidth;
      }
   }

   private int availableHeaderWidth(final HashSet<Integer> ignoredIds)
   {
      // getWidth reports 0 until the root has been laid out.
      final int windowWidthPx = rootView.getWidth();
      final int occupiedWidth = measureVisibleWidth(rootView, ignoredIds);
      return windowWidthPx - occupiedWidth;
   }

   /**
    * Sums up the widths of all leaf views, skipping the ignored ones and
    * their children.
    */
   private int measureVisibleWidth(final View container,
      final HashSet<Integer> ignoredIds)
   {
      // Recurses through ViewGroups and adds getWidth of leaf views only; an ignored id drops its
      // whole subtree, so a group with 40px and 60px leaves beside an ignored 200px group counts
      // 100.
      int totalWidth = 0;
      if (!ignoredIds.contains(container.getId()))
      {
         if (container instanceof ViewGroup)
         {
            for (int index = 0; index < ((ViewGroup) container)
               .getChildCount(); index++)
            {
               final View childView = ((ViewGroup) container)
                  .getChildAt(index);
               totalWidth += measureVisibleWidth(childView, ignoredIds);
            }
         }
         else
         {
            final int measuredWidth = container.getWidth();
            totalWidth += measuredWidth;
         }
      }
      return totalWidth;
   }

   @Override
   public void onTitleChanged(final String newTitle)
   {
      // Stored even when no view exists yet, so a later onCreateView uses it and
      // onSaveInstanceState writes it.
      customTitle = newTitle;
      if (rootView != null)
      {
         final TextView titleField = findHeaderLabel();
         if (titleField != null)
         {
            titleField.setText(customTitle);
            // Refits after every text change, because the width needed depends on the new text.
            fitHeaderLabel();
         }
      }
   }

   @Override
   public void onNavigate(final NavigationTarget navigationTarget)
   {
      // Stored even when leftButton is not bound yet; onCreateView passes it to this method again
      // once it is.
      customLeftButtonType = navigationTarget;
      if (leftButton != null)
      {
         final int headerIcon = headerIconFor(customLeftButtonType);
         leftButton.setImageResource(headerIcon);
      }
   }

   /**
    * Subclasses override this to supply a title; null makes onCreateView fall back to the plugin's
    * title.
    */
   protected String getDefaultTitle()
   {
      return null;
   }
}
