/*
 * Chooses the screenshot handler for the current screen: any previous handler is destroyed, then a
 * background task looks for a GLSurfaceView. It builds an NPGLScreenshotHandler if a view is found
 * and a ViewScreenshotHandler if not. The new handler is passed to the callback on that background
 * thread.
 */
package com.pelverix.android.screenshot;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import bolts.Task;
import com.pelverix.android.NextpeerScreenshotTaker;
import com.pelverix.android.open.NPLog;

import java.util.concurrent.Callable;

/**
 * 
 * Nextpeer screenshot taker implementation.
 * 
 */
public final class ScreenshotTakerImpl implements NextpeerScreenshotTaker {

	/**
	 * Capture strategies used by NPGLScreenshotHandler.
	 */
	protected static enum ScreenshotMode {
        BROKEN, NOT_INITIALIZED, KHR_IMAGE, READ_PIXELS, ANDROID_NATIVE
    }

	/**
	 * The active screenshot handler, created asynchronously by createHandler.
	 */
	NextpeerScreenshotTaker.ScreenshotHandler handler = null;

	public ScreenshotTakerImpl(final Context context) {

		NativeLibLoader.getNativeLibPath(context);
	}

	@Override
	public final void createHandler(final Context context, final boolean inGame, final ScreenshotCreateHandlerCallback callback) {

		// The old handler is destroyed right away, so handler stays null until the background
		// search finishes.
		if(handler != null){
			handler.destroy();
			handler = null;
		}
		
		Task.callInBackground(new Callable<Void>() {
			@Override
			public Void call() {

				// In game the search makes 5 attempts with up to 4 pauses, which is at most 800 ms
				// of sleeping. Otherwise it makes a single attempt with no wait.
				final GLSurfaceView glSurfaceView = findGlSurface(context, inGame ? 5 : 1);
				if(glSurfaceView == null){
					NPLog.i("Could not find GLSurfaceView, will fallback to native screenshot");
					handler = new ViewScreenshotHandler(context);
				} else {
					NPLog.i("Found GLSurfaceView, will use GL screenshot");
					handler = new NPGLScreenshotHandler(context, glSurfaceView, inGame);
				}

				if(callback != null) callback.completed(handler);

				return null;
			}
		});

	}

	/**
	 * Looks for a GLSurfaceView up to the given number of attempts, waiting 200 ms between attempts.
	 */
	static GLSurfaceView findGlSurface(final Context context, int tries) {
		GLSurfaceView glSurfaceView = null;
		for (int i = 1; i <= tries; i++) {
			View rootView =  ViewFinder.findRootView(context.getApplicationContext());

			if(rootView != null && (glSurfaceView = ViewFinder.findGlSurfaceView(rootView)) != null){
				NPLog.d("found GL surface on attempt "+i);
				break;
			} else if (i < tries){
				try {
					Thread.sleep(200);
				} catch (final InterruptedException e) {
					NPLog.e("interrupted while waiting for GL surface");
					break;
				}
			}
		}
		return glSurfaceView;
	}
}
