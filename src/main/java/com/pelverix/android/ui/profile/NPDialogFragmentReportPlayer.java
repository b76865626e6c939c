/*
 * Builds the report-player dialog: a title, a back button and a list of four reasons fed into a
 * ReportReasonAdapter. A tapped reason turns white, a loading indicator shows, and
 * BuddyManager.flagUser is sent with the user id from the arguments and that reason's code. The
 * callback hides the indicator, then either dismisses the dialog or shows a failure message and
 * leaves the list open for another try.
 */
package com.pelverix.android.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.buddies.BuddyManager;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.ui.dialog.BaseDialogFragment;

/**
 * Lists the reasons for reporting the player named by BUNDLE_KEY_USER_ID. A tap sends user/flag
 * with that reason's code; the dialog closes once the server accepts it.
 */
public final class NPDialogFragmentReportPlayer extends BaseDialogFragment
{
	/** The reasons in the order shown; a reason's code is its position plus one. */
	private static final int[] REASONS = {
			R.string.np__string_service_report_player_reason_name_key,
			R.string.np__string_service_report_player_reason_picture_key,
			R.string.np__string_service_report_player_reason_posts_key,
			R.string.np__string_service_report_player_reason_cheating_key };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.np__dialog_report_player, container, false);
		// The listener captures this value, so every report sent from this dialog names the same
		// user.
		final String userId = getArguments().getString("BUNDLE_KEY_USER_ID");

		((TextView) view.findViewById(R.id.np__report_player_title)).setText(
				LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_report_player_title_key)));
		((ImageButton) view.findViewById(R.id.np__report_player_back_button)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissDialog();
			}
		});

		final ReportReasonAdapter adapter = new ReportReasonAdapter(getActivity(), new ReportReasonAdapter.ReportReasonListener()
		{
			@Override
			public void onReasonSelected(Button button, NPUserProfile.ReportReason reason)
			{
				// Marks the picked row; nothing here sets the colour back after a failed report.
				button.setTextColor(getResources().getColor(R.color.np__white));
				showProgress(R.string.np__string_service_status_loading_label_key);
				BuddyManager.getInstance().flagUser(userId, reason.code, new BuddyManager.ResultCallback()
				{
					@Override
					public void onResult(boolean succeeded)
					{
						hideProgress();
						if (succeeded)
						{
							dismissDialog();
						}
						else
						{
							showMessage(R.string.np__string_service_report_player_failed_label_key);
						}
					}
				});
			}
		});
		// Codes come from array position: the name reason gets 1 and the cheating reason 4, so
		// reordering REASONS changes the codes sent to the server.
		for (int i = 0; i < REASONS.length; i++)
		{
			adapter.add(new NPUserProfile.ReportReason(i + 1,
					LocalizedStrings.getInstance().localize(getResources().getString(REASONS[i]))));
		}
		((ListView) view.findViewById(R.id.np__report_player_reasons_list)).setAdapter(adapter);

		// The inflated view is passed to the base as the container, and the base's return value
		// becomes the dialog's content.
		return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
	}
}
