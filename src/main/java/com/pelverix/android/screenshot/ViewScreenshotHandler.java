/*
 * Captures the first shown root view's drawing cache as a bitmap on the UI thread and passes it to
 * the caller's callback. A volatile flag reports whether a capture is in progress.
 */
package com.pelverix.android.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import bolts.Task;
import com.pelverix.android.NextpeerScreenshotTaker;
import com.pelverix.android.open.NPLog;

import java.util.concurrent.Callable;

final class ViewScreenshotHandler implements NextpeerScreenshotTaker.ScreenshotHandler {

	final Context context;
	
	private volatile boolean takingScreenshot = false;

	public ViewScreenshotHandler(Context context) {
		this.context = context;
	}

	@Override
	public boolean isTakingScreenshot() {
		return takingScreenshot;
	}
	
	synchronized void setTakingScreenshot(boolean takingScreenshot) {
		this.takingScreenshot = takingScreenshot;
	}

	@Override
	public void takeScreenshot(final NextpeerScreenshotTaker.ScreenshotHandler.ScreenshotCallback callback) {
		if (callback == null) {
			// A null callback returns at once, and the flag stays unset.
			return;
		}

		// The flag is set before the work is queued, so isTakingScreenshot reports true from this
		// call until the callback has returned.
		setTakingScreenshot(true);
		Task.call(new Callable<Object>() {

			@Override
			public Object call() {
				Bitmap screenshot = null;
				View rootView = ViewFinder.findRootView(context.getApplicationContext());
				if (rootView != null) {
					rootView.setDrawingCacheEnabled(true);
					rootView.buildDrawingCache();

					screenshot = rootView.getDrawingCache();
				}

				if (screenshot == null) {
					NPLog.e("Can't take screenshot - view has failed");
				}
				
				// The callback gets null when no root view is shown or the drawing cache could not
				// be built.
				callback.done(screenshot);

				setTakingScreenshot(false);
				
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	@Override
	public void destroy() {
	}

}
