/*
 * List adapter for buddy rows. Every change to the backing list, whether it replaces, prepends or
 * clears items, goes through notifyDataSetChanged, which re-sorts before the list view redraws.
 * Prepended items therefore do not stay at the top unless the sort puts them there. Rows are
 * inflated once and then rebound on reuse through BuddyViewBinder.
 */
package com.pelverix.android.ui.buddies;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelverix.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class BuddyListAdapter<T extends BuddyRecord> extends BaseAdapter
{

	/**
	 * Guards writes to items. The sort in notifyDataSetChanged runs after the lock is released.
	 */
	private final Object lock = new Object();

	private final List<T> items = new ArrayList<T>();

	private LayoutInflater inflater;

	public BuddyListAdapter(final Context context)
	{
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Copies the given collection, so later changes to the caller's collection do not reach the
	 * adapter.
	 */
	public final void setItems(Collection<T> items)
	{
		synchronized (lock)
		{
			this.items.clear();
			this.items.addAll(items);
		}
		notifyDataSetChanged();
	}

	public final void prependItems(final Collection<T> items)
	{
		synchronized (lock)
		{
			this.items.addAll(0, items);
		}

		notifyDataSetChanged();
	}

	public final void clear()
	{
		synchronized (lock)
		{
			items.clear();
		}

		notifyDataSetChanged();
	}

	@Override
	public final void notifyDataSetChanged()
	{
		// Friends first (newest first), then the rest by name
		Collections.sort(items, new Comparator<T>()
		{

			@Override
			public final int compare(final T lhs, final T rhs)
			{
				// Two friends are ordered by timestamp, descending. Tracing timestamps 100 for lhs
				// and 200 for rhs: the result is 200 compared to 100, which is positive, so the
				// 200 record sorts first.
				if ((lhs instanceof FriendRecord) && (rhs instanceof FriendRecord))
				{
					final FriendRecord friendRecordLhs = (FriendRecord) lhs;
					final FriendRecord friendRecordRhs = (FriendRecord) rhs;

					long lhsTimestamp = friendRecordLhs.getTimestamp();
					long rhsTimestamp = friendRecordRhs.getTimestamp();
					
					return Long.valueOf(rhsTimestamp).compareTo(lhsTimestamp);
				}
				else if (lhs instanceof FriendRecord)
				{
					return -1;
				}
				else if (rhs instanceof FriendRecord)
				{
					return 1;
				}

				// Names are compared case-sensitively with String.compareTo, so "Zed" sorts before
				// "amy".
				return lhs.getName().compareTo(rhs.getName());

			}

		});

		super.notifyDataSetChanged();
	}

	@Override
	public final int getCount()
	{
		return items.size();
	}

	public final T getBuddy(final int position)
	{
		return items.get(position);
	}

	@Override
	public final Object getItem(final int position)
	{
		return getBuddy(position);
	}

	@Override
	public final long getItemId(final int position)
	{
		// The id is the position itself, so an item's id changes whenever a sort moves it.
		return position;
	}

	@Override
	public final View getView(final int position, final View current, final ViewGroup parent)
	{
		final T buddy = items.get(position);
		// A null current view means the list has no recycled row to offer, so a new one is
		// inflated without attaching it to the parent. Otherwise the recycled view is rebound.
		if (null == current)
		{
			return BuddyViewBinder.bindView(inflater.inflate(R.layout.np__layout_buddy_list_item, parent, false), buddy, parent.getResources());
		}

		return BuddyViewBinder.bindView(current, buddy, parent.getResources());

	}

}
