package com.pelverix.android.ui.elements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverix.android.R;

/**
 * Shows a custom long toast at the top of the screen with an optional title, text and type icon.
 */
public final class ToastPresenter {
	
	public enum ToastType {
		Buddies,
		Challenges,
		Unknown
	}
	
	public static void show(Context context, ToastType toastType, String toastText) {
		// With no title, the title view is hidden.
		showWithTitle(context, toastType, null, toastText);
	}
	
	/**
	 * Show the toast layout with the given parameters.
	 * 
	 * @param context  The context in which the toast is to be displayed.
	 * @param toastType  The type of toast to display.
	 * @param toastTitle  The title of the toast.
	 * @param toastText  The text of the toast.
	 */
	@SuppressLint("InflateParams")
	public static void showWithTitle(Context context, ToastType toastType, String toastTitle, String toastText) {
		// Check if any of the parameters is invalid.
		if (context == null) {
			// A null context, inflater or layout shows nothing and reports no error.
			return;
		}
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (inflater == null) {
			return;
		}
		
		// Load the layout.
		View layout = inflater.inflate(R.layout.np__layout_toast, null);
		
		if (layout == null) {
			return;
		}
		
		// Set the toast title.
		TextView title = (TextView) layout.findViewById(R.id.np__toast_title);
		if (title != null) {
			// Empty text hides its view instead of leaving a blank line. Other text goes through
			// MarkupFormatter, so markup is styled.
			if (!TextUtils.isEmpty(toastTitle)) {
				title.setText(MarkupFormatter.format(toastTitle));
			} else {
				title.setVisibility(View.GONE);
			}
		}
		
		// Set the toast text.
		TextView description = (TextView) layout.findViewById(R.id.np__toast_text);
		if (description != null) {
			if (!TextUtils.isEmpty(toastText)) {
				description.setText(MarkupFormatter.format(toastText));
			} else {
				description.setVisibility(View.GONE);
			}
		}
		
		// Set the image displayed based on the toast type.
		ImageView toastImage = (ImageView) layout.findViewById(R.id.np__toast_image);
		if (toastImage != null) {
			switch (toastType) {
				case Buddies:
					toastImage.setImageResource(R.drawable.np__ic_tab_bar_buddies_on);
					break;
				case Challenges:
					toastImage.setImageResource(R.drawable.np__ic_tab_bar_challenges_on);
					break;
				// Unknown has no icon, so the image view is hidden.
				default:
					toastImage.setVisibility(View.GONE);
					break;
			}
		}
		
		// Create the toast.
		final Toast toast = new Toast(context);
		// Pinned to the top edge with no offset.
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
}
