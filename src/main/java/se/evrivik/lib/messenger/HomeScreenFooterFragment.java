/*
 * Footer fragment that only swaps in the home screen footer layout.
 */
package se.evrivik.lib.messenger;

public class HomeScreenFooterFragment extends FooterFragment
{
   @Override
   protected int getLayoutId()
   {
      return R.layout.home_screen_footer_fragment;
   }
}
