/*
 * Keeps one process-wide record of the tab fragment for each pager position, the current position
 * and an argument bundle per position. The pager adapter adds and removes tab fragments,
 * MainFragment selects positions, and tab pages push further pages through a shared listener onto
 * the current tab's child back stack. onHide and onShow go to the visible top page of a tab, so
 * pages learn when they appear and disappear. init must run before get, which otherwise only logs
 * and returns null. An ExitActions event resets the current position to 0 before running its
 * callback.
 */
package com.pelverix.android.ui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;

import com.pelverix.android.R;
import com.pelverix.android.events.ExitActions;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.ui.dialog.StackRootFragment;
import com.pelverix.android.ui.dialog.TabFragment;

import java.util.List;

public final class TabNavigator {

	/**
	 * Static, so it survives MainFragment being recreated.
	 */
	private static TabNavigator instance = null;

	private final SparseArray<TabFragment> fragments;
	private final SparseArray<Bundle> arguments;
	private int current;

	public static TabNavigator get() {
		if (instance == null) {
			NPLog.warnToConsoleInAnyCase("Tried to access " + TabNavigator.class.getSimpleName() + " without initialize it first");
		}
		return instance;
	}
	
	public static void init() {
		if (instance != null) {
			return;
		}
		instance = new TabNavigator();
	}

	private TabNavigator() {
		this.fragments = new SparseArray<TabFragment>();
		this.arguments = new SparseArray<Bundle>();
		this.current = 0;
		
		// Registration happens once, since init builds a single instance.
		de.greenrobot.event.EventBus.getDefault().register(this);
	}

	/**
	 * Takes the top page of the current tab's child stack (list index backStackCount - 1), calls
	 * onPop and onHide on it, pops synchronously, then shows the tab fragment. With an empty stack
	 * nothing is popped and false is returned.
	 */
	public final boolean popCurrentTab() {
		// Popping can be relevant to the current fragment or to the tab fragment
	    final TabFragment fragment = fragments.get(current);
	    final FragmentManager tabFragmentManager = fragment.getChildFragmentManager();
	    
        final int backStackCount = tabFragmentManager.getBackStackEntryCount();
		if (backStackCount == 0) {
		    return false;
		}

        final FragmentManager popFragmentManager = fragments.get(this.current).getChildFragmentManager();
        if (popFragmentManager != null) {
            final List<Fragment> stackFragments = popFragmentManager.getFragments();
            // Makes sure that index exists, e.g. a count of 2 needs at least 2 listed fragments
            // and picks index 1.
            if (stackFragments != null && stackFragments.size() > backStackCount - 1) {
                final TabFragment previousFragment = (TabFragment) stackFragments.get(backStackCount - 1);
                if (previousFragment != null) {
                    previousFragment.onPop();
                    previousFragment.onHide();
                    popFragmentManager.popBackStackImmediate();
                }
            }
        }
       
        // After popping back to the root of a StackRootFragment, false is returned even though a
        // page was popped, and onShow is skipped.
        if ( fragment instanceof StackRootFragment &&
             fragment.getChildFragmentManager().getBackStackEntryCount() == 0 ) {
            return false;
        }
        
	    fragment.onShow();

		return true;
	}

	/**
	 * Through getFragmentAt, hide and show reach the visible top page; a tab whose fragment is
	 * absent or not added is skipped, but current is still updated.
	 */
	public final void selectTab(int position) {

		// Hide previous fragment
		TabFragment fragment = getFragmentAt(current);
		if (fragment != null) {
			fragment.onHide();
		}

		// Assign new fragment and show it
		current = position;
		fragment = getFragmentAt(current);
		if (fragment != null) {
			fragment.onShow();
		}
	}

	public final void addFragment(int tab, TabFragment fragment) {
		// Given the same listener as pushed pages, so the tab can push pages of its own.
		fragment.setFragmentListener(this.fragmentListener);

		this.fragments.append(tab, fragment);

		// Looks up the bundle stored for the current position, not for the tab being added.
		final Bundle args = this.arguments.get(this.current);
		if (args != null) {
			fragment.setArguments(args);
		}

		// A fragment created for the tab already selected is shown at once, because selectTab may
		// have run before it existed.
		if (this.current == tab) {
			fragment.onShow();
		}
	}

	public final void removeFragment(int tab) {
		this.fragments.remove(tab);
	}

	public final void setTabArguments(int position, Bundle arguments) {
		// A later call for the same position replaces the earlier bundle.
		this.arguments.append(position, arguments);
	}
	
	// Top fragment of the tab's back stack, or the tab fragment itself when the stack is empty.
	// destroyItem does not run when a dashboard is destroyed, so a page no longer added is skipped.
	private TabFragment getFragmentAt(int tab) {
		final TabFragment fragment = fragments.get(tab);
		if (fragment != null && fragment.isAdded()) {
			FragmentManager fm = fragment.getChildFragmentManager();

			int backStack = fm.getBackStackEntryCount();
			if (backStack == 0) {
				return fragment;
			} else {
				return (TabFragment) fm.getFragments().get(backStack - 1);
			}
		}

		return null;
	}

	private final TabFragment.TabFragmentListener fragmentListener = new TabFragment.TabFragmentListener() {
		@Override
		public void pushPage(TabFragment fragment) {
			fragment.setFragmentListener(fragmentListener);

			TabFragment current = getFragmentAt(TabNavigator.this.current);
			if (current != null) {
				current.onHide();
			}
			
			// The new page replaces the container's content in the current tab's child manager,
			// with an animated back-stack entry that popCurrentTab later reverses.
			FragmentTransaction transaction = fragments.get(TabNavigator.this.current).getChildFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.np__slide_in_left, R.anim.np__slide_out_left, R.anim.np__slide_in_right, R.anim.np__slide_out_right);
			transaction.replace(R.id.np__page_container, fragment);
			transaction.addToBackStack(null);
			transaction.commit();

			// Called right after commit, which runs asynchronously, so the page may be shown
			// before the transaction is carried out.
			fragment.onShow();
		}
	};
	
	/**
	 * Only current is reset; the registered fragments and stored arguments are kept.
	 */
	public void onEvent(ExitActions action) {
	    // Resetting state
        current = 0; 
        
        // Execute exit actions
	    action.getCallback().onComplete();
	}
}
