/*
 * Runs a user search on every text change in the search box. Each change first empties and hides
 * the result list. A non-empty query then asks the buddy service for matches, and only a non-empty
 * answer fills the adapter and shows the list again.
 */
package com.pelverix.android.ui.buddies;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddies.Buddy;
import com.pelverix.android.buddies.BuddyManager;

import java.util.ArrayList;
import java.util.List;

final class BuddySearchTextWatcher implements TextWatcher
{
	
	final BuddySearchDialog owner;
	BuddySearchTextWatcher(final BuddySearchDialog owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void onTextChanged(final CharSequence s, final int start, final int before, final int count)
	{
		// Clearing first means an empty query leaves the list blank, for example after cancel.
		owner.adapter.clear();
		owner.listContainer.setVisibility(View.INVISIBLE);
		if (s.length() > 0)
		{
			Analytics.logEvent("NPA_BUDDIES_SEARCH_EXECUTED");
			// One search is issued per change, so typing "abc" sends three queries: "a", "ab" and
			// "abc".
			BuddyManager.getInstance().searchUsers(s.toString(), new BuddyManager.SearchCallback()
			{

				@Override
				public final void onSearchResults(final List<Buddy> results)
				{
					// With no results the container stays hidden from the clear above.
					if ((null == results) || results.isEmpty())
					{
						return;
					}

					final List<SearchResultBuddy> records = new ArrayList<SearchResultBuddy>();
					for (final Buddy item : results)
					{
						records.add(new SearchResultBuddy(item));
					}
					owner.listContainer.setVisibility(View.VISIBLE);
					owner.adapter.setItems(records);
				}

			});
		}
	}
	
	@Override
	public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
	{
		
	}
	
	@Override
	public final void afterTextChanged(final Editable s)
	{
		
	}
	
}
