/*
 * Turns a timestamp in seconds into a localized relative phrase. Past times read as just now, or
 * as seconds, minutes, hours or days ago. The present and future read as the days, hours or
 * minutes left. Only the largest whole unit is reported, rounded down.
 */
package com.pelverix.android.ui.dialog;

import android.content.res.Resources;

import com.pelverix.android.R;
import com.pelverix.android.localization.LocalizedStrings;

import java.util.concurrent.TimeUnit;

public final class TimestampFormatter {
    public static String formatRelativeTime(Resources res, long timestamp) {
        // timestamp is in seconds, since it is subtracted from the current time converted to
        // seconds; a positive result lies in the past.
        int secondsAgo = (int) (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - timestamp);
        if (secondsAgo > 0) {
            int time = Math.abs(secondsAgo);
            // Under 30 seconds reads as just now. From 30 to 59 seconds the count is printed, so
            // 45 gives "45" followed by the seconds-ago string.
            if (time < 30) {
                return LocalizedStrings.getInstance().localize(res.getString(R.string.np__string_service_timestamp_just_now_key));
           } else if (time < 60) {
                return time + " " + LocalizedStrings.getInstance().localize(res.getString(R.string.np__string_service_timestamp_seconds_ago_key));
            } else if (time / 86400 > 0) {
                // Days
                int ret = time / 86400;
                
                // Exactly one day uses its own singular string; 200000 seconds gives 200000 /
                // 86400 = 2 and the days-ago string.
                if (ret == 1) {
                    return LocalizedStrings.getInstance().localize(res.getString(R.string.np__string_service_timestamp_one_day_ago_key));
                } else {
                    return ret + " " + LocalizedStrings.getInstance().localize(res.getString(R.string.np__string_service_timestamp_days_ago_key));
                }
            } else if (time % 86400 / 3600 > 0) {
                // Hours
                int ret = time % 86400 / 3600;
                
                // 5400 seconds has 0 whole days and 5400 % 86400 / 3600 = 1 hour, so the singular
                // hour string is used.
                if (ret == 1) {
                    return LocalizedStrings.getInstance().localize(res.getString(R.string.np__string_service_timestamp_one_hour_ago));
                } else {
                    return ret + " " + LocalizedStrings.getInstance().localize(res.getString(R.string.np__string_service_timestamp_hours_ago_key));
                }
            } else {
                // Minutes
                int ret = time % 86400 % 3600 / 60;
                // Reached for 60 to 3599 seconds; 150 gives 150 / 60 = 2 minutes.
                if (ret == 1) {
                    return LocalizedStrings.getInstance().localize(res.getString(R.string.np__string_service_timestamp_one_minute_ago_key));
                } else {
                    return ret + " " + LocalizedStrings.getInstance().localize(res.getString(R.string.np__string_service_timestamp_minutes_ago_key));
                }
            }
        } else {
            // A secondsAgo of zero or less means now or the future, so the same unit breakdown
            // describes the time left.
            int time = Math.abs(secondsAgo);
            if (time / 86400 > 0) {
                // Days
                int ret = time / 86400;
                
                if (ret == 1) {
                    return LocalizedStrings.getInstance().localize(res.getString(R.string.np__string_service_challenges_time_left_one_day_key));
                } else {
                    return ret + " " + LocalizedStrings.getInstance().localize(res.getString(R.string.np__string_service_challenges_time_left_days_key));
                }
            } else if (time % 86400 / 3600 > 0) {
                // Hours
                int ret = time % 86400 / 3600;
                
                if (ret == 1) {
                    return LocalizedStrings.getInstance().localize(res.getString(R.string.np__string_service_challenges_time_left_one_hour_key));
                } else {
                    return ret + " " + LocalizedStrings.getInstance().localize(res.getString(R.string.np__string_service_challenges_time_left_hours_key));
                }
            } else {
                // Minutes
                int ret = time % 86400 % 3600 / 60;
                // Below one hour the minutes are always printed, including 1 and 0, and the count
                // is also passed as a format argument to the resource string.
                return ret + " " + LocalizedStrings.getInstance().localize(res.getString(R.string.np__string_service_challenges_time_left_minutes_key, ret));
            }
        }
    }
}
