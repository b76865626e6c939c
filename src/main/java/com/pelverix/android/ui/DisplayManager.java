package com.pelverix.android.ui;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.pelverix.android.common.ApiConstants;
import com.pelverix.android.events.CancelLoadingEvent;
import com.pelverix.android.events.ExitActions;
import com.pelverix.android.events.StartActions;
import com.pelverix.android.open.NPLog;

/**
 * Manages the application display activities.
 */
public final class DisplayManager {

    /**
     * Describes a class which is responsible to notify when the application is close.
     */
    public interface CloseListener {
        
        /**
         * Fired when the application allowed to close.
         */
        public void allowToCloseApplication();
    }
    
    /**
     * Notifies when the application allowed to start.
     */
    public interface StartListener {
        
        /**
         * Fired when the application allowed to start.
         */
        public void allowToStartApplication();
    }

    /** Static instance */
    private static DisplayManager instance = null;
    
    /**
     * Initialize the manager.
     * 
     * @param context The context.
     */
    public static void initialize(final Context context) {
      // Only the first call creates the instance. Later calls keep it, even with a different
      // context.
      if (instance != null) {
          return;
      }
      
      instance = new DisplayManager(context);
    }
    
    /**
     * @return The display manager instance. Null if it was not initialized yet.
     */
    public static DisplayManager getInstance() {
        // Before initialize this returns null. It only logs a warning and does not throw, so
        // callers must handle null.
        if (instance == null) {
            NPLog.warnToConsoleInAnyCase("Tried to access " + DisplayManager.class.getSimpleName() + " without initialize it first");
        }
        return instance;
    }
    
    /** The context */
    private final Context context;
    /** The display width */
    private int width;
    /** The display height */
    private int height;
    /** The current pending start actions count */
    private int pendingCount;
    /** The current pending close actions count */
    private int pendingCloseCount;

    /**
     * Constructor.
     * 
     * @param context
     *          The context.
     */
    private DisplayManager(final Context context) {
        // Save the context
        this.context = context;
        
        final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        // Display.getSize exists from API level 13. Older levels read the size through getWidth
        // and getHeight.
        if (ApiConstants.API_LEVEL >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            final Point size = new Point();
            display.getSize(size);
            this.width = size.x;
            this.height = size.y;
        } else {
            // Default to the depreciated version
            this.width = display.getWidth();
            this.height = display.getHeight();
        }
    }

    /**
     * Request start application.
     * 
     * @param startListener
     *          The listener to callback when done.
     */
    public final void requestStart(final StartListener startListener) {        
        // The count is overwritten on each start request. Close requests keep their own count, so
        // a close does not consume this start's completions.
        pendingCount = countSubscribers(StartActions.class);
        // With no subscriber nothing would complete, so the start is allowed at once.
        if (pendingCount == 0) {
            if (startListener != null) {
                startListener.allowToStartApplication();
            }
            return;
        }

        EventBus.getDefault().post(new StartActions(new StartActions.Listener() {

            @Override
            public final void onComplete() {
                // The guard keeps the count from going below zero. If it was already 0, every
                // completion calls the listener again.
                if (pendingCount > 0) {
                    pendingCount--;
                }
                
                // Example: with a count of 2, the first completion leaves 1, and the second
                // reaches 0 and allows the start.
                if (pendingCount == 0 && startListener != null) {
                    startListener.allowToStartApplication();
                }
            }
        }));
    }
    
    /**
     * Request close application.
     * 
     * @param exitReason
     *          The reason we exit the application.
     * @param closeListener
     *          The listener to callback when done.
     */
    public final void requestClose(final ExitActions.ExitReason exitReason, final CloseListener closeListener) {
        // Counted apart from requestStart, so a start still completing neither resets nor
        // consumes this count.
        pendingCloseCount = countSubscribers(ExitActions.class);
        // With no subscriber nothing would complete, so the close is allowed at once.
        if (pendingCloseCount == 0) {
            if (closeListener != null) {
                closeListener.allowToCloseApplication();
            }
            return;
        }
        
        EventBus.getDefault().post(new ExitActions(exitReason, new ExitActions.ExitListener() {
            
            @Override
            public void onComplete() {
                if (pendingCloseCount > 0) {
                    pendingCloseCount--;
                }
                
                if (pendingCloseCount == 0 && closeListener != null) {
                    closeListener.allowToCloseApplication();
                }
            }
        }));
    }
    
    /**
     * Posts a cancel loading event.
     */
    public static void resetState() {
        // This is static and does not use the instance, so it works before initialize.
        EventBus.getDefault().post(new CancelLoadingEvent());
    }

    /**
     * EventBus 2.4.0 has no public subscriber count, so this reads its private
     * subscriptionsByEventType map. Returns 0 when the type has no subscribers or on failure.
     */
    private static int countSubscribers(final Class<?> eventType) {
        final EventBus bus = EventBus.getDefault();
        try {
            final java.lang.reflect.Field field = EventBus.class.getDeclaredField("subscriptionsByEventType");
            field.setAccessible(true);
            synchronized (bus) {
                final java.util.List<?> subscriptions = (java.util.List<?>) ((java.util.Map<?, ?>) field.get(bus)).get(eventType);
                return subscriptions == null ? 0 : subscriptions.size();
            }
        } catch (final Exception e) {
            return 0;
        }
    }
}
