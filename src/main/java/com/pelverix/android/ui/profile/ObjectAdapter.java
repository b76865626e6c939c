/*
 * Keeps two lists: the one ArrayAdapter shows, and allItems, the full set that filtering always
 * starts from. add and clear change both, while the filter only replaces the shown list, so a
 * narrowed list can widen again as the prefix gets shorter. getLabel is the single source of text
 * for rows, prefix matching and the text put in the field when a suggestion is picked.
 */
package com.pelverix.android.ui.profile;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggestion list for the profile form's auto-complete fields. Rows, filtering and the picked text
 * use the provider's label, or the item's own text when there is no provider. The row layout's
 * root is a TextView.
 */
final class ObjectAdapter<T> extends ArrayAdapter<T>
{
	interface ItemProvider
	{
		String getLabel(Object item);

		Drawable getIcon(Object item);
	}

	/** Every item, whatever the current filter shows. */
	private final List<T> allItems;
	private final ItemProvider provider;
	private Filter filter = null;

	ObjectAdapter(Context context, int rowLayout, List<T> items, ItemProvider provider)
	{
		// Each list gets its own copy, so refilling the shown list never touches allItems or the
		// caller's list.
		super(context, rowLayout, new ArrayList<T>(items));
		this.allItems = new ArrayList<T>(items);
		this.provider = provider;
	}

	@Override
	public void add(T item)
	{
		// The lock is shared with performFiltering, which reads allItems on the filter's worker
		// thread.
		synchronized (allItems)
		{
			allItems.add(item);
		}
		super.add(item);
	}

	@Override
	public void clear()
	{
		synchronized (allItems)
		{
			allItems.clear();
		}
		super.clear();
	}

	String getLabel(Object item)
	{
		return (provider != null) ? provider.getLabel(item) : String.valueOf(item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final TextView row = (TextView) super.getView(position, convertView, parent);
		final T item = getItem(position);
		row.setText(getLabel(item));
		if (provider != null)
		{
			row.setCompoundDrawablesWithIntrinsicBounds(provider.getIcon(item), null, null, null);
		}
		return row;
	}

	@Override
	public Filter getFilter()
	{
		if (filter == null)
		{
			filter = new Filter()
			{
				@Override
				protected FilterResults performFiltering(CharSequence prefix)
				{
					final List<T> matches = new ArrayList<T>();
					// A null prefix becomes empty and matches every item; both sides are
					// lower-cased in the default locale, so "be" matches "Berlin".
					final String start = (prefix == null) ? "" : prefix.toString().toLowerCase(Locale.getDefault());
					synchronized (allItems)
					{
						for (final T item : allItems)
						{
							if (getLabel(item).toLowerCase(Locale.getDefault()).startsWith(start))
							{
								matches.add(item);
							}
						}
					}
					final FilterResults results = new FilterResults();
					results.values = matches;
					results.count = matches.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence prefix, FilterResults results)
				{
					// Notifications stay off while clearing and refilling, so the list hears one
					// change; ArrayAdapter's notifyDataSetChanged turns notify-on-change back on.
					setNotifyOnChange(false);
					// Calls ArrayAdapter's clear directly, because this class's clear would also
					// empty allItems and lose the unfiltered set.
					ObjectAdapter.super.clear();
					ObjectAdapter.super.addAll((List<T>) results.values);
					notifyDataSetChanged();
				}

				@Override
				public CharSequence convertResultToString(Object result)
				{
					return getLabel(result);
				}
			};
		}
		return filter;
	}
}
