/*
 * Captures screenshots of a GLSurfaceView by using reflection to replace the view's renderer with
 * a wrapper that draws the real frame and then reads its pixels. takeScreenshot runs on the
 * caller's thread and only posts a request into the wrapper. The next onDrawFrame on the GL thread
 * carries it out, either with the native KHR image calls (the pixel copy then runs in a background
 * task) or with glReadPixels. Both threads share captureMode, which the constructor sets and
 * failures lower from KHR_IMAGE to READ_PIXELS or BROKEN. Every result reaches the callback, with
 * null meaning failure.
 */
package com.pelverix.android.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.Renderer;
import android.os.Build;

import bolts.Task;
import com.pelverix.android.NextpeerScreenshotTaker.ScreenshotHandler;
import com.pelverix.android.NextpeerScreenshotTaker.ScreenshotHandler.ScreenshotCallback;
import com.pelverix.android.session.SessionManager;
import com.pelverix.android.common.ClientConfig;
import com.pelverix.android.common.util.ReflectionUtils;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.profile.ProfileManager;
import com.pelverix.android.screenshot.ScreenshotTakerImpl.ScreenshotMode;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 
 * This handler uses the known GL rendering context to try and capture a screen.
 * 
 */
final class NPGLScreenshotHandler implements ScreenshotHandler {

	/**
	 * A renderer wrapper that injects the requested screenshot post-rendering.
	 */
	private final class RendererWrapper implements Renderer {

		private final Renderer wrappedRenderer;
		/**
		 * Request lifecycle: 0 means idle, 1 means a capture is wanted on the next frame, and 2
		 * means a KHR frame was drawn and its copy is running in the background. The field is
		 * volatile because the caller thread, the GL thread and the background task all write it.
		 */
		private volatile int requestState = 0;
		private ScreenshotCallback pendingCallback = null;
		private String glVersion;
		private String glVendor;
		private String glRenderer;
		private String glExtensions;

        public RendererWrapper(final Renderer wrappedRenderer) {

            this.wrappedRenderer = wrappedRenderer;
        }

		/**
		 * Refuses a new request unless the state is idle, so only one callback is held at a time
		 * and a caller cannot overwrite another caller's callback.
		 */
		public final boolean requestCapture(final ScreenshotCallback callback) {

			if (requestState != 0) {

				return false;
			}

			pendingCallback = callback;
			requestState = 1;
			return true;
		}

