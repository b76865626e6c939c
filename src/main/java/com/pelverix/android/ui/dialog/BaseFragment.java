/*
 * Gives every full-screen fragment the shared background from BackgroundProvider, which must be
 * initialized before any view is created.
 */
package com.pelverix.android.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base for full-screen fragments. As in BaseDialogFragment, subclasses inflate their own root and
 * pass it in as the container; it gets the shared background and is returned.
 */
public class BaseFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The container must not be null: subclasses pass their own inflated root here.
		container.setBackgroundDrawable(BackgroundProvider.getInstance().getBackgroundDrawable());
		return container;
	}
}
