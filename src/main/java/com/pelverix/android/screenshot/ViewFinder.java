/*
 * Locates views in the current window hierarchy. findRootView uses reflection on the window
 * manager's private fields to list the root views and returns the first one that is shown.
 * findGlSurfaceView searches a view tree for a GLSurfaceView. Any step that finds nothing returns
 * null.
 */
package com.pelverix.android.screenshot;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.common.util.ReflectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

final class ViewFinder {

	public static View findRootView(Context activityContext) {

		Object wmgr = activityContext.getSystemService(Context.WINDOW_SERVICE);
		if (wmgr == null) {
			return null;
		}

		// Unwrap the window manager until the internal implementation holding the root views is reached
		Object mgr = null;
		// Example: a CompatModeWrapper is swapped for its mWindowManager field and checked again.
		// A WindowManagerImpl ends the loop, and any other class or a null field leaves mgr null.
		while(wmgr != null && mgr == null) {
			if (wmgr.getClass().getName().equals("android.view.WindowManagerImpl")) {
				mgr = wmgr;
				break;
			} else if (wmgr.getClass().getName().equals("android.view.WindowManagerImpl$CompatModeWrapper")) {
				wmgr = ReflectionUtils.getField(wmgr, "mWindowManager", wmgr.getClass());
			} else {
				wmgr = null;
			}
		}

		// From API 17 on, mViews is read from the object in the mGlobal field instead of from the
		// manager itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mgr != null) {
			mgr = ReflectionUtils.getField(mgr, "mGlobal", mgr.getClass());
		}

		if (mgr == null) {
			return null;
		}

		Object mViews = ReflectionUtils.getField(mgr, "mViews", mgr.getClass());
		if (mViews == null) {
			return null;
		}

		Iterable<View> rootViews = null;
		// mViews may be a Collection or an array of views, and both are walked the same way; any
		// other type gives null.
		if (mViews instanceof Collection) {
			@SuppressWarnings("unchecked")
			Collection<View> viewCollection = (Collection<View>)mViews;
			rootViews = viewCollection;
		} else if (mViews instanceof View[]) {
			rootViews = Arrays.asList((View[])mViews);
		} else {
			return null;
		}

		for (View rootView : rootViews) {
			if (rootView.isShown()) {
				return rootView;
			}
		}

		return null;
	}

	/**
	 * Depth-first in child order, returning the first match; a root that is itself a GLSurfaceView
	 * is returned directly.
	 */
	public static GLSurfaceView findGlSurfaceView(View rootView) {
		if (rootView instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) rootView;
			for (int i=0; i<vg.getChildCount(); ++i) {
				View child = vg.getChildAt(i);
				if (child instanceof GLSurfaceView) {
					return (GLSurfaceView) child;
				}

				if (child instanceof ViewGroup) {
					GLSurfaceView out = findGlSurfaceView(child);
					if (out != null) {
						return out;
					}
				}
			}
		} else if (rootView instanceof GLSurfaceView) {
			return (GLSurfaceView) rootView;
		}

		return null;
	}

}
