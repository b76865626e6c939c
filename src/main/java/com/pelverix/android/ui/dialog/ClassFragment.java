/*
 * Hosts a fragment, named by its class, in a child fragment manager and relays the tab's listener
 * and visibility to it. The class name travels in the arguments and is instantiated once the
 * activity exists. After re-creation the content is found again by tag, so it is never added
 * twice.
 */
package com.pelverix.android.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.R;

/**
 * A tab root whose content is a new instance of the given fragment class, placed in
 * np__page_container; nested pages replace it there. The class is kept in the arguments, so the
 * pager can re-create the tab through the no-arg constructor, and the content gets the same
 * arguments. Show and hide are passed on to content that is a TabFragment.
 */
public class ClassFragment<T extends Fragment> extends StackRootFragment
{
	private static final String ARG_CLASS = "np__class_fragment_class";
	private static final String CONTENT_TAG = "np__class_fragment_content";

	/**
	 * Remembers visibility, so that content created later still learns it.
	 */
	private boolean shown = false;

	/**
	 * Used by the framework on re-creation; the class then comes from the restored arguments.
	 */
	public ClassFragment()
	{
	}

	public ClassFragment(Class<T> contentClass)
	{
		final Bundle args = new Bundle();
		args.putString(ARG_CLASS, contentClass.getName());
		super.setArguments(args);
	}

	/**
	 * Arguments set later (TabNavigator sets a tab's start arguments) keep the content class.
	 */
	@Override
	public void setArguments(Bundle args)
	{
		final Bundle merged = new Bundle();
		if (args != null)
		{
			merged.putAll(args);
		}
		final Bundle current = getArguments();
		if (current != null && current.containsKey(ARG_CLASS))
		{
			// Put after putAll, so the kept class wins over any key of the same name in the new
			// arguments.
			merged.putString(ARG_CLASS, current.getString(ARG_CLASS));
		}
		super.setArguments(merged);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.np__tab_page, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// A re-created tab gets its content back from the child fragment manager.
		if (getContent() == null)
		{
			final Fragment content = Fragment.instantiate(getActivity(), getArguments().getString(ARG_CLASS), getArguments());
			// commitNow adds it at once, so getContent below already finds it.
			getChildFragmentManager().beginTransaction().add(R.id.np__page_container, content, CONTENT_TAG).commitNow();
		}

		final Fragment content = getContent();
		if (content instanceof TabFragment)
		{
			((TabFragment) content).setFragmentListener(getFragmentListener());
			// Replays an onShow that arrived before the content existed.
			if (this.shown)
			{
				((TabFragment) content).onShow();
			}
		}
	}

	@Override
	public void setFragmentListener(TabFragmentListener listener)
	{
		super.setFragmentListener(listener);

		// Content not created yet gets the listener later, in onActivityCreated.
		final Fragment content = getContent();
		if (content instanceof TabFragment)
		{
			((TabFragment) content).setFragmentListener(listener);
		}
	}

	@Override
	public void onShow()
	{
		this.shown = true;

		final Fragment content = getContent();
		if (content instanceof TabFragment)
		{
			((TabFragment) content).onShow();
		}
	}

	@Override
	public void onHide()
	{
		this.shown = false;

		final Fragment content = getContent();
		if (content instanceof TabFragment)
		{
			((TabFragment) content).onHide();
		}
	}

	private Fragment getContent()
	{
		// The child fragment manager is only asked while the fragment is added; before that there
		// is no content, and the calls only record state.
		return isAdded() ? getChildFragmentManager().findFragmentByTag(CONTENT_TAG) : null;
	}
}
