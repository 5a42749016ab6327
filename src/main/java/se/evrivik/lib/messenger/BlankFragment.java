/*
 * Header fragment that keeps all inherited header behaviour but creates no view of its own.
 */
package se.evrivik.lib.messenger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Фрагмент заголовка без собственного представления
 *
 */

public class BlankFragment
    extends HeaderFragment
{

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // A null view means nothing is added to the container.
    return null;
  }
}
