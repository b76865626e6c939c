/*
 * Base for the pages of a dashboard tab. The lifecycle hooks do nothing by default and subclasses
 * override the ones they need. openPage forwards a new page to whatever listener TabNavigator
 * installed.
 */
package com.pelverix.android.ui.dialog;

import android.support.v4.app.Fragment;

/**
 * A page of a dashboard tab. TabNavigator tells it when it is shown, hidden or popped, and gives
 * it the listener through which it pushes a nested page onto its tab.
 */
public class TabFragment extends Fragment
{
	public static interface TabFragmentListener
	{
		void pushPage(TabFragment page);
	}

	/**
	 * Null until set; in the meantime openPage drops pages without a word.
	 */
	private TabFragmentListener fragmentListener;

	public void setFragmentListener(TabFragmentListener listener)
	{
		this.fragmentListener = listener;
	}

	/**
	 * Lets subclasses pass the listener on, as ClassFragment does with its content.
	 */
	protected final TabFragmentListener getFragmentListener()
	{
		return this.fragmentListener;
	}

	/**
	 * Pushes the page onto this tab's stack. Does nothing before TabNavigator gave a listener.
	 */
	protected final void openPage(TabFragment page)
	{
		if (this.fragmentListener != null)
		{
			this.fragmentListener.pushPage(page);
		}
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
