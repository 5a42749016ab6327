/*
 * Inflates the footer layout without attaching it to the container. A subclass can replace the
 * layout by overriding getLayoutId.
 */
package se.evrivik.lib.messenger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Фрагмент, выводящий нижний колонтитул
 *
 * @see LayoutIds#footer_fragment
 */

public class FooterFragment
    extends androidx.fragment.app.Fragment
{

  @Override
  public View onCreateView(final LayoutInflater inflater,
                           final ViewGroup container,
                           final Bundle savedInstanceState)
  {
    return inflater.inflate(getLayoutId(), container, false);
  }

  protected int getLayoutId() {return R.layout.footer_fragment;}
}
