package com.pelverix.android.ui.tournaments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.R;
import com.pelverix.android.ui.elements.SortedArrayAdapter;

/**
 * Adapter of ResultEntry rows, kept ordered by compareItems.
 */
final class ResultsAdapter extends SortedArrayAdapter
{
	private final MatchModeProvider modeProvider;
	
	private boolean modeResolved = false;
	private boolean matchMode = false;
	
	/**
	 * Returns if the tournament being displayed is a match or a random tournament
	 * @return TRUE if the tournament is a match, FALSE if it is a random tournament
	 */
	public interface MatchModeProvider {
		
		/**
		 * Returns if the tournament is a match
		 */
		public boolean isMatchMode();
	}
	
	public ResultsAdapter(final Context context, final MatchModeProvider modeProvider)
	{
		super(context);
		this.modeProvider = modeProvider;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		final ResultEntry resultEntry = (ResultEntry) getItem(position);
		
		if (convertView == null)
		{
			convertView = layoutInflater.inflate(R.layout.np__layout_results_list_item, parent, false);
		}
		
		// Checking if we need to resolve the view mode
		if (!modeResolved && modeProvider != null)
		{
			modeResolved = true;
			matchMode = modeProvider.isMatchMode();
		}
		
		ResultViewHolder viewHolder = new ResultViewHolder(convertView);
		// Adapter positions are 0-based, while the displayed rank starts at 1.
		viewHolder.bind(resultEntry, matchMode, parent.getResources(), position + 1);

		return convertView;
	}

	@Override
	protected int compareItems(Object object1, Object object2)
	{
		final ResultEntry entry1 = (ResultEntry) object1;
		final ResultEntry entry2 = (ResultEntry) object2;
		
		// Orders by score, highest first, with scoreless entries last and equal among themselves.
		// For example, 50, none, 80 sorts as 80, 50, none.
		if (entry1.score == null && entry2.score == null)
		{
			return 0;
		}
		
		// Entries without a score are displayed after the others.
		if (entry2.score == null)
		{
			return -1;
		}
		else if (entry1.score == null)
		{
			return 1;
		}
		
		// The arguments are swapped to sort in descending order.
		return entry2.score.compareTo(entry1.score);
	}
}
