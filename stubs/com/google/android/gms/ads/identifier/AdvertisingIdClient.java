/*
 * Stand-in for Play Services' ads-identifier library, which is not served here. It has the one
 * call the SDK's AdIdProvider makes, and answers as a device without an advertising id does.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

public final class AdvertisingIdClient {

   /** What the real library returns; here the id is always absent. */
   public static final class Info {
      public String getId() {
         return null;
      }

      public boolean isLimitAdTrackingEnabled() {
         return true;
      }
   }

   private AdvertisingIdClient() {
   }

   public static Info getAdvertisingIdInfo(Context context) {
      return new Info();
   }
}
