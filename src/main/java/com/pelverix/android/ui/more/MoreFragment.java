/*
 * Builds the More tab from four layout buttons, each labelled through the localized strings and
 * wired to open a child dialog or to sign out. The sign-in and sign-out buttons are kept as fields
 * because only one of them shows at a time. updateSessionEntries reads the session state and swaps
 * their visibility. It runs after the view is built, on every resume, and when a sign-up dialog
 * reports it is done, so the pair follows the session without a listener on the session itself.
 */
package com.pelverix.android.ui.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelverix.android.R;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.session.SessionManager;
import com.pelverix.android.ui.auth.SignUpDialogs;
import com.pelverix.android.ui.dialog.TabFragment;
import com.pelverix.android.ui.privacy.PrivacyPolicyDialog;
import com.pelverix.android.ui.profile.ProfileDialogs;

/**
 * The More tab: the own profile, sign in or sign up while a guest, sign out when signed in, and
 * the privacy policy.
 */
public final class MoreFragment extends TabFragment
{
	/**
	 * Kept so updateSessionEntries can toggle their visibility; both stay null until onCreateView
	 * has assigned them.
	 */
	private Button signInButton;
	private Button signOutButton;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View root = inflater.inflate(R.layout.np__fragment_more, container, false);

		// Each dialog opens in the child fragment manager, so it belongs to this tab's fragment.
		entry(root, R.id.np__more_profile_button, R.string.np__string_service_profile_title_mine_key).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ProfileDialogs.showCurrentUserProfile(getChildFragmentManager());
			}
		});

		this.signInButton = entry(root, R.id.np__more_sign_in_button, R.string.np__string_service_more_button_sign_in_key);
		this.signInButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SignUpDialogs.showSignUp(SignUpDialogs.DialogType.DEFAULT, getChildFragmentManager(), new SignUpDialogs.SignUpListener()
				{
					@Override
					public void onDone()
					{
						// Refreshes at once, because a dialog opened by this fragment does not
						// pass it through onResume when it closes.
						updateSessionEntries();
					}
				});
			}
		});

		// Signing out closes the dashboard (NextpeerActivity hears the SignOutEvent).
		this.signOutButton = entry(root, R.id.np__more_sign_out_button, R.string.np__string_service_more_button_sign_out_key);
		this.signOutButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SessionManager.getInstance().signOut();
			}
		});

		entry(root, R.id.np__more_privacy_button, R.string.np__string_service_signin_button_privacy_key).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new PrivacyPolicyDialog().show(getChildFragmentManager(), "NPDialogFragmentPrivacy");
			}
		});

		// Sets the starting visibility; both button fields must already be assigned here, since it
		// uses both.
		updateSessionEntries();
		return root;
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		updateSessionEntries();
	}

	/**
	 * Finds the button in root and sets its text by reading the string resource and using it as a
	 * key into the localized strings; an id missing from the layout gives null and setText then
	 * throws.
	 */
	private Button entry(View root, int id, int labelKey)
	{
		final Button button = (Button) root.findViewById(id);
		button.setText(LocalizedStrings.getInstance().localize(getResources().getString(labelKey)));
		return button;
	}

	/**
	 * A guest sees sign in, a signed-in user sign out.
	 */
	private void updateSessionEntries()
	{
		final boolean loggedIn = SessionManager.isLoggedIn();
		this.signInButton.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
		this.signOutButton.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
	}
}
