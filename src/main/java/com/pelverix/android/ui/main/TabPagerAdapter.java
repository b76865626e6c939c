/*
 * Supplies the five pager pages. Each is a ClassFragment wrapping one screen class, with titles
 * from MainTab and icons for the tab strip. instantiateItem and destroyItem copy each page into a
 * local map and into TabNavigator, so the navigator must be initialised before the pager asks for
 * pages; MainFragment does this in onCreateView.
 */
package com.pelverix.android.ui.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.pelverix.android.R;
import com.pelverix.android.open.ui.NPPagerSlidingTabStrip;
import com.pelverix.android.ui.buddies.BuddiesFragment;
import com.pelverix.android.ui.dialog.ClassFragment;
import com.pelverix.android.ui.dialog.TabFragment;
import com.pelverix.android.ui.leaderboard.LeaderboardFragment;
import com.pelverix.android.ui.more.MoreFragment;
import com.pelverix.android.ui.stream.StreamFragment;
import com.pelverix.android.ui.tournaments.ChallengesFragment;

public final class TabPagerAdapter extends FragmentStatePagerAdapter implements NPPagerSlidingTabStrip.IconTabProvider {

	/**
	 * Pages currently instantiated, keyed by position.
	 */
	private final SparseArray<TabFragment> fragments = new SparseArray<TabFragment>();

	public TabPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public final int getCount() {
		// Fixed at five to match MainTab and the switches below; the pager never asks for any
		// other position.
		return 5;
	}

	@Override
	public final CharSequence getPageTitle(int position) {
		return MainTab.tabForIndex(position).getLabel();
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		// The base class returns either a fragment it already has or one from getItem; the cast
		// needs every page to be a TabFragment.
		final TabFragment fragment = (TabFragment) super.instantiateItem(container, position);
		this.fragments.put(position, fragment);
		// Registers the page even when the base class reused an existing fragment, so the
		// navigator sees it again.
		TabNavigator.get().addFragment(position, fragment);
		return fragment;
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		this.fragments.remove(position);
		TabNavigator.get().removeFragment(position);
		super.destroyItem(container, position, object);
	}
	
    @Override
    public int getPageIconResId(int position) {
        switch (position) {
            case 0:
                return R.drawable.np__ic_tab_bar_selector_stream;

            case 1:
                return R.drawable.np__ic_tab_bar_selector_leaderboard;

            case 2:
                return R.drawable.np__ic_tab_bar_selector_challenges;

            case 3:
                return R.drawable.np__ic_tab_bar_selector_buddies;

            case 4:
                return R.drawable.np__ic_tab_bar_selector_more;

            default:
                // Positions outside 0–4 get the More icon.
                return R.drawable.np__ic_tab_bar_selector_more;
        }
    }

	@Override
	public final Fragment getItem(int position) {

		switch (position) {
			case 0:
				return new ClassFragment<StreamFragment>(StreamFragment.class);
				
			case 1:
			    return new ClassFragment<LeaderboardFragment>(LeaderboardFragment.class);

			case 2:
				return new ClassFragment<ChallengesFragment>(ChallengesFragment.class);

			case 3:
				return new ClassFragment<BuddiesFragment>(BuddiesFragment.class);

			case 4:
				return new ClassFragment<MoreFragment>(MoreFragment.class);
		}

		// Reached only for positions beyond 4, which getCount rules out.
		return null;
	}
}
