/*
 * Lets the current player write a text post: onCreateView shows their profile image, opens the
 * keyboard on the text field and wires the two buttons. Done with text sends it through
 * MyStream.createPost together with imageFile, showing progress until the callback. Success closes
 * the dialog; failure keeps it open with a message. Done with empty text is treated like back and
 * just closes it.
 */
package com.pelverix.android.ui.stream;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.gamestream.MyStream;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.profile.ProfileManager;
import com.pelverix.android.ui.dialog.BaseDialogFragment;

import java.io.File;

/**
 * Let the user write a post for his stream.
 *
 */
public final class GameStreamPostDialog extends BaseDialogFragment {

	private NPCircularImageView profileImageView;
	/**
	 * Package-private, so other classes in this package can assign it; it is passed as-is to
	 * createPost.
	 */
	File imageFile;
	EditText textInput;
	 
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflate the view
		final View top = inflater.inflate(R.layout.np__dialog_game_stream_post, container, false);
		
		profileImageView = (NPCircularImageView)top.findViewById(R.id.np__game_stream_dialog_user_profile_image);
		// Load user profile image
		final String imageUrl = ProfileManager.getInstance().getCurrentProfile().profileData.imageUrl;
		// Without a URL the image view keeps whatever the layout gives it.
		if (imageUrl != null) {
			ImageLoader.getInstance().loadImage(imageUrl, profileImageView);
		}
		
		textInput = (EditText)top.findViewById(R.id.np__game_stream_post_dialog_text);
		textInput.setHint(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_post_description_key)));
		
		showSoftInput(textInput);
		
		// Hook the back button
		View backButton = top.findViewById(R.id.np__game_stream_post_dialog_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public final void onClick(View v) {
				Analytics.logEvent("NPA_POST_CANCELLED");
				dismissDialog();
			}
		});
		
		// Hook the done button
		View doneButton = top.findViewById(R.id.np__game_stream_post_dialog_done_button);
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public final void onClick(View v) {
				final String postText = textInput.getText().toString();
				// TextUtils.isEmpty treats null and "" as empty, but whitespace such as "  " is
				// not, so it is still posted.
				if (!TextUtils.isEmpty(postText)) {
					Analytics.logEvent("NPA_POST_APPROVED");
					showProgress(R.string.np__string_service_post_status_label_key);
					
					// Create the post
					MyStream.getInstance().createPost(postText, imageFile, new MyStream.PostCallback() {
						
						@Override
						public final void onSuccess() {
							hideProgress();
							dismissDialog();
						}
						
						@Override
						public final void onFailure() {
							hideProgress();
							showMessage(R.string.np__string_service_general_no_network_dialog_text_key);
						}
					});
				}
				else {
					Analytics.logEvent("NPA_POST_CANCELLED");
					dismissDialog();
				}
			}
		});
		
		return super.onCreateView(inflater, (ViewGroup) top, savedInstanceState);
	}
	
	@Override
	public final void dismissDialog() {
		dismiss();
		// Relies on onCreateView having set textInput and on the fragment still being attached,
		// since getActivity supplies the input service.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(textInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		Analytics.logEvent("NPA_POST_DISPLAYED");
	}
}
