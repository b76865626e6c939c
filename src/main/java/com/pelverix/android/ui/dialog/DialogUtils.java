/*
 * Builds the shared dialogs. The first is a progress dialog that cannot be cancelled and is
 * already showing when returned. The others are one- or two-button alerts whose strings come from
 * resource ids passed through LocalizedStrings. showAlertForResources resolves the title and
 * message ids, then showAlertDialog chooses the button layout and wraps each listener so the alert
 * closes before the listener runs.
 */
package com.pelverix.android.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.localization.LocalizedStrings;

public final class DialogUtils {
	
	@SuppressLint({ "NewApi", "InlinedApi" })
    public static MessageDialog createProgressDialog(Activity activity, String text) {
		MessageDialog ret = new MessageDialog(activity);
        if (text != null) {
            ret.setMessage(text);
        }
        // Not cancelable, so the Back key cannot close it; it stays until dismissed in code.
        ret.setCancelable(false);
        
        ret.show();
		return ret;
	}
	
	/**
	 * Shows a dialog with the given title and message resources and up to two buttons. Executes the corresponding
	 * listener if the appropriate button is pressed.
	 * @param context
	 * @param title
	 * @param message
	 * @param primaryButton
	 * @param secondaryButton
	 * @param primaryListener
	 * @param secondaryListener
	 */
	public static void showAlertForResources(Context context, int title,
	        int message, int primaryButton, int secondaryButton,
	        final View.OnClickListener primaryListener, final View.OnClickListener secondaryListener) {
	    // A null context, for example from a detached fragment's getActivity, skips the alert
	    // without error.
	    if (context == null) {
	        return;
	    }
	    Resources res = context.getResources();
	    LocalizedStrings localizedStrings = LocalizedStrings.getInstance();
	    String titleText = null;
	    // An id of 0 leaves the text null, which is how callers ask for no title or no message.
	    if (title > 0) {
	        titleText = localizedStrings.localize(res.getString(title));
	    }
	    String messageText = null;
	    if (message > 0) {
	        messageText = localizedStrings.localize(res.getString(message));
	    }
	    showAlertDialog(context, titleText, messageText, primaryButton, secondaryButton, primaryListener, secondaryListener);
	}
	
	public static void showAlertDialog(Context context, String title,
	        String message, int positiveButtonTitle, int negativeButtonTitle,
	        final View.OnClickListener primaryListener, final View.OnClickListener secondaryListener) {
	    
	    if (context == null) {
	        return;
	    }
	    Resources res = context.getResources();
	    LocalizedStrings localizedStrings = LocalizedStrings.getInstance();
	    
	    final AlertDialogBuilder builder = new AlertDialogBuilder(context);
	    builder.setTitle(title);
	    builder.setMessage(message);
	    
	    // Without any button title an OK button is used; a lone secondary button becomes the primary one.
	    int titleId = positiveButtonTitle;
	    View.OnClickListener primaryListenerInUse = primaryListener;
	    
	    // Worked cases: (0, 0) gives one OK button with primaryListener. (0, N) turns N into the
	    // positive button, run by secondaryListener, and sets the negative title to 0 so no second
	    // button is added. (P, N) with both non-zero gives two buttons.
	    if (positiveButtonTitle == 0 && negativeButtonTitle == 0) {
	        titleId = R.string.np__string_service_general_button_ok_key;
	    }
	    else if (positiveButtonTitle == 0 && negativeButtonTitle != 0) {
	        titleId = negativeButtonTitle;
	        primaryListenerInUse = secondaryListener;
	        
	        negativeButtonTitle = positiveButtonTitle;
	    }
	    final View.OnClickListener positiveListener = primaryListenerInUse;
	    
	    // By this point titleId is non-zero in each of the three cases.
	    builder.setPositiveButton(localizedStrings.localize(res.getString(titleId)), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button closes the alert first and then runs its optional listener.
                if (builder != null) {
                    builder.dismiss();
                }
                if (positiveListener != null) {
                    positiveListener.onClick(v);
                }
            }
        });
        // A negative title of 0 means a single-button alert.
        if (negativeButtonTitle > 0) {
            builder.setNegativeButton(localizedStrings.localize(res.getString(negativeButtonTitle)), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (builder != null) {
                        builder.dismiss();
                    }
                    if (secondaryListener != null) {
                        secondaryListener.onClick(v);
                    }
                }
            });
        }
        builder.show();
	}
}
