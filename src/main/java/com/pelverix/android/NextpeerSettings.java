package com.pelverix.android;

import android.annotation.SuppressLint;

/**
 * Use this class to configure some of the behaviors and appearance of the Nextpeer SDK.
 *
 */
@SuppressLint("RtlHardcoded")
public final class NextpeerSettings 
{
    /**
     * The position on the screen where the in-game notifications appear
     *
     */
    public enum NextpeerRankingDisplayPosition
    {
        /**
         * Default value if not specified - the ranking display appears at the top
         */
       TOP,

       /**
        * Force the ranking display to appear at the bottom 
        */
       BOTTOM,

       /**
        * Force the ranking display to appear at the top-left corner
        */
       TOP_LEFT,

       /**
        * Force the ranking display to appear at the bottom-left corner
        */
       BOTTOM_LEFT,

       /**
        * Force the ranking display to appear at the top-right corner
        */
       TOP_RIGHT,

       /**
        * Force the ranking display to appear at the bottom-right corner
        */
       BOTTOM_RIGHT,
       
       /**
        * Force the ranking display to appear at the right on center
        */
       RIGHT,
       
       /**
        * Force the ranking display to appear at the left on center
        */
       LEFT
    }

    /**
     * The style of the in-game ranking display. The list style is default if not specified.
     * 
     */
    public static enum NextpeerRankingDisplayStyle
    {
        /**
         * Use the list style
         */
        LIST,
        
        /**
         * Use the solo style
         */
        SOLO
    }
    
    /**
     * The alignment of the in-game ranking display.
     * @see NextpeerRankingDisplayPosition
     */
    public static enum NextpeerRankingDisplayAlignment
    {   
        /**
         * Use horizontal alignment
         */
        HORIZONTAL,
        
        /**
         * Use vertical alignment
         */
        VERTICAL
    }
    
    /**
     * Specifies whether the status bar should be shown or not
     */
    public boolean shouldShowStatusBar = false;
    
    /**
     * The position of the in-game ranking display
     * <p>
     * @see NextpeerRankingDisplayPosition
     */
    public NextpeerRankingDisplayPosition inGameNotificationPosition = NextpeerRankingDisplayPosition.TOP;
    
    /**
     * The style of the in-game ranking display
     * <p>
     * @see NextpeerRankingDisplayStyle
     */
    public NextpeerRankingDisplayStyle inGameNotificationStyle = NextpeerRankingDisplayStyle.LIST;
    
    /**
     * The alignment of the in-game ranking display
     * <p>
     * @see NextpeerRankingDisplayAlignment
     */
    public NextpeerRankingDisplayAlignment inGameNotificationAlignment  = NextpeerRankingDisplayAlignment.HORIZONTAL;
}
