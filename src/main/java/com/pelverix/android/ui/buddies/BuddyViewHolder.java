/*
 * Holds the child views of one buddy row and fills them from a BuddyRecord. bind resets every view
 * on each call, so a recycled row never keeps the previous record's picture, name, button state,
 * flag or label. The action button's click forwards the bound user id to the record's action
 * listener.
 */
package com.pelverix.android.ui.buddies;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.common.AppContextHolder;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.open.ui.NPCircularImageView;

final class BuddyViewHolder
{

	private final View rootView;

	private final NPCircularImageView pictureView;

	private final TextView nameView;

	private final NPButton actionButton;

	private final ImageView flagView;

	/**
	 * Label shown when the buddy's request was newly approved.
	 */
	private TextView newFriendLabel;
	
	/**
	 * Overwritten on every bind, so the click listener reads the id of the record most recently
	 * bound to this row.
	 */
	private String userId;

	public BuddyViewHolder(final View rootView)
	{
		this.rootView = rootView;
		pictureView = (NPCircularImageView) rootView.findViewById(R.id.np__buddies_list_item_picture);
		nameView = (TextView) rootView.findViewById(R.id.np__buddies_list_item_name);
		actionButton = (NPButton) rootView.findViewById(R.id.np__buddies_list_item_button);
		flagView = (ImageView) rootView.findViewById(R.id.np__buddies_list_item_flag);
		newFriendLabel = (TextView) rootView.findViewById(R.id.np__buddies_list_item_new_friend_lable);
	}

	public final void bind(final BuddyRecord buddy, final Resources resources)
	{
		userId = buddy.getUserId();

		// The background comes from the record, which lets record types colour their rows
		// differently.
		rootView.setBackgroundResource(buddy.getBackgroundResource());

		final String imageUrl = buddy.getImageUrl();
		// With no image URL the default profile picture is set, replacing any image left from a
		// recycled row.
		if (TextUtils.isEmpty(imageUrl))
		{
			pictureView.setImageResource(R.drawable.np__ic_default_player_profile);
		}
		else
		{
			ImageLoader.getInstance().loadImage(imageUrl, pictureView);
		}

		final String name = buddy.getName();
		if (!TextUtils.isEmpty(name))
		{
			nameView.setText(name);
		}
		else
		{
			// Setting null empties any text left over from the previous record bound to this row.
			nameView.setText(null);
		}

		actionButton.setColor(buddy.getActionColor(resources));
		actionButton.setText(buddy.getActionText(resources));

		if (buddy.isActionHidden())
		{
			// GONE removes the button from the layout instead of leaving an empty gap.
			actionButton.setVisibility(View.GONE);
		}
		else
		{
			actionButton.setVisibility(View.VISIBLE);
			if (buddy.isActionEnabled())
			{
				actionButton.setEnabled(true);
				// A new listener is created on each bind. The action listener is looked up at
				// click time and skipped when it is null.
				actionButton.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public final void onClick(View v)
					{
						
						BuddyActionListener actionListener = buddy.getActionListener();
						if (null != actionListener)
						{
							actionListener.onBuddyAction(userId);
						}
					}
				});
			}
			else
			{
				// Disabling stops clicks from firing, even though a listener set by an earlier
				// bind stays attached.
				actionButton.setEnabled(false);
			}
		}

		if (buddy.isFlagVisible())
		{
			flagView.setVisibility(View.VISIBLE);
			// The drawable name is built from the country code. For example, code "fr" looks up
			// "np__flag_fr" in the app's package.
			final int id = resources.getIdentifier("np__flag_" + buddy.getCountryCode(), "drawable", AppContextHolder.getInstance().getContext()
					.getPackageName());
			// getIdentifier returns 0 when no such drawable exists, and then the default flag is
			// shown rather than a recycled row's previous one.
			if (0 != id)
			{
				flagView.setImageResource(id);
			}
			else
			{
				flagView.setImageResource(R.drawable.np__ic_flag_default);
			}
		}
		else
		{
			flagView.setVisibility(View.GONE);
		}
		
		// The new-friend label appears only for request records that report a newly approved
		// request. Every other record hides it.
		if ((buddy instanceof RequestRecord) && ((RequestRecord) buddy).isNewlyApproved())
		{
			newFriendLabel.setText(LocalizedStrings.getInstance().localize(resources.getString(R.string.np__string_service_buddies_buddy_approved_request_lable_key)));
			newFriendLabel.setVisibility(View.VISIBLE);
		}
		else
		{
			newFriendLabel.setVisibility(View.GONE);
		}
	}
}