        @Override
        public final void onDrawFrame(final GL10 gl) {

			// vendorLogged belongs to the outer handler, so this block runs once per handler, on
			// the first frame drawn after wrapping.
			if (!vendorLogged) {

				glVersion = gl.glGetString(GL10.GL_VERSION);
				glVendor = gl.glGetString(GL10.GL_VENDOR);
				glRenderer = gl.glGetString(GL10.GL_RENDERER);
				glExtensions = gl.glGetString(GL10.GL_EXTENSIONS);
				
				NPLog.i("[info] GL_VENDOR = " + glVendor);
				NPLog.i("[info] GL_RENDERER = " + glRenderer);
				NPLog.i("[info] GL_VERSION = " + glVersion);
				NPLog.i("[info] GL_EXTENSIONS = " + glExtensions);

				vendorLogged = true;
				
				final SessionManager sm = SessionManager.getInstance();
				
				String glRendererBlacklist = null;
				
				if (sm != null) {
					
					glRendererBlacklist = sm.getGlRendererBlacklist();
				}
				
				// This default is used when there is no session manager or it supplies no pattern.
				// Because String.matches must match the whole string, the .* on each side makes it
				// hit any renderer name that contains one of the alternatives.
				if (glRendererBlacklist == null) {
					
					glRendererBlacklist = ".*(VideoCore IV HW|NVIDIA Tegra|GC1000|GC860|Emulator).*";
				}

				if (glRenderer.matches(glRendererBlacklist)) {

					NPLog.w("Blacklisted GL renderer - falling back to glReadPixels");
					// This permanently downgrades a KHR_IMAGE setup before any capture is tried,
					// but only if a blacklist pattern matches.
					captureMode = ScreenshotMode.READ_PIXELS;
				}
			}

			// Ordinary frames go straight to the real renderer. Only a pending request (state 1)
			// diverts the frame, and state 2 also passes through while a copy runs.
			if (requestState != 1) {

				wrappedRenderer.onDrawFrame(gl);
			}
			else {

				switch (captureMode) {

				case BROKEN:
				case NOT_INITIALIZED:
					NPLog.e("Screenshot service is broken or not yet initializd");
					wrappedRenderer.onDrawFrame(gl);
					deliverBitmap(null);
					requestState = 0;
					setTakingScreenshot(false);
					break;

				case READ_PIXELS:
					// This repeats the in-game check from takeScreenshot because the mode may have
					// dropped to READ_PIXELS after that request was accepted.
					if (inGame) {
						NPLog.w("Cannot take in game screenshot using glReadPixels");
						wrappedRenderer.onDrawFrame(gl);
						deliverBitmap(null);
						requestState = 0;
						setTakingScreenshot(false);
						break;
					}
					captureWithReadPixels(gl);
					break;

				case KHR_IMAGE:

					final int viewWidth = glView.getWidth();
					final int viewHeight = glView.getHeight();
					// Four bytes per RGBA pixel, so a 1080 x 1920 view needs 8,294,400 bytes.
					final int frameSize = viewWidth * viewHeight * 4;
					final RendererWrapper wrapper = this;

					NPLog.d("Capturing frame using KHRImage (frame size: " + viewWidth + " x " + viewHeight + ")");

					final long startTime = System.currentTimeMillis();
					// The native start call must come before the real renderer draws and the end
					// call after it. If the start call fails, KHR is dropped for good and this
					// same frame is captured with glReadPixels instead.
					final boolean preFrame = nativeKHRImageStartFrame(viewWidth, viewHeight);
					final long preFrameTime = System.currentTimeMillis();

					NPLog.d("KHR image pre-frame overhead: " + (preFrameTime - startTime) + " ms, result = " + preFrame);

					if (!preFrame) {

						NPLog.e("Failed to start frame using KHR image - falling back to glReadPixels");
						FailedScreenshotReporter.reportFailedScreenshot(wrapper.glVersion, wrapper.glVendor, wrapper.glRenderer, wrapper.glExtensions);
						captureMode = ScreenshotMode.READ_PIXELS;
						nativeKHRImageReset();
						captureWithReadPixels(gl);
						break;
					}

					wrappedRenderer.onDrawFrame(gl);

					final long preEndFrameTime = System.currentTimeMillis();
					final boolean postFrame = nativeKHRImageEndFrame(viewWidth, viewHeight);
					final long postFrameTime = System.currentTimeMillis();

					NPLog.d("KHR image post-frame overhead: " + (postFrameTime - preEndFrameTime) + " ms, result = " + postFrame);

					// State 2 makes requestCapture keep refusing new requests while the copy runs
					// off the GL thread. The finally block in the task sets it back to 0.
					requestState = 2;
					Task.callInBackground(new Callable<Void>() {

						@Override
						public Void call() {

							try {
								
								// pixelBuffer belongs to the handler and only grows, so it is
								// reused across captures and may be longer than the current frame.
								if (pixelBuffer == null || pixelBuffer.length < frameSize) {
	
									pixelBuffer = null;
									pixelBuffer = new byte[frameSize];
								}
	
								final long preCopy = System.currentTimeMillis();
								final boolean grabSuccess = nativeKHRImageCopyData(viewWidth, viewHeight, pixelBuffer);
								final long postCopy = System.currentTimeMillis();
	
								NPLog.d("KHR image data copied in " + (postCopy - preCopy) + " ms, result = " + grabSuccess);
	
								// On a copy failure, later captures use READ_PIXELS. The finally
								// block still runs after this return and sets requestState back to
								// 0, so this request ends with a null result.
								if (!grabSuccess) {
	
									NPLog.e("Failed to fetch captured screenshot data - will revert to glReadPixels and retry");
									nativeKHRImageReset();
									requestState = 1;
									captureMode = ScreenshotMode.READ_PIXELS;
									FailedScreenshotReporter.reportFailedScreenshot(wrapper.glVersion, wrapper.glVendor, wrapper.glRenderer, wrapper.glExtensions);
									deliverBitmap(null);
									return null;
								}
	
								final ByteBuffer pixelByteBuffer = ByteBuffer.wrap(pixelBuffer);
								pixelByteBuffer.order(ByteOrder.nativeOrder());
								
								final int numberOfPixels = viewWidth * viewHeight;
								// getInt() reads the first pixel at position 0. The loop then
								// checks every 32nd byte, which is every 8th pixel. For 100 x 100
								// pixels (40,000 bytes) it checks offsets 0, 32, …, 39,968, which
								// is 1,250 samples.
								final int startPixel = pixelByteBuffer.getInt();
								boolean imageIsSingleColor = true;
								
								// Compare sampled values against the first pixel
								for (int byteOffset = 0; byteOffset < numberOfPixels * 4; byteOffset += 32) {
									
									if (startPixel != pixelByteBuffer.getInt(byteOffset)) {
										
										imageIsSingleColor = false;
										break;
									}
								}
								
								// A frame of one colour is treated as a failed grab, and KHR
								// capture is marked BROKEN for the rest of this handler's life.
								if (imageIsSingleColor) {
									
									NPLog.e("Captured image is all single color, aborting");
									nativeKHRImageReset();
									captureMode = ScreenshotMode.BROKEN;
									FailedScreenshotReporter.reportFailedScreenshot(wrapper.glVersion, wrapper.glVendor, wrapper.glRenderer, wrapper.glExtensions);
									deliverBitmap(null);
									return null;
								}
								
								deliverBitmap(createBitmapFromPixels(viewWidth, viewHeight, pixelBuffer));
								return null;
							}
							catch (final OutOfMemoryError e) {

								NPLog.e("Failed to take screenshot due to out of memory exception");
								FailedScreenshotReporter.reportFailedScreenshot(wrapper.glVersion, wrapper.glVendor, wrapper.glRenderer, wrapper.glExtensions);
								deliverBitmap(null);
							}
							finally {
								
								// This runs on every path out of the task, including the early
								// returns, so the wrapper is always free for the next request
								// afterwards.
								wrapper.requestState = 0;
								setTakingScreenshot(false);
							}
							
							return null;
						}
					});

					break;
				// The constructor never selects this mode, so reaching here only draws the frame
				// and fails the request.
				case ANDROID_NATIVE:
					
					NPLog.e("Reached NPGLScreenshotHandler class with "+ScreenshotMode.ANDROID_NATIVE+", this should not happen");
					wrappedRenderer.onDrawFrame(gl);
					deliverBitmap(null);
					requestState = 0;
					setTakingScreenshot(false);
					break;
				}
			}
		}

