/*
 * Shows one player on a tournament loading screen. The constructor inflates the item layout into
 * this layout, caches its picture, flag, name and level views, and sizes them; bindPlayer then
 * fills them from a MatchPlayer and keeps it for getPlayer. Sizes come from resource integer
 * arrays indexed by the PlayerItemSize entry, and setSize reapplies them only when the entry
 * changes.
 */
package com.pelverix.android.ui.tournaments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.common.AppContextHolder;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.model.MatchPlayer;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.ProfileManager;

final class LoadingPlayerView extends LinearLayout {

	private NPCircularImageView profileImage;
	private ImageView countryFlag;
	private TextView nameView;
	private TextView levelView;
	private PlayerItemSize size;
	private MatchPlayer player;

	public LoadingPlayerView(Context context, PlayerItemSize size) {
		super(context, null);
		
		this.inflate(context, R.layout.np__layout_loading_tournament_player_item, this);
		profileImage = (NPCircularImageView) this.findViewById(R.id.np__loading_tournament_player_item_profile_image);
		countryFlag = (ImageView) this.findViewById(R.id.np__loading_tournament_player_item_player_country_code);
		nameView = (TextView) this.findViewById(R.id.np__loading_tournament_player_item_player_name);
		levelView = (TextView) this.findViewById(R.id.np__loading_tournament_player_item_player_level);
		applySize(size);
	}
	
	/**
	 * Binds player data to the view
	 */
	public final void bindPlayer(MatchPlayer player) {
		this.player = player;
		ImageLoader.getInstance().loadImage(player.avatarUrl, profileImage);
		nameView.setText(player.name);
		String countryCode = player.countryCode;

        // Flags are found by resource name, so country code "fr" looks up drawable np__flag_fr.
        // getIdentifier returns 0 when no such drawable exists, which selects the default flag
        // below.
        int resId = getResources().getIdentifier("np__flag_" + countryCode, "drawable", AppContextHolder.getInstance().getContext().getPackageName());
        Drawable flag;

        if (resId != 0)
        {
        	flag = getResources().getDrawable(resId);
        }
        else
        {
        	flag = getResources().getDrawable(R.drawable.np__ic_flag_default);
        }

        countryFlag.setImageDrawable(flag);
        
        boolean shouldLoadLevel = false;
        ProfileManager profileManager = ProfileManager.getInstance();
		if (profileManager != null)
		{
			NPUserProfile userProfile = profileManager.getCurrentProfile();
			// A display mode of 1 means the player level is shown
			if (userProfile != null && userProfile.settings.levelSettings.displayMode == 1)
			{
				shouldLoadLevel = true;
			}
		}
		
		if (shouldLoadLevel)
		{
			String levelLabel = LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_loading_level_text_key));
			levelView.setText(levelLabel + " " + player.level);
		}
		else
		{
			// Without the level setting, the level line is removed from the layout rather than
			// left blank.
			levelView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns the player bound to this view
	 */
	public final MatchPlayer getPlayer() {
		return this.player;
	}
	
	/**
	 * Sets the view size
	 */
	public final void setSize(PlayerItemSize size) {
		// Enum entries are singletons, so an identity check detects an unchanged size and skips
		// re-reading resources.
		if (this.size == size) {
			return;
		}
		
		applySize(size);
	}

	private void applySize(PlayerItemSize size) {
		// Applying the size index (L, M, S) to the picture and text sizes
		this.size = size;
		float density = getResources().getDisplayMetrics().density;
		// The picture array holds dp values, and multiplying by the display density gives pixels:
		// 48 at density 2.0 gives 96. Each array needs entries at indexes 0 to 2.
		int pictureSize = (int) (getResources().getIntArray(R.array.np__tournament_loading_player_picture_size)[this.size.getIndex()] * density);
		int nameSize = getResources().getIntArray(R.array.np__tournament_loading_player_name_size)[this.size.getIndex()];
		int levelSize = getResources().getIntArray(R.array.np__tournament_loading_player_level_size)[this.size.getIndex()];
		// Replaces the picture's layout params with a square of that pixel size.
		profileImage.setLayoutParams(new LinearLayout.LayoutParams(pictureSize, pictureSize));
		// The text values are used unscaled because TextView.setTextSize reads the number as
		// scaled pixels.
		nameView.setTextSize(nameSize);
		levelView.setTextSize(levelSize);
	}

	/**
	 * Each entry's index selects the position read from the size arrays: L reads index 0, M reads
	 * 1 and S reads 2.
	 */
	public static enum PlayerItemSize {
		
		L(0),
		
		M(1),
		
		S(2);
		
		private int index;
		
		private PlayerItemSize(int index) {
			this.index = index;
		}
		
		public final int getIndex() {
			return this.index;
		}
	}
}
