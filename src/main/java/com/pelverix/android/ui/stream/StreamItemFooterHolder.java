/*
 * Binds the footer of a stream row: a like button whose icon and count follow the post's liked
 * flag, and one action button set from the post's first handled button action. The bound post is
 * kept in a field, and the click listeners read it from there. A like needs a logged-in session.
 * Otherwise the callback is asked to sign the user up, and the toggle runs from the listener's
 * onDone. GeneralStream is told of each like or unlike, and the count shown is the post's count
 * plus or minus one.
 */
package com.pelverix.android.ui.stream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.session.SessionManager;
import com.pelverix.android.common.AppContextHolder;
import com.pelverix.android.gamestream.GeneralStream;
import com.pelverix.android.gamestream.PostItem;
import com.pelverix.android.gamestream.StreamAction;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.ui.auth.SignUpDialogs;
import com.pelverix.android.ui.dialog.IntentHelper;
import com.pelverix.android.ui.elements.MarkupFormatter;
import com.pelverix.android.ui.share.ShareManager;

import java.util.List;

final class StreamItemFooterHolder {

	private final View footerContainer;
	private final RelativeLayout likesButton;
	private final ImageView likesIcon;
	private final TextView likesText;
	private final RelativeLayout actionButton;
	private final ImageView actionIcon;
	private final TextView actionText;
	
	/**
	 * Post from the latest bind. The like and action listeners read it through the outer instance,
	 * not through the bind parameter.
	 */
	PostItem item;
	
	public StreamItemFooterHolder(View view) {
		footerContainer = view.findViewById(R.id.np__game_stream_item_footer_container);
		likesButton = (RelativeLayout) view.findViewById(R.id.np__game_stream_item_footer_likes_button);
		likesIcon = (ImageView) likesButton.findViewById(R.id.np__game_stream_item_footer_likes_icon);
		likesText = (TextView) likesButton.findViewById(R.id.np__game_stream_item_footer_likes_text);
		actionButton = (RelativeLayout) view.findViewById(R.id.np__game_stream_item_footer_action_button);
		actionIcon = (ImageView) actionButton.findViewById(R.id.np__game_stream_item_footer_action_icon);
		actionText = (TextView) actionButton.findViewById(R.id.np__game_stream_item_footer_action_text);
	}
	
	/**
	 * The callback may be null. A logged-out like tap or a challenge tap then only logs its event.
	 */
	public final void bind(final PostItem item, final StreamAdapter.StreamItemCallback callback) {
		this.item = item;
		
		footerContainer.setVisibility(View.VISIBLE);
		
		// getLiked is an int flag. Any non-zero value counts as liked.
		updateLikes(this.item.getLiked() != 0, this.item.getLikesCount());
		
		likesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				SessionManager.load();
				if (SessionManager.isLoggedIn()) {
					toggleLike();
				} else {
					// A logged-out tap logs TAPPED_LIKE here, and toggleLike logs again after
					// sign-up. For a post not yet liked, one tap followed by sign-up logs
					// TAPPED_LIKE twice.
					Analytics.logEvent("NPA_STREAM_TAPPED_LIKE");
					
					if (callback != null) {
						callback.onLikeRequested(new SignUpDialogs.SignUpListener() {
							@Override
							public final void onDone() {
								toggleLike();
							}
						});
					}
				}
			}
			
