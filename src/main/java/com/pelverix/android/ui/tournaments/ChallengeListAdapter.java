/*
 * Lists challenge matches in a sorted adapter. The order comes from compareItems, and each row is
 * bound through a ChallengeItemHolder.
 */
package com.pelverix.android.ui.tournaments;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.R;
import com.pelverix.android.challenges.ChallengeMatch;
import com.pelverix.android.ui.elements.SortedArrayAdapter;

final class ChallengeListAdapter extends SortedArrayAdapter {

	public ChallengeListAdapter(Context context) {
		super(context);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final ChallengeMatch match = (ChallengeMatch) getItem(position);

		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.np__layout_challenges_list_item, parent, false);
		}
		final View view = convertView;
		final Resources resources = parent.getResources();
		
		// A new holder is built on every call, so the view lookups repeat each time and no holder
		// state carries over between binds.
		final ChallengeItemHolder holder = new ChallengeItemHolder(view);
		holder.bind(match, resources);
		
		return view;
	}

	@Override
	protected final int compareItems(Object lhs, Object rhs) {
		ChallengeMatch c1 = (ChallengeMatch) lhs;
		ChallengeMatch c2 = (ChallengeMatch) rhs;

		if (ChallengeStatusHelper.needsToPlay(c1) && ChallengeStatusHelper.needsToPlay(c2)) {
			// Comparing c2 to c1 gives a descending order. For two needs-play matches created at
			// 100 and 200, the one at 200 comes first.
			return Long.valueOf(c2.getCreationTimestamp()).compareTo(Long.valueOf(c1.getCreationTimestamp()));
		}
		if (ChallengeStatusHelper.needsToPlay(c1)) {
			return -1;
		} else if (ChallengeStatusHelper.needsToPlay(c2)) {
			return 1;
		}

		if (ChallengeStatusHelper.isActive(c1) && ChallengeStatusHelper.isActive(c2)) {
			return Long.valueOf(c2.getCreationTimestamp()).compareTo(Long.valueOf(c1.getCreationTimestamp()));
		}

		if (ChallengeStatusHelper.isActive(c1)) {
			return -1;
		} else if (ChallengeStatusHelper.isActive(c2)) {
			return 1;
		}

		return Long.valueOf(c2.getCreationTimestamp()).compareTo(Long.valueOf(c1.getCreationTimestamp()));
	}
}
