package se.evrivik.lib.messenger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A placeholder fragment that does not display anything. */
public class PlaceholderFragment extends FooterFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Returning null gives this fragment no view of its own.
		return null;
	}

}
