/*
 * Holds the child views of one results row and fills them from a ResultEntry in bind: picture,
 * position text, name, score and flag. The caller passes whether the tournament is a match, which
 * only changes the text shown when no score is available. lastPictureUrl remembers the last loaded
 * picture so that a repeated URL on the same holder is not loaded again.
 */
package com.pelverix.android.ui.tournaments;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.common.AppContextHolder;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.model.FinishReason;
import com.pelverix.android.open.ui.NPCircularImageView;

final class ResultViewHolder
{
	private final TextView nameView;
	private final TextView positionView;
	private final TextView scoreInPlayView;
	private final TextView scoreDefaultView;
	private final NPCircularImageView pictureView;
	private final ImageView flagView;
	
	private String lastPictureUrl = null;
	
	public ResultViewHolder(final View view)
	{
		pictureView = (NPCircularImageView) view.findViewById(R.id.np__tournament_results_list_item_picture);
		nameView = (TextView) view.findViewById(R.id.np__tournament_results_list_item_name);
		positionView = (TextView) view.findViewById(R.id.np__tournament_results_list_item_position);
		flagView = (ImageView) view.findViewById(R.id.np__tournament_results_list_item_flag);
		scoreDefaultView = (TextView) view.findViewById(R.id.np__tournament_results_list_item_score_default);
		scoreInPlayView = (TextView) view.findViewById(R.id.np__tournament_results_list_item_score_in_play);
	}
	
	public void bind(final ResultEntry resultEntry,
					 final boolean isMatch,
					 final Resources resources,
					 final int position)
	{
		Context context = AppContextHolder.getInstance().getContext();
		
		// Binding picture
		String pictureUrl = resultEntry.pictureUrl;
		// An empty URL shows the default picture and clears lastPictureUrl, so the next URL loads.
		if (TextUtils.isEmpty(pictureUrl))
		{
			pictureView.setImageResource(R.drawable.np__ic_default_player_profile);
			lastPictureUrl = null;
		}
		else if (TextUtils.isEmpty(lastPictureUrl) || !lastPictureUrl.equalsIgnoreCase(pictureUrl))
		{
			// URLs are compared case-insensitively, so the same address written in a different
			// case does not trigger a new load.
			lastPictureUrl = pictureUrl;
			ImageLoader.getInstance().loadImage(pictureUrl, pictureView);
		}
		
		// Binding position
		positionView.setText(resources.getString(R.string.np__results_position, position));
		
		// Binding the name
		String name = resultEntry.playerName;
		if (!TextUtils.isEmpty(name))
		{
			nameView.setText(name);
		}
		else
		{
			nameView.setText("");
		}
		
		// Binding the score
		boolean isInPlay = resultEntry.status == FinishReason.InPlay;
		// Stays null unless the entry is in play or finished, so scores of not-started, quit or
		// forfeited entries are never shown.
		Float score = null;
		if (isInPlay)
		{
			// Exactly one of the two score views is visible, and both receive the same text below,
			// so the status only chooses which view shows it.
			scoreDefaultView.setVisibility(View.GONE);
			scoreInPlayView.setVisibility(View.VISIBLE);
		}
		else
		{
			scoreInPlayView.setVisibility(View.GONE);
			scoreDefaultView.setVisibility(View.VISIBLE);
		}
		
		
		// Getting the score value
		if (isInPlay || resultEntry.status == FinishReason.Finished)
		{
			score = resultEntry.score;
		}
		
		String scoreText;
		if (score != null)
		{
			// The float is truncated, not rounded, so 12.7 is shown as 12.
			scoreText = String.valueOf(score.intValue());
		}
		else
		{
			// Match and random tournaments use different localization keys for the missing-score
			// text.
			int stringKey = isMatch ? R.string.np__string_service_results_match_score_not_available_text_key : R.string.np__string_service_results_random_score_not_available_text_key;
			scoreText = LocalizedStrings.getInstance().localize(resources.getString(stringKey));
		}

		scoreInPlayView.setText(scoreText);
		scoreDefaultView.setText(scoreText);

		// Binding the flag image
		int identifier = resources.getIdentifier("np__flag_" + resultEntry.countryCode, "drawable", context.getPackageName());
		// An unknown country code has no np__flag_ drawable, so getIdentifier returns 0 and the
		// flag is cleared instead of showing a default.
		if (identifier != 0)
		{
			flagView.setImageResource(identifier);
		}
		else
		{
			flagView.setImageDrawable(null);
		}
	}
}
