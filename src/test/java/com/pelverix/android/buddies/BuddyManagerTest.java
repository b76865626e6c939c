/*
 * Runs BuddyManager end to end against the StandInServer from setUp, signing users up, in and out
 * through SessionManager and polling each asynchronous callback with StandIn.await until an
 * AtomicReference is set. Two accounts share a random tag, so switchTo can sign back into either
 * one by email. The BuddyManager singleton carries over across sign-ins, so after each switch it
 * answers for whoever is signed in. aAsksB must run before switchTo, because it sets tag, a and b.
 */
package com.pelverix.android.buddies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelverix.android.StandIn;
import com.pelverix.android.common.ClientConfig;
import com.pelverix.android.events.SignOutEvent;
import com.pelverix.android.session.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BuddyManagerTest {

    /**
     * Kept from setUp so the search test can register a user and rename it directly in the
     * server's state.
     */
    private StandInServer server;
    /**
     * Random suffix shared by both accounts' emails; switchTo rebuilds an email from it.
     */
    private String tag;
    private String a;
    private String b;

    @Before
    public void setUp() throws Exception {
        server = StandIn.startSession();
    }

    /** Signs up (or, with a password already used, signs in) and returns the session's user id. */
    static String account(String email, boolean signUp) throws InterruptedException {
        // Stays null until a callback runs, then holds "ok" or "failed: " plus the message, so the
        // assertEquals below shows the server's reason when it fails.
        final AtomicReference<String> result = new AtomicReference<String>();
        final SessionManager.AuthCallback callback = new SessionManager.AuthCallback() {
            @Override
            public void onSuccess() {
                result.set("ok");
            }

            @Override
            public void onFailure(String message) {
                result.set("failed: " + message);
            }
        };
        // The password is always "secret", so signing back in only works for accounts made here.
        if (signUp) {
            SessionManager.getInstance().signUp(email, "secret", callback);
        } else {
            SessionManager.getInstance().signIn(email, "secret", callback);
        }
        assertTrue(StandIn.await(() -> result.get() != null));
        assertEquals("ok", result.get());
        // Read after success, so this is the id of the session that just opened.
        return ClientConfig.getInstance().getUserId();
    }

    static void signOut() throws InterruptedException {
        SessionManager.getInstance().signOut();
        // Polls until the session is no longer active, so the next account call starts from a
        // signed-out state.
        assertTrue(StandIn.await(() -> !SessionManager.getInstance().isActive()));
    }

    /**
     * Hands the action a ResultCallback that records its boolean, then waits for it; a timeout
     * fails the assertion instead of returning.
     */
    private static boolean result(java.util.function.Consumer<BuddyManager.ResultCallback> action) throws InterruptedException {
        final AtomicReference<Boolean> result = new AtomicReference<Boolean>();
        action.accept(success -> result.set(success));
        assertTrue(StandIn.await(() -> result.get() != null));
        return result.get();
    }

    /**
     * Asks about one id only; the map is keyed by user id, and an empty map means the two users
     * have no relation.
     */
    private static Map<String, BuddyManager.RelationStatus> statuses(String id) throws InterruptedException {
        final AtomicReference<Map<String, BuddyManager.RelationStatus>> result = new AtomicReference<Map<String, BuddyManager.RelationStatus>>();
        BuddyManager.getInstance().getRelationStatuses(Collections.singletonList(id), statuses -> result.set(statuses));
        assertTrue(StandIn.await(() -> result.get() != null));
        return result.get();
    }

    private static List<String> ids(List<Buddy> buddies) {
        final List<String> ids = new ArrayList<String>();
        for (Buddy buddy : buddies) {
            ids.add(buddy.getId());
        }
        return ids;
    }

    /** Signs up two new users, b and then a, and a asks b to be a buddy. */
    private void aAsksB() throws InterruptedException {
        // A fresh tag keeps the emails unique, so signUp does not clash with accounts from earlier
        // tests on the same server.
        tag = UUID.randomUUID().toString();
        b = account("b" + tag + "@example.com", true);
        // b is created and left first, so the request below is sent while signed in as a.
        signOut();
        a = account("a" + tag + "@example.com", true);
        assertTrue(result(cb -> BuddyManager.getInstance().requestBuddy(b, cb)));
    }

    /** Signs out and back in as a or b. */
    private void switchTo(String user) throws InterruptedException {
        signOut();
        account(user + tag + "@example.com", false);
    }

    @Test
    public void requestSeenByTheOtherAndApprovedMakesBothBuddies() throws Exception {
        aAsksB();
        final BuddyManager manager = BuddyManager.getInstance();
        // Seen from a, the request to b is still an outgoing one.
        assertEquals(BuddyManager.RelationStatus.PENDING_OUTGOING_REQUEST, statuses(b).get(b));

        switchTo("b");
        assertEquals(BuddyManager.RelationStatus.PENDING_INCOMING_REQUEST, statuses(a).get(a));
        // A new b has no other requests, so the first incoming request must be a's.
        assertEquals(a, manager.getBuddyData().getIncomingRequests().get(0).getUser().getId());
        assertTrue(result(cb -> manager.approveBuddy(a, cb)));
        // Approval updates the local buddy list at once, before any refresh.
        assertEquals(Collections.singletonList(a), ids(manager.getBuddyData().getBuddies()));

        // both sides read the buddy back from the server
        final AtomicReference<Boolean> fetched = new AtomicReference<Boolean>();
        // The forced refresh checks that the server agrees with the local list and that the
        // request is gone from the incoming list.
        manager.refresh(true, success -> fetched.set(success));
        assertTrue(StandIn.await(() -> fetched.get() != null));
        assertEquals(Collections.singletonList(a), ids(manager.getBuddyData().getBuddies()));
        assertTrue(manager.getBuddyData().getIncomingRequests().isEmpty());
        switchTo("a");
        // After switching, the same manager now reports a's side: b is approved and listed as a
        // buddy.
        assertEquals(BuddyManager.RelationStatus.APPROVED, statuses(b).get(b));
        assertEquals(Collections.singletonList(b), ids(manager.getBuddyData().getBuddies()));
    }

    @Test
    public void cancelledRequestIsGoneOnBothSides() throws Exception {
        aAsksB();
        final BuddyManager manager = BuddyManager.getInstance();
        // removeBuddy is given the current status, so it cancels the outgoing request; afterwards
        // b has no status entry at all.
        assertTrue(result(cb -> manager.removeBuddy(b, BuddyManager.RelationStatus.PENDING_OUTGOING_REQUEST, cb)));
        assertTrue(statuses(b).isEmpty());

        switchTo("b");
        // The cancel also reached b's side: no status and no incoming request.
        assertTrue(statuses(a).isEmpty());
        assertTrue(manager.getBuddyData().getIncomingRequests().isEmpty());
    }

    @Test
    public void eachFetchAnswersOnlyItsOwnCallbacks() throws Exception {
        account("c" + UUID.randomUUID() + "@example.com", true);
        final BuddyManager manager = BuddyManager.getInstance();
        // a callback that refreshes again gets that second fetch's result
        final AtomicReference<Boolean> second = new AtomicReference<Boolean>();
        // The first callback starts a second fetch; only that second fetch may set second, through
        // its own callback.
        manager.refresh(true, success -> manager.refresh(true, again -> second.set(again)));
        assertTrue(StandIn.await(() -> second.get() != null));

        // a fetch that ends after sign-out keeps nothing of the signed-out user
        final AtomicReference<Boolean> fetched = new AtomicReference<Boolean>();
        manager.refresh(true, success -> fetched.set(success));
        // Posting SignOutEvent while the fetch runs makes it report false and leaves no buddy data
        // behind.
        EventBus.getDefault().post(new SignOutEvent());
        assertTrue(StandIn.await(() -> fetched.get() != null));
        assertFalse(fetched.get());
        assertNull(manager.getBuddyData());
    }

    @Test
    public void searchFindsAUserByTheStartOfTheName() throws Exception {
        final String name = "Quill" + UUID.randomUUID().toString().substring(0, 8);
        // Registers a user directly in the server state; this local b hides the field of the same
        // name.
        final String b = server.state.register().userId;
        server.state.users.get(b).name = name;
        final AtomicReference<List<Buddy>> found = new AtomicReference<List<Buddy>>();
        // The first 9 characters are "Quill" plus 4 random ones, lowercased, so the search must
        // match a prefix without regard to case; the random part keeps the result unique.
        BuddyManager.getInstance().searchUsers(name.substring(0, 9).toLowerCase(), results -> found.set(results));
        assertTrue(StandIn.await(() -> found.get() != null));
        assertEquals(1, found.get().size());
        assertEquals(b, found.get().get(0).getId());
        assertEquals(name, found.get().get(0).getName());
    }
}