		/**
		 * Clears the callback after the first delivery, so a later deliverBitmap call in the same
		 * request, such as the one at the end of captureWithReadPixels after an error, reaches
		 * nobody.
		 */
		private void deliverBitmap(final Bitmap bitmap) {

			if (pendingCallback != null) {

				pendingCallback.done(bitmap);
			}

			pendingCallback = null;
		}

        @Override
        public final void onSurfaceCreated(final GL10 gl, final EGLConfig config) {

			NPLog.d("onSurfaceCreated");
			wrappedRenderer.onSurfaceCreated(gl, config);

			// The native methods can only be called after System.load has succeeded. Otherwise
			// they throw UnsatisfiedLinkError, hence the guard.
			if (nativeLoaded) {

				nativeKHRImageReset();
			}
		}

        @Override
        public final void onSurfaceChanged(final GL10 gl, final int width, final int height) {

			NPLog.d("onSurfaceChanged");
			wrappedRenderer.onSurfaceChanged(gl, width, height);
		}

		/**
		 * The handler holds the wrapper only weakly, so it can be collected. If that happens with
		 * a request still pending, the caller still gets a null result and the busy flag is
		 * cleared.
		 */
		@Override
		protected final void finalize() {

			if (pendingCallback != null) {

				NPLog.e("RendererWrapper has been finalized while still waiting for a screenshot");
				deliverBitmap(null);
			}

			setTakingScreenshot(false);
		}

		/**
		 * Draws the frame and then reads the current framebuffer, whose rows start at the
		 * bottom-left. createBitmapFromPixels flips them back upright.
		 */
		private void captureWithReadPixels(final GL10 gl) {

			wrappedRenderer.onDrawFrame(gl);

			final int glSurfaceViewWidth = glView.getWidth();
			final int glSurfaceViewHeight = glView.getHeight();
			final int bufferSize = glSurfaceViewWidth * glSurfaceViewHeight * 4;

			NPLog.d("Capturing frame using glReadPixels (frame size: " + glSurfaceViewWidth + " x " + glSurfaceViewHeight + ")");

			final long preCallTime = System.currentTimeMillis();

			if (pixelBuffer == null || pixelBuffer.length < bufferSize) {

				pixelBuffer = new byte[bufferSize];
			}

			final ByteBuffer byteBuffer = ByteBuffer.wrap(pixelBuffer);

			gl.glReadPixels(0, 0, glSurfaceViewWidth, glSurfaceViewHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, byteBuffer);

			final int readPixelError = gl.glGetError();

			if (readPixelError != GL10.GL_NO_ERROR) {

				// After a GL error the callback has already received null. The bitmap built below
				// is therefore dropped because pendingCallback is cleared.
				NPLog.e("Failed to capture frame using glReadPixels, error " + readPixelError + " - disabling screenshot service");
				deliverBitmap(null);
				requestState = 0;
				captureMode = ScreenshotMode.BROKEN;
			}

			final long postCallTime = System.currentTimeMillis();

			NPLog.d("Captured screenshot using glReadPixels in " + (postCallTime - preCallTime) + " ms");
			deliverBitmap(createBitmapFromPixels(glSurfaceViewWidth, glSurfaceViewHeight, pixelBuffer));

			requestState = 0;
			setTakingScreenshot(false);
		}
	}

