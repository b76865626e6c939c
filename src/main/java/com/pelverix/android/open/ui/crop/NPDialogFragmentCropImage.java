/*
 * A dialog fragment that receives the source Uri and the square flag through its arguments.
 * onCreateView decodes the image at a reduced size, fixes the crop rectangle, and lays out a
 * CropView above Cancel and OK buttons. Every exit goes through deliver, which clears the listener
 * before calling it, so each dialog reports at most once. The listener is held only in a field, so
 * a dialog recreated from saved state has none.
 */
package com.pelverix.android.open.ui.crop;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelverix.android.R;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.open.NPLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows an image with its crop frame (the largest centred square, or the whole image) and hands
 * the cropped bitmap to the listener on OK, or null on cancel or when the image cannot be read.
 * The listener is called once.
 */
public final class NPDialogFragmentCropImage extends DialogFragment
{
	public static interface OnImageCroppedListener
	{
		/**
		 * @param bitmap the cropped image, or null when there is none.
		 */
		void onImageCropped(Bitmap bitmap);
	}

	private static final String ARG_SOURCE = "source";
	private static final String ARG_SQUARE = "square";
	/** Larger images are decoded at a fraction of their size. */
	private static final int MAX_DECODED_SIDE = 1024;

	/**
	 * Set by NPCrop before show, and cleared by deliver after its single use.
	 */
	private OnImageCroppedListener listener;
	/**
	 * image and crop are both in decoded pixels. They are set in onCreateView and read by CropView
	 * and by the OK button.
	 */
	private Bitmap image;
	private Rect crop;

	static NPDialogFragmentCropImage newInstance(Uri source, boolean square)
	{
		final NPDialogFragmentCropImage dialog = new NPDialogFragmentCropImage();
		final Bundle args = new Bundle();
		args.putParcelable(ARG_SOURCE, source);
		args.putBoolean(ARG_SQUARE, square);
		dialog.setArguments(args);
		return dialog;
	}

	void setOnImageCroppedListener(OnImageCroppedListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.NP__Theme_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final Context context = getActivity();
		// Decoding runs on the main thread, during view creation.
		this.image = decode((Uri) getArguments().getParcelable(ARG_SOURCE));
		if (this.image == null)
		{
			// An unreadable image reports null and closes the dialog at once; returning null
			// leaves the dialog without content.
			deliver(null);
			dismissAllowingStateLoss();
			return null;
		}
		final int w = this.image.getWidth();
		final int h = this.image.getHeight();
		if (getArguments().getBoolean(ARG_SQUARE))
		{
			final int side = Math.min(w, h);
			// For a 1024×768 image, the side is 768 and the crop spans x 128–896 and y 0–768.
			this.crop = new Rect((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
		}
		else
		{
			this.crop = new Rect(0, 0, w, h);
		}

		final LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		// Height 0 with weight 1 gives the CropView all the height left over after the button row.
		root.addView(new CropView(context), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

		final LinearLayout buttons = new LinearLayout(context);
		buttons.addView(button(context, R.string.np__string_service_general_button_cancel_key, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				deliver(null);
				dismiss();
			}
		}), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		buttons.addView(button(context, R.string.np__string_service_general_button_ok_key, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The crop is copied at the decoded resolution, not at the size of the original
				// file.
				deliver(Bitmap.createBitmap(image, crop.left, crop.top, crop.width(), crop.height()));
				dismiss();
			}
		}), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		root.addView(buttons);
		return root;
	}

	private Button button(Context context, int textId, View.OnClickListener listener)
	{
		final Button button = new Button(context);
		// The resource string is a key that LocalizedStrings turns into the shown text.
		button.setText(LocalizedStrings.getInstance().localize(getResources().getString(textId)));
		button.setOnClickListener(listener);
		return button;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// The back button or a tap outside the dialog reports null. Because deliver clears the
		// listener, this never doubles a report already made.
		deliver(null);
	}

	private void deliver(Bitmap bitmap)
	{
		// The listener is taken and cleared before the call, so at most one report reaches it,
		// even if the listener itself triggers a cancel.
		final OnImageCroppedListener target = this.listener;
		this.listener = null;
		if (target != null)
		{
			target.onImageCropped(bitmap);
		}
	}

	/**
	 * Null when the image cannot be read.
	 */
	private Bitmap decode(Uri source)
	{
		try
		{
			final BitmapFactory.Options bounds = new BitmapFactory.Options();
			// The first pass reads only the image size and allocates no pixels.
			bounds.inJustDecodeBounds = true;
			InputStream in = getActivity().getContentResolver().openInputStream(source);
			BitmapFactory.decodeStream(in, null, bounds);
			in.close();

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// The sample size doubles until the longer side fits. For a 3000×2000 image, 3000 and
			// 1500 are too large, and 750 fits, so inSampleSize is 4 and the decode is about
			// 750×500.
			while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_DECODED_SIDE)
			{
				options.inSampleSize *= 2;
			}
			in = getActivity().getContentResolver().openInputStream(source);
			// A second stream is read because the size pass used up the first. decodeStream may
			// return null for data it cannot decode, which onCreateView treats as unreadable.
			final Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		}
		catch (IOException | RuntimeException e)
		{
			// Any IO or runtime failure is logged and becomes a null bitmap.
			NPLog.e("Failed to read the image to crop " + source + ": " + e);
			return null;
		}
	}

	/**
	 * Draws the image fitted to the view, dims what lies outside the crop and frames the crop.
	 */
	private final class CropView extends View
	{
		private final Paint shade = new Paint();
		private final Paint frame = new Paint();
		private final Matrix matrix = new Matrix();
		private final RectF shown = new RectF();

		CropView(Context context)
		{
			super(context);
			this.shade.setColor(0x99000000);
			this.frame.setColor(Color.WHITE);
			this.frame.setStyle(Paint.Style.STROKE);
			this.frame.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			// The whole image is fitted into the view and centred, with its aspect ratio kept.
			this.matrix.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
			canvas.drawBitmap(image, this.matrix, null);

			this.shown.set(crop);
			// The crop is mapped from bitmap pixels into view coordinates with the same matrix, so
			// the frame lines up with the drawn image.
			this.matrix.mapRect(this.shown);
			// Four rectangles shade the areas above, below, left and right of the crop without
			// overlapping, leaving the crop itself undimmed.
			canvas.drawRect(0, 0, getWidth(), this.shown.top, this.shade);
			canvas.drawRect(0, this.shown.bottom, getWidth(), getHeight(), this.shade);
			canvas.drawRect(0, this.shown.top, this.shown.left, this.shown.bottom, this.shade);
			canvas.drawRect(this.shown.right, this.shown.top, getWidth(), this.shown.bottom, this.shade);
			canvas.drawRect(this.shown, this.frame);
		}
	}
}
