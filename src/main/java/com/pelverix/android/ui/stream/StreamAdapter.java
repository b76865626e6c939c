/*
 * Adapts a StreamBase to a list view without copying its posts: the count and items are read from
 * the stream on each call. The constructor registers the adapter as the stream's listener, so
 * fetch and clear events trigger a redraw and a refresh request starts an automatic load. reload
 * and loadMore start user-initiated loads. Each row view, new or recycled, is passed to
 * StreamItemBinder with the item callback.
 */
package com.pelverix.android.ui.stream;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelverix.android.R;
import com.pelverix.android.gamestream.FetchTrigger;
import com.pelverix.android.gamestream.PostItem;
import com.pelverix.android.gamestream.StreamBase;
import com.pelverix.android.ui.auth.SignUpDialogs;

import java.util.List;

/**
 * Shows the posts of a stream. The adapter listens to its stream: fetched or cleared items are
 * shown at once, and a refresh request reloads the newest posts.
 */
public final class StreamAdapter extends BaseAdapter implements StreamBase.StreamListener {

	/**
	 * What a tap on a post asks of the screen that shows the stream.
	 */
	public interface StreamItemCallback {
		/**
		 * The post's title or picture was tapped; userId is the author's user id.
		 */
		void onItemSelected(String userId);
		void onChallengeRequested(String userId);
		/**
		 * A guest tapped like; listener runs once sign-up is done.
		 */
		void onLikeRequested(SignUpDialogs.SignUpListener listener);
		void onImageRequested(String imageUrl);
	}

	private final Activity activity;
	private final StreamBase loader;
	private final StreamItemCallback callback;
	
	public StreamAdapter(Activity activity, StreamBase loader, StreamItemCallback callback) {
		this.activity = activity;
		this.loader = loader;
		this.callback = callback;
		// The stream keeps only a weak reference, so it does not keep this adapter alive.
		loader.addListener(this);
	}
	
	/**
	 * Loads the newest posts in place of the shown ones.
	 */
	public void reload(StreamBase.LoadCallback callback) {
		loader.loadPresent(FetchTrigger.USER_INITIATED, callback);
	}
	
	/**
	 * Loads the posts older than the shown ones, after them.
	 */
	public void loadMore(StreamBase.LoadCallback callback) {
		loader.loadPast(FetchTrigger.USER_INITIATED, callback);
	}

	@Override
	public int getCount() {
		final List<PostItem> items = loader.getItems();
		// A stream with no item list yet counts as empty instead of failing.
		return (items == null) ? 0 : items.size();
	}

	@Override
	public PostItem getItem(int position) {
		// The position indexes the stream's current list directly, so it must lie below getCount.
		return loader.getItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the posts' local ids.
		return getItem(position).getLocalId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Inflated only when no recycled view is offered; binding runs on every call either
			// way.
			view = activity.getLayoutInflater().inflate(R.layout.np__layout_game_stream_item, parent, false);
		}
		return StreamItemBinder.bind(view, getItem(position), callback);
	}

	@Override
	public void onFetched() {
		notifyDataSetChanged();
	}

	@Override
	public void onCleared() {
		notifyDataSetChanged();
	}

	@Override
	public void onRefreshRequested() {
		// Refreshes the stream asks for are marked AUTOMATIC and run without a callback, unlike
		// the user's reload.
		loader.loadPresent(FetchTrigger.AUTOMATIC, null);
	}
}
