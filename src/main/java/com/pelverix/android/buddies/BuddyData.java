/*
 * Holds the two lists and finds entries in them by user id with linear scans, returning the first
 * match or null.
 */
package com.pelverix.android.buddies;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's buddies and incoming requests. BuddyManager replaces it as a whole instead
 * of changing its lists.
 */
public final class BuddyData {

    final List<BuddyRequest> incomingRequests;
    final List<Buddy> buddies;

    /**
     * Null lists are kept as empty ones.
     */
    BuddyData(final List<BuddyRequest> incomingRequests, final List<Buddy> buddies) {
        // Callers can therefore iterate without null checks. A list that is passed in is kept, not
        // copied, so later changes to it show here.
        this.incomingRequests = (incomingRequests != null) ? incomingRequests : new ArrayList<BuddyRequest>();
        this.buddies = (buddies != null) ? buddies : new ArrayList<Buddy>();
    }

    public List<BuddyRequest> getIncomingRequests() {
        return this.incomingRequests;
    }

    public List<Buddy> getBuddies() {
        return this.buddies;
    }

    Buddy findBuddy(final String id) {
        for (final Buddy buddy : this.buddies) {
            // Because id.equals is called on the argument, a buddy with a null id is skipped,
            // while a null argument throws NullPointerException.
            if (id.equals(buddy.getId())) {
                return buddy;
            }
        }

        return null;
    }

    /**
     * Requests without a user never match.
     */
    BuddyRequest findIncomingRequest(final String id) {
        for (final BuddyRequest request : this.incomingRequests) {
            if (request.getUser() != null && id.equals(request.getUser().getId())) {
                return request;
            }
        }

        return null;
    }
}