	private final GLSurfaceView glView;
	private final Context context;
	private final boolean inGame;
	/**
	 * Weak so that the handler does not keep the wrapper alive. If the wrapper is gone,
	 * takeScreenshot marks the mode BROKEN.
	 */
	private WeakReference<RendererWrapper> rendererWrapperRef;
	/**
	 * Written by the constructor, the GL thread and the background copy task, and read by
	 * takeScreenshot on the caller's thread.
	 */
	private volatile ScreenshotMode captureMode = ScreenshotMode.NOT_INITIALIZED;
	private boolean vendorLogged = false;
	private volatile boolean takingScreenshot = false;
	private byte[] pixelBuffer = null;
	/**
	 * Static, so the library is loaded at most once per process and every handler shares the
	 * result.
	 */
	private static boolean nativeLoaded = false;

	@Override
	public final void destroy() {

		NPLog.d("Shutting down screenshot library");

		if (nativeLoaded) {

			nativeKHRImageReset();
		}

		// The wrapper stays installed in the view. Frames keep passing through it after destroy,
		// and only the buffer and the native KHR state are released.
		pixelBuffer = null;
	}

	/**
	 * Whether the current screenshot handler is taking a screenshot currently.
	 */
	@Override
	public final boolean isTakingScreenshot() {

		return takingScreenshot;
	}

	private synchronized void setTakingScreenshot(final boolean takingScreenshot) {

		this.takingScreenshot = takingScreenshot;
	}

	/**
	 * A null callback is ignored without setting the flag. Every refusal calls done(null) at once
	 * on the calling thread. An accepted request leaves takingScreenshot true until the GL thread
	 * or the background task clears it.
	 */
	@Override
	public final void takeScreenshot(final ScreenshotCallback callback) {

		if (callback == null) {

			return;
		}

		if (captureMode == ScreenshotMode.BROKEN || captureMode == ScreenshotMode.NOT_INITIALIZED) {

			NPLog.e("Can't take screenshot - screenshot service is broken or not yet initialized");
			callback.done(null);
			setTakingScreenshot(false);
			return;
		}

		if (captureMode == ScreenshotMode.READ_PIXELS && inGame) {

			NPLog.w("Can't take screenshot - cannot use glReadPixels in game");
			callback.done(null);
			setTakingScreenshot(false);
			return;
		}

		setTakingScreenshot(true);
		final RendererWrapper wrapper = rendererWrapperRef.get();

		if (wrapper == null) {

			captureMode = ScreenshotMode.BROKEN;
			NPLog.e("Can't take screenshot - rendererWrapper is null");
			callback.done(null);
			setTakingScreenshot(false);
			return;
		}

		if (!wrapper.requestCapture(callback)) {

			NPLog.e("Can't take screenshot - rendererWrapper is still busy with previous request");
			callback.done(null);
			setTakingScreenshot(false);
		}
	}

