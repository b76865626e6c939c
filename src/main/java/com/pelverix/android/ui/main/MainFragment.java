/*
 * Hosts a five-page tab pager with a sliding tab strip and keeps the shared TabNavigator in step
 * with the page shown. onCreateView inflates the layout, finds the pager and strip and makes sure
 * the navigator exists. onActivityCreated then attaches the adapter, syncs the navigator and
 * indicator colour to the current page, jumps to the requested start tab and hooks push badges to
 * tab highlights. setStartTab only takes effect if it is called before onActivityCreated.
 * Selecting a page clears that tab's highlight and passes the start arguments on to the navigator.
 */
package com.pelverix.android.ui.main;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.R;
import com.pelverix.android.buddies.BuddyManager;
import com.pelverix.android.challenges.ChallengeManager;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPPagerSlidingTabStrip;
import com.pelverix.android.push.PushServiceManager;
import com.pelverix.android.ui.dialog.BaseFragment;
import com.pelverix.android.ui.elements.NPTabButton;
import com.pelverix.android.ui.moments.MomentsShareQueue;
import com.pelverix.android.ui.moments.ShareMomentsDialog;

import java.util.ArrayList;
import java.util.Queue;

public final class MainFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    /**
     * Chooses the page onActivityCreated jumps to. GAMESTREAM stays on the pager's current item,
     * while RESULTS and CHALLENGES both open the challenges page (index 2). RESULTS also offers
     * any pending shared moments.
     */
    public enum StartTab {
        GAMESTREAM,
        RESULTS,
        CHALLENGES,
        BUDDIES
    }
    
	protected ViewPager viewPager;
	protected NPPagerSlidingTabStrip tabStrip;

	private TabPagerAdapter pagerAdapter;
	/**
	 * With this default and no setStartTab call, no jump happens.
	 */
	private StartTab startTab = StartTab.GAMESTREAM;
	/**
	 * Handed to the navigator for every page selected afterwards, not only the start tab; may be
	 * null.
	 */
	private Bundle startArguments;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.np__main_fragment, container, false);

		this.viewPager = (ViewPager) root.findViewById(R.id.np__view_pager);
		this.tabStrip = (NPPagerSlidingTabStrip) root.findViewById(R.id.np__tabs);

		// init creates the navigator only once, so it outlives this fragment and keeps its old
		// current index and fragments; that is why onActivityCreated resyncs it.
		TabNavigator.init();

		return super.onCreateView(inflater, (ViewGroup) root, savedInstanceState);

	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Uses the child fragment manager, so the tab pages are nested in and owned by this
		// fragment.
		this.pagerAdapter = new TabPagerAdapter(getChildFragmentManager());

		this.viewPager.setAdapter(this.pagerAdapter);
		this.tabStrip.setViewPager(this.viewPager);
		// Page changes come back through the strip, which was just bound to the pager.
		this.tabStrip.setOnPageChangeListener(this);

		// The page listener reports only later changes, so the first page's indicator colour, and
		// the navigator's tab (else still a destroyed dashboard's), are set here.
		this.setIndicatorColor(this.viewPager.getCurrentItem());
		TabNavigator.get().selectTab(this.viewPager.getCurrentItem());

		// Jumps use MainTab.tabIndex for the position, e.g. TAB_BUDDIES gives 3 and TAB_CHALLENGES
		// gives 2.
		switch (this.startTab) {
			case GAMESTREAM:
			    break;
			    
			case RESULTS:
			    viewPager.setCurrentItem(MainTab.tabIndex(MainTab.TAB_CHALLENGES));
	            
			    // The moment is taken in the background and may arrive after this point; the queue
			    // then posts itself, and the dialog shows on that event until onStop.
			    de.greenrobot.event.EventBus.getDefault().register(this);
			    // Handles a queue that is already filled right away; if that shows the dialog, the
			    // handler unregisters itself at once.
			    onEventMainThread(MomentsShareQueue.getInstance());
				break;
								
			case CHALLENGES:
			    viewPager.setCurrentItem(MainTab.tabIndex(MainTab.TAB_CHALLENGES));
			    break;
			     
			case BUDDIES:
				viewPager.setCurrentItem(MainTab.tabIndex(MainTab.TAB_BUDDIES));
				break;
		}
		
		PushServiceManager badgeService = PushServiceManager.getInstance();
		// Without the push service the method stops here and no badge listener is set, so push
		// events never highlight a tab.
		if (badgeService == null) {
		    NPLog.e("badgeService is null!");
		    return;
		}
		
		badgeService.setListener(new PushServiceManager.BadgeListener() {
            
		    @Override
            public void showMoreBadge() {
                // Both the "more" and the "messages" badges light the More tab (index 4);
                // onPageSelected clears a highlight once that page is chosen.
                final NPTabButton moreTabButton = (NPTabButton) tabStrip.getTabView(MainTab.tabIndex(MainTab.TAB_MORE));
                moreTabButton.setHighlighted(true);
            }
            
            @Override
            public void showMessagesBadge() {
                final NPTabButton moreTabButton = (NPTabButton) tabStrip.getTabView(MainTab.tabIndex(MainTab.TAB_MORE));
                moreTabButton.setHighlighted(true);
            }
            
            @Override
            public void showMatchBadge() {
                final NPTabButton challengesTabButton = (NPTabButton) tabStrip.getTabView(MainTab.tabIndex(MainTab.TAB_CHALLENGES));
                challengesTabButton.setHighlighted(true);                
                // Besides the highlight, the challenge data is flagged so it can be refreshed.
                ChallengeManager.getInstance().markDirty();
            }
            
            @Override
            public void showBuddiesBadge() {
                final NPTabButton buddiesTabButton = (NPTabButton) tabStrip.getTabView(MainTab.tabIndex(MainTab.TAB_BUDDIES));
                buddiesTabButton.setHighlighted(true);
                BuddyManager.getInstance().markDirty();
            }
        });
	}
	
	/**
	 * The dialog is shown only when the queue exists and has pending items, and once. Those items
	 * are copied into a new list before the dialog gets them.
	 */
	public final void onEventMainThread(MomentsShareQueue queue) {
		if (queue != null) {
			if (queue.size() != 0) {
				final Queue shareMomentsQueue = queue.getPending();
				if (!shareMomentsQueue.isEmpty()) {
					// Unregistering before the dialog is built stops later queue events from
					// reaching this method again.
					de.greenrobot.event.EventBus.getDefault().unregister(this);
					final ShareMomentsDialog shareDialog = new ShareMomentsDialog();
					shareDialog.show(getChildFragmentManager(), "NPDialogFragmnetShareMoments", new ArrayList(shareMomentsQueue));
				}
			}
		}
	}

	@Override
	public final void onStop() {
		// Ends the wait for a late moments queue that the RESULTS start tab registered for.
		de.greenrobot.event.EventBus.getDefault().unregister(this);
		super.onStop();
	}

    /**
     * Returns false when the current tab has nothing to pop, leaving the back press to the caller;
     * needs the navigator to be initialised.
     */
    public static boolean popTabBackStack() {
        return TabNavigator.get().popCurrentTab();
    }
    
    /**
     * Stored only; both values are read in onActivityCreated and onPageSelected, so this must be
     * called before the fragment's activity is created.
     */
    public final void setStartTab(StartTab startTab, Bundle args) {
		this.startTab = startTab;
		this.startArguments = args;
	}
    
    /**
     * Positions 0–4 follow MainTab order (stream, leaderboard, challenges, buddies, more); any
     * other value uses the More colour.
     */
    private void setIndicatorColor(final int position) {
        switch (position) {
            case 0:
                tabStrip.setIndicatorColor(getResources().getColor(R.color.np__tab_stream_underline_color));
                break;
                
            case 1:
                tabStrip.setIndicatorColor(getResources().getColor(R.color.np__tab_leaderboard_underline_color));
                break;
                
            case 2:
                tabStrip.setIndicatorColor(getResources().getColor(R.color.np__tab_challenges_underline_color));
                break;
                
            case 3:
                tabStrip.setIndicatorColor(getResources().getColor(R.color.np__tab_buddies_underline_color));
                break;
                
            case 4:
                tabStrip.setIndicatorColor(getResources().getColor(R.color.np__tab_more_underline_color));
                break;
            
            default:
                tabStrip.setIndicatorColor(getResources().getColor(R.color.np__tab_more_underline_color));
        }
    }

	/**
	 * Required by the listener interface; scroll events are ignored.
	 */
	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	    
	}

	@Override
	public final void onPageSelected(int position) {
		// selectTab first hides the old tab's top page and shows the new one, then the arguments
		// are stored under the new position.
		final TabNavigator navigator = TabNavigator.get();
		navigator.selectTab(position);
		navigator.setTabArguments(position, this.startArguments);
		
		setIndicatorColor(position);
		
		final NPTabButton tabButton = (NPTabButton) tabStrip.getTabView(position);
		// Clears any badge highlight set by the push listener for this tab.
		tabButton.setHighlighted(false);
	}
}