			// Chooses by the post's stored liked flag, not by the icon. The shown count is the
			// post's count plus or minus one. For example, a liked post with 5 likes shows 4 with
			// the off icon.
			private void toggleLike() {
				if (StreamItemFooterHolder.this.item.getLiked() != 0) {
					Analytics.logEvent("NPA_STREAM_TAPPED_DISLIKE");
					
					GeneralStream.getInstance().likePost(StreamItemFooterHolder.this.item, false);
					
					updateLikes(false, StreamItemFooterHolder.this.item.getLikesCount() - 1);
				} else {
					Analytics.logEvent("NPA_STREAM_TAPPED_LIKE");
					
					GeneralStream.getInstance().likePost(StreamItemFooterHolder.this.item, true);
					
					updateLikes(true, StreamItemFooterHolder.this.item.getLikesCount() + 1);
				}
			}
		});
		
		// Only the first action of a handled type sets up the button. Types the switch does not
		// list are skipped and the search goes on. OPEN_WEB_VIEW ends the search and leaves the
		// button empty, as a post with no handled action does, even on a recycled row.
		actionText.setText(null);
		actionIcon.setImageDrawable(null);
		actionButton.setOnClickListener(null);
		final List<StreamAction> buttonActions = item.getButtonActions();
		if (buttonActions != null) {
			for (final StreamAction action : buttonActions) {
				// This is the context from the app-wide holder, so it may not be an Activity. That
				// is why the launch below checks for FLAG_ACTIVITY_NEW_TASK.
				final Context context = AppContextHolder.getInstance().getContext();
				boolean handled = false;
				
				switch (action.getType()) {
					case INSTALL:
						actionText.setText(MarkupFormatter.format(action.getLabel()));
						actionIcon.setImageResource(R.drawable.np__ic_gamestream_item_install);
						actionButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(View v) {
								Analytics.logEvent("NPA_STREAM_SENT_TO_DOWNLOAD_START");
								
	    						GeneralStream.getInstance().fetchInstallDetails(StreamItemFooterHolder.this.item, new GeneralStream.InstallDetailsCallback() {
	    							@Override
	    							public final void onDetails(String appStoreUrl, String webUrl) {
	    								// The store URL is used only when it is non-null and some
	    								// installed activity resolves a VIEW intent for it. In
	    								// every other case the web URL is opened.
	    								final boolean canUseAppStoreUrl = appStoreUrl != null && IntentHelper.canResolve(context, new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUrl)));
	    								if (!canUseAppStoreUrl) {
	            							NPLog.w("Could not handle application specific action: " + appStoreUrl +
	            									". You may be running in the emulator or another device which does not have the required application.");
	    								}
	    								
    									final Intent launchIntent;
	    								if (canUseAppStoreUrl) {
	    									// If we can handle the app store url, that means we prefer using it
	    									launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUrl));
	    								} else {
	    									launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
	    								}
	    								
										Analytics.logEvent("NPA_STREAM_SENT_TO_DOWNLOAD_SUCCEED");
											
										// Starting an activity from a context that is not an
										// Activity requires FLAG_ACTIVITY_NEW_TASK, or Android
										// refuses the start.
										if (!(context instanceof Activity)) {
			    							launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    						}
										context.startActivity(launchIntent);
	    							}
	    							
									@Override
	    							public final void onFailure() {
										Analytics.logEvent("NPA_STREAM_SENT_TO_DOWNLOAD_FAILED");
	    							}
	    						});
							}
						});
						handled = true;
						break;
					case OPEN_WEB_VIEW:
						handled = true;
						break;
					case CREATE_MATCH:
						actionText.setText(MarkupFormatter.format(action.getLabel()));
						actionIcon.setImageResource(R.drawable.np__ic_gamestream_item_challenge);
						actionButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(View v) {
								Analytics.logEvent("NPA_STREAM_TAPPED_CHALLENGE");
								
								if (callback != null) {
									// The challenge targets the author of the post, read from the
									// post bound last.
									callback.onChallengeRequested(StreamItemFooterHolder.this.item.getUserId());
								}
							}
						});
						handled = true;
						break;
					case SHARE:
						actionText.setText(MarkupFormatter.format(action.getLabel()));
						actionIcon.setImageResource(R.drawable.np__ic_gamestream_item_share);
						actionButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(View v) {
								Analytics.logEvent("NPA_STREAM_TAPPED_EXTERNAL_SHARE");
								
								// The listener captures this loop's action, so the text shared is
								// the one from the action that set up the button.
								ShareManager.getInstance().share(action.getShareText(), ShareManager.ShareSource.Stream);
							}
						});
						handled = true;
						break;
				}
				
				// Ends the search at the first action of a handled type. Later actions, even
				// handled ones, are ignored.
				if (handled) {
					break;
				}
			}
		}
	}
	
	/**
	 * A count of zero clears the text instead of showing "0". For example, unliking a post with 1
	 * like leaves the label blank with the off icon.
	 */
	private void updateLikes(boolean onOffState, int likesCount) {
		if (likesCount == 0) {
			likesText.setText(null);
		} else {
			likesText.setText(String.valueOf(likesCount));
		}
		
		if (onOffState) {
			likesIcon.setImageResource(R.drawable.np__ic_gamestream_item_like_on);
		} else {
			likesIcon.setImageResource(R.drawable.np__ic_gamestream_item_like_off);
		}
	}
}
