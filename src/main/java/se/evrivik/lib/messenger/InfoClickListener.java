/*
 * Handles clicks on a plugin list row's info button by reading the Plugin stored in the clicked
 * view's tag and showing an info dialog titled with its icon label and showing its description.
 * Views without a Plugin tag are ignored.
 */
package se.evrivik.lib.messenger;

import android.os.Bundle;
import android.view.View;

import se.evrivik.lib.mfr.plugin.Plugin;

class InfoClickListener implements View.OnClickListener
{
   final PluginListFragment owner;

   /**
    * Constructor.
    *
    * @param owner
    */
   InfoClickListener(final PluginListFragment owner)
   {
      this.owner = owner;
   }

   @Override
   public void onClick(final View v)
   {
      if (v.getTag() instanceof Plugin)
      {
         final Plugin plugin = (Plugin) v.getTag();
         final Bundle args = new Bundle();
         args.putString("DialogTitle", plugin.getIconLabel());
         args.putString("DialogMessage", plugin.getDescription());
         final PluginListFragment.InfoDialogFragment f = new PluginListFragment.InfoDialogFragment();
         f.setArguments(args);
         f.show(owner.getActivity().getSupportFragmentManager(), "InfoDialog");
      }
   }
}
