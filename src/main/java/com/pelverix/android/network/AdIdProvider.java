/*
 * Fetches the advertising id on a Bolts background task and passes it to the listener. The lookup
 * goes through reflection, so the class is not needed at compile time. Any failure, including a
 * missing class, becomes a null id.
 */
package com.pelverix.android.network;

import android.content.Context;

import bolts.Task;
import com.pelverix.android.open.NPLog;

import java.util.concurrent.Callable;

/**
 * Looks up the Google advertising id off the main thread. The id comes from Play Services'
 * AdvertisingIdClient when the game ships it; the SDK does not depend on it, so it is reached by
 * name. The listener is always called, with null when there is no id.
 */
public final class AdIdProvider {
   /**
    * This class is loaded by name in readAdId, so its absence shows up as a caught exception
    * rather than a link error.
    */
   private static final String CLIENT_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
   
   public interface AdIdListener {
      void onAdIdReceived(String googleAdId);
   }
   
   private AdIdProvider() {
   }
   
   public static void fetch(final Context context, final AdIdListener listener) {
      Task.callInBackground(new Callable<Void>() {
         @Override
         public Void call() {
            // The listener runs on the background thread, not on the caller's thread.
            listener.onAdIdReceived(readAdId(context));
            return null;
         }
      });
   }
   
   private static String readAdId(Context context) {
      try {
         final Object info = Class.forName(CLIENT_CLASS).getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
         return (info == null) ? null : (String) info.getClass().getMethod("getId").invoke(info);
      } catch (Throwable e) {
         NPLog.d("No advertising id: " + e);
         return null;
      }
   }
}
