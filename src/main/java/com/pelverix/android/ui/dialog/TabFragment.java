package com.pelverix.android.ui.dialog;

import android.support.v4.app.Fragment;

/**
 * A page of a dashboard tab. TabNavigator tells it when it is shown, hidden or popped.
 */
public class TabFragment extends Fragment
{
	public static interface TabFragmentListener
	{
		void onTabSelected(TabFragment fragment);
	}

	public void setFragmentListener(TabFragmentListener listener)
	{
	}

	/** The page became the visible one of the selected tab. */
	public void onShow()
	{
	}

	/** The page stopped being visible: another tab was selected or a page was pushed over it. */
	public void onHide()
	{
	}

	/** The page is about to be popped off its tab's stack. */
	public void onPop()
	{
	}
}
