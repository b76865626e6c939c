package com.pelverix.android.ui.elements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.pelverix.android.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Shows a progress spinner as its own floating window over the screen, not inside a layout.
 */
public final class LoadingIndicator {
    private View view;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private int gravity = Gravity.CENTER;
    private int xOffset = 0;
    private int yOffset = 0;
    // One thread for all indicators, so an indicator per screen or request starts none.
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> pendingHide = null;
    
    /**
	 * Constructor.
	 * 
	 * @param context     The context which the Loading Indicator should be attached to.
	 */
    @SuppressLint("InflateParams")
	public LoadingIndicator(Context context) {
    	if (context == null) {
    		throw new IllegalArgumentException("NPLoadingIndicator - You cannot use a null context.");
    	}
    	
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the window parameters set in show() control its size.
        this.view = inflater.inflate(R.layout.np__widget_circular_progress_bar, null);
        
        // Ensure it is attached to the application context.
        this.windowManager =  (WindowManager)view.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }
    
    /**
     * Show the loading indicator.
     */
    public void show() {
    	// A hide that has not run yet is called off: the spinner is still attached and stays.
    	if (this.pendingHide != null && this.pendingHide.cancel(false)) {
    		return;
    	}
    	if (this.windowManager != null) {
            this.layoutParams = new WindowManager.LayoutParams();
            this.layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            this.layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            // Not focusable or touchable, so input goes to the window beneath. The screen stays on
            // while the spinner is shown.
            this.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            this.layoutParams.format = PixelFormat.TRANSLUCENT;
            this.layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            this.layoutParams.gravity = this.gravity;
            this.layoutParams.x = this.xOffset;
            this.layoutParams.y = this.yOffset;
            this.layoutParams.windowAnimations = android.R.style.Animation_Toast;
            
            // Call show only once for each hide; adding a view that is already attached throws.
            this.windowManager.addView(this.view, this.layoutParams);
        }
    }
    
    /**
     * Hide the loading indicator.
     */
    public void hide() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
            	windowManager.removeView(view);
            }
        };
        
        // The view is removed 500 ms after this call, on the executor's own thread.
        this.pendingHide = executor.schedule(task, 500, TimeUnit.MILLISECONDS);
    }
    
}
