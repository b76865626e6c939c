/*
 * Maps the five main tabs to pager positions 0–4 and gives the page titles. tabIndex and
 * tabForIndex are inverses for 0–4.
 */
package com.pelverix.android.ui.main;

public enum MainTab {
    /**
     * The empty label leaves the first page untitled.
     */
    TAB_MAIN(""),
    TAB_LEADERBOARD("Leaderboard"),
    TAB_CHALLENGES("Challenges"),
    TAB_BUDDIES("Buddies"),
    TAB_MORE("More");

    private String label;
    
    private MainTab(String label) {
        this.label = label;
    }

    public static int tabIndex(MainTab tab) {
        switch (tab) {
            case TAB_MAIN:
                return 0;
                
            case TAB_LEADERBOARD:
                return 1;
                
            case TAB_CHALLENGES:
                return 2;
                
            case TAB_BUDDIES:
                return 3;
                
            case TAB_MORE:
                return 4;
        }

        return -1; // In case a new tab is added and not handled here
    }

    public static MainTab tabForIndex(int index) {

        switch (index) {
            case 0:
                return TAB_MAIN;
                
            case 1:
                return TAB_LEADERBOARD;
                
            case 2:
                return TAB_CHALLENGES;
                
            case 3:
                return TAB_BUDDIES;
                
            case 4:
                return TAB_MORE;
                
        }
        
        // Any index outside 0–4 falls back to TAB_MORE, matching the More fallbacks for icon and
        // indicator colour.
        return TAB_MORE;
    }

    public final String getLabel() {
        return this.label;
    }
}
