/*
 * A layout that stacks a hidden ImageView under a horizontal ProgressBar and fills the image from
 * a URL through the inner ImageLoadTask. The task runs decodeFile off the main thread and wraps
 * the connection's stream in ProgressInputStream, so each chunk read publishes a percent that
 * onProgressUpdate writes to the bar. onPostExecute then hides the bar and shows the image.
 * Because the task is an inner class, it reaches this view's imageView and progressBar directly.
 */
package com.braronor.TouchView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.net.URL;
import java.net.URLConnection;

/**
 * An image with a progress bar while it loads; ImageLoadTask decodes the image in the background
 * and shows it when done.
 */
public class UrlTouchImageView extends RelativeLayout
{
	protected final ImageView imageView;
	protected final ProgressBar progressBar;

	public UrlTouchImageView(final Context context)
	{
		super(context);
		imageView = new ImageView(context);
		// Stays hidden until onPostExecute, so only the bar shows while the image loads.
		imageView.setVisibility(View.GONE);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// A maximum of 100 matches the whole percents the task publishes.
		progressBar.setMax(100);
		final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(progressBar, params);
	}

	/**
	 * Decodes the first uri; progress is published in percent.
	 */
	public class ImageLoadTask extends AsyncTask<String, Integer, Bitmap>
	{
		@Override
		protected Bitmap doInBackground(final String... uris)
		{
			return decodeFile(uris);
		}

		/**
		 * Downloads the first uri and decodes it; null when that fails.
		 */
		protected Bitmap decodeFile(final String... uris)
		{
			Bitmap bmp = null;
			try
			{
				final URLConnection connection = new URL(uris[0]).openConnection();
				// getContentLength returns -1 when the length is unknown, and ProgressInputStream
				// then reports no progress, so the bar stays at 0 until the image appears.
				final ProgressInputStream stream = new ProgressInputStream(connection.getInputStream(), connection.getContentLength());
				stream.setProgressListener(new ProgressInputStream.ProgressListener()
				{
					@Override
					public void onProgress(float progress)
					{
						// The cast truncates: 0.456 becomes 45. publishProgress queues the value
						// for onProgressUpdate on the main thread.
						publishProgress((int) (progress * 100));
					}
				});
				bmp = BitmapFactory.decodeStream(stream);
				stream.close();
			}
			catch (final Exception exception)
			{
				// Any failure, such as a malformed URL or no uri at all, is printed and leaves bmp
				// null.
				exception.printStackTrace();
			}
			return bmp;
		}

		@Override
		protected void onProgressUpdate(final Integer... values)
		{
			progressBar.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap)
		{
			progressBar.setVisibility(View.GONE);
			// A null bitmap from a failed load clears the image, and the view is still made
			// visible.
			imageView.setImageBitmap(bitmap);
			imageView.setVisibility(View.VISIBLE);
		}
	}
}
