/*
 * Walks a list of moment files from front to back: the head of the list is on screen, and share or
 * drop removes it and shows the new head. The list comes from the arguments that show sets, so
 * show is the call that opens the dialog. Sharing goes through MyStream with a progress label, and
 * a guest passes through the sign-up dialogs before the same share runs.
 */
package com.pelverix.android.ui.moments;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelverix.android.R;
import com.pelverix.android.gamestream.MyStream;
import com.pelverix.android.session.SessionManager;
import com.pelverix.android.ui.auth.SignUpDialogs;
import com.pelverix.android.ui.dialog.BaseDialogFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the given moments (image files) one at a time. Share posts the moment's image to the
 * user's stream (a guest signs up first); drop skips it. Either shows the next; after the last one
 * the dialog closes, as it does on back.
 */
public final class ShareMomentsDialog extends BaseDialogFragment
{
	private static final String ARG_MOMENTS = "np__share_moments";

	/**
	 * The head is the moment on screen; next shrinks the list until it is empty.
	 */
	private ArrayList<File> moments;
	private ImageView imageView;

	public final void show(FragmentManager manager, String tag, ArrayList<File> moments)
	{
		final Bundle args = new Bundle();
		args.putSerializable(ARG_MOMENTS, moments);
		// Set before super.show, so onCreateView finds them.
		setArguments(args);
		super.show(manager, tag);
	}

	@SuppressWarnings("unchecked")
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View root = inflater.inflate(R.layout.np__dialog_share_moments, container, false);
		this.moments = (ArrayList<File>) getArguments().getSerializable(ARG_MOMENTS);
		this.imageView = (ImageView) root.findViewById(R.id.np__share_moments_image);

		root.findViewById(R.id.np__share_moments_share_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (SessionManager.isLoggedIn())
				{
					share();
				}
				else
				{
					SignUpDialogs.showSignUp(SignUpDialogs.DialogType.SHARE_MOMENTS, getChildFragmentManager(), new SignUpDialogs.SignUpListener()
					{
						@Override
						public void onDone()
						{
							// Runs the share once sign-up reports that it is done.
							share();
						}
					});
				}
			}
		});

		root.findViewById(R.id.np__share_moments_drop_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				next();
			}
		});

		root.findViewById(R.id.np__share_moments_back_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissDialog();
			}
		});

		showCurrent();
		// The root goes in as the container, so the base class can give it the background and
		// return it.
		return super.onCreateView(inflater, (ViewGroup) root, savedInstanceState);
	}

	private void share()
	{
		showProgress(R.string.np__string_service_post_status_label_key);
		// Shares the file on screen; the list moves on only when the post succeeds.
		MyStream.getInstance().createPost(null, this.moments.get(0), new MyStream.PostCallback()
		{
			@Override
			public void onSuccess()
			{
				hideProgress();
				next();
			}

			@Override
			public void onFailure()
			{
				// The moment stays on screen, to be shared again or dropped.
				hideProgress();
				showMessage(R.string.np__string_service_general_no_network_dialog_text_key);
			}
		});
	}

	/**
	 * Shows the next moment, or closes after the last.
	 */
	private void next()
	{
		// The finished moment leaves the list; with three moments, two calls leave one on screen
		// and the third closes the dialog.
		this.moments.remove(0);
		if (this.moments.isEmpty())
		{
			dismissDialog();
		}
		else
		{
			showCurrent();
		}
	}

	private void showCurrent()
	{
		// Decoded on the calling thread each time; a file that no longer decodes leaves the image
		// empty, since decodeFile then returns null.
		this.imageView.setImageBitmap(BitmapFactory.decodeFile(this.moments.get(0).getPath()));
	}
}
