package com.pelverix.android.ui.stream;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.gamestream.StreamBase;
import com.pelverix.android.session.SessionManager;
import com.pelverix.android.ui.auth.SignUpDialogs;
import com.pelverix.android.ui.dialog.BaseDialogFragment;
import com.pelverix.android.ui.invite.InviteDialogs;

import java.util.ArrayList;

/**
 * Base class for fragments that show a stream list.
 *
 */
public abstract class BaseStreamListFragment extends BaseDialogFragment implements AbsListView.OnScrollListener {

	protected ListView listView;
	protected StreamAdapter adapter;
	private ProgressBar loadMoreProgressBar;
	private boolean endReached = false;
	private int scrollState;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The list is looked up in the container, not inflated here. Subclasses must pass a
		// container that already holds np__game_stream_list.
		listView = (ListView)container.findViewById(R.id.np__game_stream_list);
		listView.setOnScrollListener(this);
		
		// Create the feed adapter
		adapter = new StreamAdapter(getActivity(), createLoader(), new StreamAdapter.StreamItemCallback() {
			
			@Override
			public void onItemSelected(String userId) {
				onItemClicked(userId);
			}

			@Override
			public void onChallengeRequested(final String userId) {
				if (SessionManager.isLoggedIn()) {
					// InviteDialogs takes a list, so the single user is wrapped in one.
					final ArrayList<String> arrayWrapper = new ArrayList<String>();
					arrayWrapper.add(userId);
					InviteDialogs.show(getActivity(), getChildFragmentManager(), arrayWrapper);
				}
				else {
					// A user who has not signed up must finish sign-up first. The invite is shown
					// only from onDone.
					SignUpDialogs.SignUpListener listener = new SignUpDialogs.SignUpListener() {
						
						@Override
						public void onDone() {
							final ArrayList<String> arrayWrapper = new ArrayList<String>();
							arrayWrapper.add(userId);
							InviteDialogs.show(getActivity(), getChildFragmentManager(), arrayWrapper);
						}
					};
					
					// Show the sign up dialog
					SignUpDialogs.showSignUp(SignUpDialogs.DialogType.CHALLENGE_BUDDY, getChildFragmentManager(), listener);
				}
			}

			@Override
			public void onLikeRequested(SignUpDialogs.SignUpListener listener) {
				// Show the sign up dialog
				SignUpDialogs.showSignUp(SignUpDialogs.DialogType.LIKE, getChildFragmentManager(), listener);
			}

			@Override
			public void onImageRequested(String imageUrl) {
				FullSizeImageDialog dialog = new FullSizeImageDialog();
				dialog.setImageUrl(imageUrl);
				openDialog(dialog, "NPDialogFragmentFullSizeImage");
			}
		});
		
		// Create the load more view
		RelativeLayout loadMoreView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.np__widget_game_stream_load_more_footer, null);
		loadMoreProgressBar = (ProgressBar)loadMoreView.findViewById(R.id.np__game_stream_load_more_progress_bar);
		
		// Setup the list
		listView.addFooterView(loadMoreView);
		listView.setAdapter(adapter);
		// Add the header
		listView.addHeaderView(createHeaderView());
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Reloads on every start, so returning to the fragment refreshes the stream from the
		// beginning, and older pages can be loaded again.
		endReached = false;
		adapter.reload(null);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			// Trigger an update of the cached views
			view.invalidateViews();
		}
		
		// Kept so that onScroll can tell whether the user is actively scrolling.
		this.scrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Check if reached the end of the list
    	if (!endReached) {
    		// When every row fits on screen, nothing is loaded and the spinner is hidden.
    		// endReached stays false.
    		if (visibleItemCount == totalItemCount) {
    			// Hide progress bar
    			if (loadMoreProgressBar != null) {
        			loadMoreProgressBar.setVisibility(View.GONE);
        		}
    			return;
    		}
    		
    		// True once the last adapter row is visible. For example, with 10 items plus a header
    		// and a footer, it is true when firstVisibleItem + visibleItemCount >= 10.
    		boolean loadMore = (firstVisibleItem + visibleItemCount) >= adapter.getCount();
    		if (loadMore) {
    			// Only load more while the list is being scrolled
    			if (scrollState != SCROLL_STATE_IDLE) {
    				Analytics.logEvent("NPA_STREAM_LOADING_MORE");
    				// Show progress bar
        			if (loadMoreProgressBar != null) {
        				loadMoreProgressBar.setVisibility(View.VISIBLE);
        			}
            		// Load more data
            		adapter.loadMore(new StreamBase.LoadCallback() {
    					
    					@Override
    					public final void onLoaded(final int numberOfLoadedItems) {
    						// Hide progress bar
							if (loadMoreProgressBar != null) {
		            			loadMoreProgressBar.setVisibility(View.GONE);
		            		}
							
    						// Once this is set, scrolling triggers no other load until the next
    						// start.
    						if (numberOfLoadedItems == 0) {
    							// Reached the end of the list
    							endReached = true;
    						}
    					}
    					
    					// An error leaves endReached false, so the next scroll to the bottom tries
    					// again.
    					@Override
    					public final void onError(Throwable error) {
    						// Hide progress bar
							if (loadMoreProgressBar != null) {
		            			loadMoreProgressBar.setVisibility(View.GONE);
		            		}
    					}
    				});
            	}    			
    		}
    	}
	}
	
	/**
	 * Get the stream loader.
	 * @return
	 */
	protected abstract StreamBase createLoader(); 
	/**
	 * Create the header view of the list.
	 * @return
	 */
	protected abstract View createHeaderView();
	/**
	 * Callback to the selected item.
	 * @param userId
	 */
	protected abstract void onItemClicked(String userId);
}
