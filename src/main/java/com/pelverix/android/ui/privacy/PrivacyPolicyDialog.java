/*
 * Shows the privacy policy in a dialog: the text view gets the localized policy string, and the
 * back button dismisses the dialog. The inflated root goes to BaseDialogFragment.onCreateView as
 * its container, and the base's return value, not the root, is what the dialog shows.
 */
package com.pelverix.android.ui.privacy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.ui.dialog.BaseDialogFragment;

/**
 * Shows the privacy policy, a text of the localized strings.
 */
public final class PrivacyPolicyDialog extends BaseDialogFragment
{
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View root = inflater.inflate(R.layout.np__dialog_privacy_policy, container, false);

		final TextView text = (TextView) root.findViewById(R.id.np__privacy_policy_text);
		// The resource string is a key into the localized strings, not the text that is shown.
		text.setText(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_privacy_policy_text_key)));

		root.findViewById(R.id.np__privacy_policy_back_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissDialog();
			}
		});

		return super.onCreateView(inflater, (ViewGroup) root, savedInstanceState);
	}
}
