/*
 * Gives the stream-list base class its three parts: GeneralStream as the loader, an empty header
 * view, and a profile dialog for a tapped author. The layout is inflated here and passed down as
 * the container the base searches.
 */
package com.pelverix.android.ui.stream;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.R;
import com.pelverix.android.gamestream.GeneralStream;
import com.pelverix.android.gamestream.StreamBase;
import com.pelverix.android.ui.profile.ProfileDialogs;

/**
 * The stream tab: the posts of all players, newest first. Tapping a post's author opens that
 * player's profile.
 */
public final class StreamFragment extends BaseStreamListFragment {

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base looks the list up in the view it is given, so it gets this fragment's own view.
		final View top = inflater.inflate(R.layout.np__fragment_game_stream, container, false);
		return super.onCreateView(inflater, (ViewGroup) top, savedInstanceState);
	}

	@Override
	protected final StreamBase createLoader() {
		// Returns the GeneralStream instance rather than building a new stream.
		return GeneralStream.getInstance();
	}

	/**
	 * The tab has no header of its own: an empty view.
	 */
	@Override
	protected final View createHeaderView() {
		return new View(getActivity());
	}

	@Override
	protected final void onItemClicked(String userId) {
		ProfileDialogs.showUserProfile(userId, getChildFragmentManager(), null);
	}
}
