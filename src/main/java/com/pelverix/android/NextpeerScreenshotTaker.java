package com.pelverix.android;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Implement this interface if you want to provide screenshots to Nextpeer
 *
 */
public interface NextpeerScreenshotTaker 
{
    /**
     * Callback for returning a ScreenshotHandler instance
     */
    public interface ScreenshotCreateHandlerCallback
    {
        /**
         * Called once a ScreenshotHandler instance is ready
         * @param nextpeerScreenshotHandler the created handler
         */
    	public void completed(ScreenshotHandler nextpeerScreenshotHandler);
    }
    
    /**
     * The ScreenshotHandler object is a proxy between Nextpeer and the Activity you want
     * to take a screenshot from
     *
     */
    public interface ScreenshotHandler
    {
        /**
         * Passed to takeScreenshot. The handler uses it to hand back the image taken from its
         * associated Activity.
         */
        public interface ScreenshotCallback
        {
            /**
             * Receives the taken screenshot. While this call is still pending, isTakingScreenshot
             * is expected to report true.
             */
            public void done(Bitmap screenshot);
        }
        
        /**
         * Takes a Bitmap screenshot from the associated Activity
         * @param callback receives the taken screenshot
         */
        public void takeScreenshot(ScreenshotCallback callback);
        
        /**
         * Returns whether this handler object is currently in the process of taking a screenshot
         */
        public boolean isTakingScreenshot();
        
        /**
         * Called once this handler object is no longer needed
         */
        public void destroy();
    }

    /**
     * Called when a ScreenshotHandler object is desired
     * @param context a valid context that can be used to create a ScreenshotHandler object
     * @param shouldIncludeStatusBar whether the status bar should be included in the image or not
     * @param callback receives the created handler
     */
    public void createHandler(Context context, boolean shouldIncludeStatusBar, ScreenshotCreateHandlerCallback callback);
}