	/**
	 * Copies the raw bytes into an ARGB_8888 bitmap, which takes only width * height * 4 bytes
	 * even if the buffer is longer. It then mirrors the rows vertically, because GL returns them
	 * bottom row first. It returns null if any Exception is thrown.
	 */
	private static Bitmap createBitmapFromPixels(final int width, final int height, final byte[] pixels) {

		final long startOfCopy = System.currentTimeMillis();

		try {

			final ByteBuffer pixelByteBuffer = ByteBuffer.wrap(pixels);
			pixelByteBuffer.order(ByteOrder.nativeOrder());
			final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.copyPixelsFromBuffer(pixelByteBuffer);
			final Matrix flip = new Matrix();
			flip.preScale(1, -1);
			final Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flip, false);
			final long endOfCopy = System.currentTimeMillis();

			NPLog.d("Created image in " + (endOfCopy - startOfCopy) + " ms");

			return flippedBitmap;
		}
		catch (final Exception e) {

			NPLog.e("Failed to create bitmap: " + e);
			return null;
		}
	}

	/**
	 * Finds GLSurfaceView's private GL thread and renderer fields by reflection, and puts one
	 * wrapper into every field that held a renderer. The capture mode is then chosen in order:
	 * BROKEN if wrapping failed, READ_PIXELS for SDK below 9, for a failed native load or when KHR
	 * is switched off, and KHR_IMAGE otherwise.
	 */
	public NPGLScreenshotHandler(final Context context, final GLSurfaceView glView, final boolean inGame) {

		this.glView = glView;
		this.context = context;
		this.inGame = inGame;

		rendererWrapperRef = new WeakReference<RendererWrapper>(null);
		boolean wrapped = false;

		/**
		 * The glView is renderer-wrapped in order to get clean big glReadPixels after the frame has rendered.
		 */
		NPLog.d("Trying to wrap the renderer");
		final Thread glThread = (Thread) ReflectionUtils.getField(glView, "mGLThread", GLSurfaceView.class);

		if (glThread == null) {

			NPLog.e("Failed to obtain GL thread from GL view, aborting");
		}
		else {

			final Renderer threadRenderer = (Renderer) ReflectionUtils.getField(glThread, "mRenderer", glThread.getClass());

			if (threadRenderer == null) {

				NPLog.d("No renderer on GL Thread.");
			}

			final Renderer viewRenderer = (Renderer) ReflectionUtils.getField(glView, "mRenderer", GLSurfaceView.class);

			if (viewRenderer == null) {

				NPLog.d("No renderer on GL View.");
			}

			if (threadRenderer == null && viewRenderer == null) {

				NPLog.e("No renderer to wrap, aborting");
			}
			else if (threadRenderer != null && viewRenderer != null && threadRenderer != viewRenderer) {

				NPLog.e("Two different renderers present, don't know which to wrap, aborting");
			}
			else {

				final Renderer renderer = threadRenderer != null ? threadRenderer : viewRenderer;
				final RendererWrapper wrapper = new RendererWrapper(renderer);

				if (threadRenderer != null) {

					NPLog.d("Wrapping renderer on GLThread");
					ReflectionUtils.setField(glThread, "mRenderer", wrapper, glThread.getClass());
				}

				if (viewRenderer != null) {

					NPLog.d("Wrapping renderer on GLView");
					ReflectionUtils.setField(glView, "mRenderer", wrapper, GLSurfaceView.class);
				}

				rendererWrapperRef = new WeakReference<RendererWrapper>(wrapper);
				NPLog.d("Renderer wrapped successfully");
				wrapped = true;
			}
		}

		if (!wrapped) {

			NPLog.e("Failed to wrap renderer - no screenshot support");
			captureMode = ScreenshotMode.BROKEN;
			return;
		}

		// GINGERBREAD is API level 9.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {

			NPLog.w("SDK version < 9 - falling back to glReadPixels");
			captureMode = ScreenshotMode.READ_PIXELS;
			return;
		}

		if (!loadNativeLibrary(context)) {

			NPLog.e("Failed to initialize native library - falling back to glReadPixels");
			captureMode = ScreenshotMode.READ_PIXELS;
			return;
		}

		boolean useKHR = ClientConfig.getInstance().isKhrImageEnabled();

		final boolean userEnabledKHR = ProfileManager.getInstance().getSettings().screenshot.khrImageFlag != 0;
		// KHR is used if either the client configuration or the user's profile setting turns it
		// on.
		useKHR = useKHR || userEnabledKHR;

		if (!useKHR) {

			NPLog.i("KHR usage disabled due to configuration flag");
			captureMode = ScreenshotMode.READ_PIXELS;
			return;
		}

		captureMode = ScreenshotMode.KHR_IMAGE;

		NPLog.d("Screenshot library initialized");
	}

	private native static boolean nativeKHRImageStartFrame(int width, int height);
	private native static boolean nativeKHRImageEndFrame(int width, int height);
	private native static boolean nativeKHRImageCopyData(int width, int height, byte[] pixels);
	private native static void nativeKHRImageReset();

	/**
	 * Returns the cached success at once. A null library path gives false. Exceptions and
	 * UnsatisfiedLinkError from loading are logged and also give false.
	 */
	private static boolean loadNativeLibrary(final Context context) {

		if (nativeLoaded) {

			return true;
		}

		try {

			final String libPath = NativeLibLoader.getNativeLibPath(context);

			if (libPath != null) {

				System.load(libPath);
				nativeLoaded = true;
			}
			else {

				nativeLoaded = false;
			}

			return nativeLoaded;
		}
		catch (final Exception | UnsatisfiedLinkError e) {

			NPLog.e("Failed to load native library with error: " + e);
			return false;
		}
	}
}
