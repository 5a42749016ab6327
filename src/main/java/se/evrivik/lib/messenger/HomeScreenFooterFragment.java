package se.evrivik.lib.messenger;

public class HomeScreenFooterFragment extends FooterFragment
{
   @Override
   protected int getLayoutId()
   {
      return LayoutRes.home_screen_footer_fragment;
   }
}
