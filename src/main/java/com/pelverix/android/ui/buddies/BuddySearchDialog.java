/*
 * Search screen for finding users. Typing in the search box drives the searches through
 * BuddySearchTextWatcher, which fills the adapter and shows the result container. Tapping a result
 * opens that user's profile. Cancel empties the box, the adapter and the container view, and the
 * back button closes the dialog.
 */
package com.pelverix.android.ui.buddies;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.ui.dialog.BaseDialogFragment;

/**
 * Dialog for searching buddies.
 */
public final class BuddySearchDialog extends BaseDialogFragment
{

	private ImageButton backButton;

	private ImageButton searchButton;

	private ImageButton cancelButton;

	/**
	 * Package-visible, like adapter, because the text watcher and the item click listener use them
	 * directly.
	 */
	View listContainer;

	private ListView resultList;

	BuddyListAdapter<SearchResultBuddy> adapter;

	private EditText searchBox;
	
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View layout = inflater.inflate(R.layout.np__dialog_buddies_search_users, container, false);

		backButton = (ImageButton) layout.findViewById(R.id.np__buddies_search_users_dialog_back_button);
		backButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public final void onClick(final View v)
			{
				dismissDialog();
			}
		});

		searchButton = (ImageButton) layout.findViewById(R.id.np__buddies_search_users_dialog_search_button);
		searchButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public final void onClick(final View v)
			{

			}
		});

		cancelButton = (ImageButton) layout.findViewById(R.id.np__buddies_search_users_dialog_cancel_button);
		// The listener refers to searchBox, adapter and listContainer, which are only assigned
		// further down. It runs at click time, by which point all three are set.
		cancelButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public final void onClick(final View v)
			{
				Analytics.logEvent("NPA_BUDDIES_SEARCH_CANCELLED");
				// Clearing the text also fires the attached text watcher. With an empty string the
				// watcher only clears the list and hides it, and starts no search.
				searchBox.setText("");
				adapter.clear();
				// INVISIBLE rather than GONE keeps the container's space in the layout.
				listContainer.setVisibility(View.INVISIBLE);
			}
		});

		listContainer = layout.findViewById(R.id.np__buddies_search_users_dialog_list_container);
		
		resultList = (ListView) layout.findViewById(R.id.np__buddies_search_users_dialog_list);
		resultList.setOnItemClickListener(new BuddySearchItemClickListener(this));

		adapter = new BuddyListAdapter<SearchResultBuddy>(getActivity());
		resultList.setAdapter(adapter);

		searchBox = (EditText) layout.findViewById(R.id.np__buddies_search_users_dialog_search_box);
		searchBox.setHint(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_buddies_edit_textx_search_key)));
		// The keyboard is raised before the watcher is attached, so no search runs until the user
		// types.
		showSoftInput(searchBox);
		searchBox.addTextChangedListener(new BuddySearchTextWatcher(this));
		// The inflated layout is passed to the base class, cast to a ViewGroup, and its result
		// becomes the dialog's view.
		return super.onCreateView(inflater, (ViewGroup) layout, savedInstanceState);
	}

}
