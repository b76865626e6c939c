/*
 * Holds one paged feed of posts and loads it in three windows: PRESENT replaces the list, FUTURE
 * prepends newer posts and PAST appends older ones. Each load goes through the subclass's fetch
 * and is answered through onResponse or onFetchError. Loads of one window share a single request,
 * with their callbacks queued until its reply. A present load cancels pending future and past
 * loads and refuses new ones until it ends, and reset cancels all three.
 */
package com.pelverix.android.gamestream;

import com.pelverix.android.network.ApiResponse;
import com.pelverix.android.network.ResponseParseException;
import com.pelverix.android.open.NPLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class StreamBase {
	
	/**
	 * Per-load completion: onLoaded receives the number of posts in the reply, and onError
	 * receives null when the load was cancelled or refused rather than failed.
	 */
	public interface LoadCallback {
		public void onLoaded(int newPostCount);
		public void onError(Throwable error);
	}
	
	public interface StreamListener {
		public void onFetched();
		public void onCleared();
		public void onRefreshRequested();
	}
	
	/**
	 * Weak references, so a listener that is no longer reachable elsewhere is not kept alive by
	 * the stream; getListeners drops cleared entries.
	 */
	private final ArrayList<WeakReference<StreamListener>> listeners = new ArrayList<WeakReference<StreamListener>>();
	
	/**
	 * Callbacks waiting on each window's request; null when none are queued, taken and reset to
	 * null when the request ends.
	 */
	private ArrayList<LoadCallback> presentCallbacks = null;
	private ArrayList<LoadCallback> futureCallbacks = null;
	private ArrayList<LoadCallback> pastCallbacks = null;
	
	/**
	 * True while a window's request is out; a second load of that window only queues its callback
	 * instead of fetching again.
	 */
	private boolean presentPending = false;
	private boolean futurePending = false;
	private boolean pastPending = false;
	
	/**
	 * Per window, the replies still due for loads that were cancelled. Each is dropped when it
	 * arrives (a window's replies come back in order), so it neither refills a cleared list nor
	 * answers a newer load.
	 */
	private final int[] cancelledReplies = new int[TimeWindow.values().length];

	private List<PostItem> items = null;
	/**
	 * Position string from the last applied reply, sent with every fetch; cleared with the items.
	 */
	private String cursor = null;
	private int refreshInterval = -1;
	
	private boolean stale = true;
	
	protected abstract void fetch(FetchTrigger trigger, TimeWindow window, String cursor);
	
	public final List<PostItem> getItems() {
		return items;
	}
	
	public final int getRefreshInterval() {
		return refreshInterval;
	}
	
	/**
	 * Call when items should be refreshed from the server
	 */
	public final void refresh() {
		stale = true;
		for (StreamListener l : getListeners()) {
			l.onRefreshRequested();
		}
	}
	
	public final void addListener(StreamListener listener) {
		synchronized (this.listeners) {
			this.listeners.add(new WeakReference<StreamListener>(listener));
		}
	}
	
	/**
	 * Returns a snapshot so listeners can be called without holding the list lock, and prunes
	 * entries whose listener was collected.
	 */
	private List<StreamListener> getListeners() {
		final List<StreamListener> result = new ArrayList<StreamListener>();
		
		synchronized (this.listeners) {
			final Iterator<WeakReference<StreamListener>> iter = this.listeners.iterator();
			while (iter.hasNext()) {
				final WeakReference<StreamListener> ref = iter.next();
				
				StreamListener l = null;
				if ((l = ref.get()) != null) { 
					result.add(l);
				} else {
					iter.remove();
				}
			}
			
			return result;
		}
	}
	
	/**
	 * If a present load is already out, only the callback is queued. Otherwise future and past
	 * loads are cancelled first, because their replies would merge into a list that this reply
	 * replaces.
	 */
	public final void loadPresent(FetchTrigger trigger, LoadCallback callback) {
		synchronized (this) {
			if (callback != null) {
				if (this.presentCallbacks == null) this.presentCallbacks = new ArrayList<LoadCallback>();
				this.presentCallbacks.add(callback);
			}
			
			if (this.presentPending) {
				return;
			}
			
			this.presentPending = true;
		}
		
		flushFuture();
		
		flushPast();
		
		fetch(trigger, TimeWindow.PRESENT, this.cursor);
	}
	
	public final void loadFuture(FetchTrigger trigger, LoadCallback callback) {
		synchronized (this) {
			// While a present load is out the call is refused at once: the callback gets
			// onError(null) and nothing is queued.
			if (this.presentPending) {
				if (callback != null) callback.onError(null);
				return;
			}
			
			if (callback != null) {
				if (this.futureCallbacks == null) this.futureCallbacks = new ArrayList<LoadCallback>();
				this.futureCallbacks.add(callback);
			}
			
			if (this.futurePending) {
				return;
			}
			
			this.futurePending = true;
		}
		
		fetch(trigger, TimeWindow.FUTURE, this.cursor);
	}
	
	public final void loadPast(FetchTrigger trigger, LoadCallback callback) {
		synchronized (this) {
			if (this.presentPending) {
				if (callback != null) callback.onError(null);
				return;
			}
			
			if (callback != null) {
				if (this.pastCallbacks == null) this.pastCallbacks = new ArrayList<LoadCallback>();
				this.pastCallbacks.add(callback);
			}
			
			if (this.pastPending) {
				return;
			}
			
			this.pastPending = true;
		}

		fetch(trigger, TimeWindow.PAST, this.cursor);
	}
	
	/**
	 * Cancels every pending load without touching the items: each pending window's cancelled count
	 * is raised so its reply is dropped, and its queued callbacks get onError(null).
	 */
	public final void reset() {
		ArrayList<LoadCallback> pendingPresentCallbacks = null;
		
		synchronized (this) {
			if (this.presentPending) {
				this.presentPending = false;
				this.cancelledReplies[TimeWindow.PRESENT.ordinal()]++;
				pendingPresentCallbacks = this.presentCallbacks;
				this.presentCallbacks = null;
			}
		}
		
		if (pendingPresentCallbacks != null) {
			for (LoadCallback callback : pendingPresentCallbacks) {
				callback.onError(null);
			}
		}
		
		flushFuture();
		flushPast();
	}
	
	/**
	 * Drops the items and cursor, so the next present load starts from a null cursor, and tells
	 * listeners through onCleared. Pending loads are not cancelled, so the sign-out handlers call
	 * reset first.
	 */
	public final void clear() {
		synchronized (this) {
			this.items = null;
			this.cursor = null;
		}
		
		for (StreamListener l : getListeners()) {
			l.onCleared();
		}
	}
	
	/**
	 * Runs for every successful reply; a cancelled load's reply changes nothing. Callbacks and
	 * listeners are called outside the lock.
	 */
	protected final void onResponse(TimeWindow window, ApiResponse apiResponse) {
		NPLog.d("Stream fetched");
		int newPostCount = 0;
		FeedResponse response = null;
		
		try {
			 // A parse failure is handled as a fetch failure of the same window, which also
			 // consumes a cancelled count.
			 response = apiResponse.parse(FeedResponse.class);
		} catch (ResponseParseException e) {
			NPLog.e("Stream fetch failed to parse response with error: " + e.getMessage());
			onFetchError(window, e);
			return;
		}
		
		ArrayList<LoadCallback> callbacks = null;
		
		synchronized (this) {
			// Example: reset while a present load is out sets the count to 1; that reply then
			// arrives, the count drops to 0 and nothing changes.
			if (this.cancelledReplies[window.ordinal()] > 0) {
				this.cancelledReplies[window.ordinal()]--;
				return;
			}
			switch (window) {
			case PRESENT:
				callbacks = this.presentCallbacks;
				this.presentCallbacks = null;
				this.stale = false;
				this.presentPending = false;
				this.items = response.getPosts(); 
				this.cursor = response.getPosition();
				break;
			case FUTURE:
				callbacks = this.futureCallbacks;
				this.futureCallbacks = null;
				this.stale = false;
				this.futurePending = false;
				// A reply with null posts leaves the items and cursor as they were, but still
				// answers the callbacks with a count of 0.
				if (response.getPosts() != null) {
					if (this.items != null) {
						// Example: items [A, B] and reply [C] give [C, A, B].
						ArrayList<PostItem> newItems = new ArrayList<PostItem>();
						//first the newly fetched items
						newItems.addAll(response.getPosts());
						//then already fetched posts
						newItems.addAll(this.items);
						this.items = newItems;
					} else { 
						this.items = response.getPosts();
					}
					
					this.cursor = response.getPosition();
				}
				break;
			case PAST:
				callbacks = this.pastCallbacks;
				this.pastCallbacks = null;
				this.pastPending = false;
				if (response.getPosts() != null) {
					if (this.items != null) {
						// Example: items [A, B] and reply [C] give [A, B, C]; unlike the other
						// windows, a past reply does not clear stale.
						ArrayList<PostItem> newItems = new ArrayList<PostItem>();
						newItems.addAll(this.items);
						newItems.addAll(response.getPosts());
						this.items = newItems;
						
						this.cursor = response.getPosition();
					} else {
						this.items = response.getPosts();
						this.cursor = response.getPosition();
					}
				}
				break;
			}
		
			this.refreshInterval = response.getSettings().getAutoRefreshInterval();
			
			// The count is the reply's posts, not the list length: a past reply of 5 onto 20 items
			// reports 5.
			newPostCount = response.getPosts() != null ? response.getPosts().size() : 0;
		}
		
		if (callbacks != null) {
			for (LoadCallback cb : callbacks) {
				cb.onLoaded(newPostCount);
			}
		}
		
		// Listeners hear onFetched after every applied reply, even one with no queued callbacks.
		for (StreamListener l : getListeners()) {
			l.onFetched();
		}
	}

	/**
	 * Releases the window's pending flag and hands error to its queued callbacks; the items,
	 * cursor and listeners are left unchanged.
	 */
	protected final void onFetchError(TimeWindow window, Throwable error) {
		NPLog.e("Stream fetch failed with error: " + error.getMessage());
		ArrayList<LoadCallback> callbacks = null;
		
		synchronized (this) {
			// A cancelled load's reply is dropped here too, so it changes nothing whether it
			// succeeds or fails.
			if (this.cancelledReplies[window.ordinal()] > 0) {
				this.cancelledReplies[window.ordinal()]--;
				return;
			}
			switch (window) {
			case PRESENT:
				callbacks = this.presentCallbacks;
				this.presentCallbacks = null;
				this.presentPending = false;
				break;
			case FUTURE:
				callbacks = this.futureCallbacks;
				this.futureCallbacks = null;
				this.futurePending = false;
				break;
			case PAST:
				callbacks = this.pastCallbacks;
				this.pastCallbacks = null;
				this.pastPending = false;
				break;
			}
		}
		
		if (callbacks != null) {
			for (LoadCallback cb : callbacks) {
				cb.onError(error);
			}
		}
	}

	/**
	 * Cancels a pending future load the way reset cancels a present one; flushPast does the same
	 * for the past window.
	 */
	private void flushFuture() {
		ArrayList<LoadCallback> pendingFutureCallbacks = null;
		
		synchronized (this) {
			if (this.futurePending) {
				this.futurePending = false;
				this.cancelledReplies[TimeWindow.FUTURE.ordinal()]++;
				pendingFutureCallbacks = this.futureCallbacks;
				this.futureCallbacks = null;
			}
		}
		
		if (pendingFutureCallbacks != null) {
			for (LoadCallback callback : pendingFutureCallbacks) {
				callback.onError(null);
			}
		}
	}
	
	private void flushPast() {
		ArrayList<LoadCallback> pendingPastCallbacks = null;
		
		synchronized (this) {
			if (this.pastPending) {
				this.pastPending = false;
				this.cancelledReplies[TimeWindow.PAST.ordinal()]++;
				pendingPastCallbacks = this.pastCallbacks;
				this.pastCallbacks = null;
			}
		}
		
		if (pendingPastCallbacks != null) {
			for (LoadCallback callback : pendingPastCallbacks) {
				callback.onError(null);
			}
		}
	}
}
