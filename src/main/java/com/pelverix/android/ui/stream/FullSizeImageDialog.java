package com.pelverix.android.ui.stream;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.open.ui.NPImageView;
import com.pelverix.android.ui.dialog.BaseDialogFragment;

/**
 * Displays an image in its full dimensions.
 *
 */
public final class FullSizeImageDialog extends BaseDialogFragment {

	private NPImageView fullSizeImageView;
	
	private String imageUrl;
	private ImageView backButton;
	
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflate the view
		final View top = inflater.inflate(R.layout.np__dialog_full_size_image, container, false);
		
		// Initialize the image view
		fullSizeImageView = (NPImageView)top.findViewById(R.id.np__full_size_image);
		// The URL is read once, when the view is created, so setImageUrl has to be called before
		// the dialog is shown. If the URL is null, the image view stays empty.
		if (imageUrl != null) {
			ImageLoader.getInstance().loadImage(imageUrl, fullSizeImageView);
		}
		
		backButton = (ImageView)top.findViewById(R.id.np__full_size_image_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public final void onClick(View v) {
				Analytics.logEvent("NPA_STREAM_INFO_DIALOG_DISMISSED");
				dismissDialog();
			}
		});
		
		return super.onCreateView(inflater, (ViewGroup) top, savedInstanceState);
	}
	
	/**
	 * Sets the image url of the image, if this is called after the image is loaded, the change won't be reflected in the view.
	 * @param imageUrl The image url
	 */
	public final void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	/**
	 * Left empty so the base class background is not applied to this dialog.
	 */
	@Override
	protected final void applyBackground(final View background) {
		// Disable
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		// Logged on every resume, so returning to the dialog logs the event again.
		Analytics.logEvent("NPA_STREAM_INFO_DIALOG_DISPLAYED");
	}
}
