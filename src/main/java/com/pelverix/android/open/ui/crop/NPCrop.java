/*
 * A builder that collects the fragment manager, the source Uri and the square flag. start creates
 * the crop dialog, attaches the listener and shows the dialog under a fixed tag; each start call
 * shows a new dialog.
 */
package com.pelverix.android.open.ui.crop;

import android.net.Uri;
import android.support.v4.app.FragmentManager;

/**
 * Starts the crop of an image: {@code new NPCrop(fm, uri).asSquare().start(listener)} shows the
 * crop dialog in that fragment manager.
 */
public final class NPCrop
{
	private final FragmentManager fragmentManager;
	private final Uri source;
	/**
	 * Defaults to false, so without asSquare the whole image comes back.
	 */
	private boolean square = false;

	public NPCrop(FragmentManager fragmentManager, Uri source)
	{
		this.fragmentManager = fragmentManager;
		this.source = source;
	}

	/**
	 * Crops the largest centred square of the image instead of handing back the whole image.
	 */
	public NPCrop asSquare()
	{
		this.square = true;
		return this;
	}

	public void start(NPDialogFragmentCropImage.OnImageCroppedListener listener)
	{
		final NPDialogFragmentCropImage dialog = NPDialogFragmentCropImage.newInstance(this.source, this.square);
		dialog.setOnImageCroppedListener(listener);
		dialog.show(this.fragmentManager, "NPDialogFragmentCropImage");
	}
}
