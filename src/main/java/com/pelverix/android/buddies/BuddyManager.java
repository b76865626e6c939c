/*
 * Keeps the signed-in user's buddy list, incoming requests and outgoing-request ids in one
 * process-wide instance, and runs buddy actions against the web service. refresh decides whether
 * to fetch; fetch sends three list calls in parallel, joins them with Bolts Task.whenAll, then
 * stores a new BuddyData or reports failure, answering every queued BooleanCallback on the UI
 * thread. Relation-changing actions first refresh, then send the request and let the reply
 * callbacks edit local state through updateAfterRequest or removeBuddyEntry. A SignOutEvent resets
 * all state, and a BuddiesRefreshEvent triggers a non-forced refresh.
 */
package com.pelverix.android.buddies;

import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;
import com.pelverix.android.common.CallbackList;
import com.pelverix.android.events.BuddiesRefreshEvent;
import com.pelverix.android.events.BuddyDataChangedEvent;
import com.pelverix.android.events.SignOutEvent;
import com.pelverix.android.network.ApiResponse;
import com.pelverix.android.network.RequestTask;
import com.pelverix.android.network.ResponseCallback;
import com.pelverix.android.network.ResponseParseException;
import com.pelverix.android.network.WebServiceProvider;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session.SessionManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

public final class BuddyManager {
    /**
     * How the signed-in user relates to another user, as worked out by getRelationStatus;
     * UNAVAILABLE means no record of that user in the loaded data.
     */
    public static enum RelationStatus {
        UNAVAILABLE,
        PENDING_INCOMING_REQUEST,
        PENDING_OUTGOING_REQUEST,
        APPROVED,
    }

    public interface BuddyListCallback {
        void onBuddies(final List<Buddy> buddies);
    }
    
    public interface ResultCallback {
        void onResult(boolean result);
    }
    
    public interface BooleanCallback {
        void onComplete(boolean success);
    }
    
    public interface SearchCallback {
        void onSearchResults(List<Buddy> results);
    }
    
    public interface StatusMapCallback {
        void onStatuses(Map<String, RelationStatus> statuses);
    }
    
    /**
     * Ids of users the signed-in user has sent requests to. It is null until a fetch succeeds with
     * a non-null outgoing list; after that the same TreeSet is cleared and refilled, and sign-out
     * empties it in place.
     */
    Set<String> outgoingRequests;
    /**
     * True when the data must be fetched again: set at creation, by markDirty and on sign-out;
     * cleared by a successful fetch or by refresh while signed out.
     */
    boolean dirty;
    /**
     * Guards fetch so that only one runs at a time; reset when a fetch ends or on sign-out.
     */
    boolean fetching;
    /**
     * Set after the first successful fetch since creation or sign-out; while it is false, a
     * signed-in refresh always fetches.
     */
    boolean loaded;
    /**
     * Null before the first fetch, for the whole time a fetch runs, after a failed fetch and after
     * sign-out.
     */
    BuddyData buddyData;
    /**
     * Callbacks waiting for the fetch in progress; all of them receive that fetch's single result.
     * The list is replaced when that fetch ends or the user signs out, so later callbacks wait for
     * the next fetch.
     */
    volatile CallbackList<BooleanCallback> pendingCallbacks;
    /**
     * The last user search started, kept so that searchUsers can cancel it when a new prefix
     * arrives.
     */
    private RequestTask searchRequest;
    private static BuddyManager instance = null;
    
    /**
     * Creates the single instance once; later calls keep the existing one. It must run before
     * getInstance, which otherwise logs a warning and returns null.
     */
    public static void init() {
        if (instance != null) {
            //Already created
            return;
        }
        
        instance = new BuddyManager();
    }
    
    public static BuddyManager getInstance() {
        if (instance == null) {
            NPLog.warnToConsoleInAnyCase(new StringBuilder("Tried to access ")
                    .append(BuddyManager.class.getSimpleName())
                    .append(" without initialize it first")
                    .toString());
        }
        
        return instance;
    }
    
    private BuddyManager() {
        this.outgoingRequests = null;
        // The manager starts dirty and not loaded, so the first refresh while signed in fetches.
        this.dirty = true;
        this.fetching = false;
        this.loaded = false;
        this.buddyData = null;
        this.pendingCallbacks = new CallbackList<BuddyManager.BooleanCallback>();
        this.searchRequest = null;
        // Registering makes EventBus deliver BuddiesRefreshEvent and SignOutEvent to the onEvent
        // methods below.
        EventBus.getDefault().register(this);
    }
    
    // Forces the next refresh to fetch the buddy data again
    public void markDirty() {
        this.dirty = true;
    }
    
    public BuddyData getBuddyData() {
        return this.buddyData;
    }
    
    /**
     * Sends a buddy request. The refresh comes first so the reply handler can read the current
     * relation; if the refresh fails, no request is sent and the callback gets false. An empty id
     * answers false at once.
     */
    public void requestBuddy(final String buddyId, final ResultCallback callback) {
        if (TextUtils.isEmpty(buddyId)) {
            callback.onResult(false);
            return;
        }
        
        refresh(false, new BooleanCallback() {
            
            @Override
            public void onComplete(boolean success) {
                if (success) {
                    WebServiceProvider.getInstance().addBuddy(buddyId, new BuddyRequestCallback(BuddyManager.this, buddyId, callback));
                }
                else {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
            }
        });
    }
    
    /**
     * Removes a relation of the given status. An empty id or an UNAVAILABLE status answers false
     * without contacting the server.
     */
    public void removeBuddy(final String buddyId, final RelationStatus status, final ResultCallback callback) {
        if (TextUtils.isEmpty(buddyId)) {
            callback.onResult(false);
            return;
        }
        
        if (status == RelationStatus.UNAVAILABLE) {
            callback.onResult(false);
            return;
        }
        
        refresh(false, new BooleanCallback() {
            
            @Override
            public void onComplete(boolean success) {
                if (success) {
                    WebServiceProvider.getInstance().removeBuddy(buddyId, new UnbuddyCallback(BuddyManager.this, buddyId, status, callback));
                }
                else {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }                
            }
        });
    }
    
    /**
     * Approves an incoming request after refreshing the data, so the reply handler can find the
     * request in the incoming list and move it to the buddies.
     */
    public void approveBuddy(final String buddyId, final ResultCallback callback) {
        if (TextUtils.isEmpty(buddyId)) {
            callback.onResult(false);
            return;
        }
        
        refresh(false, new BooleanCallback() {

            @Override
            public void onComplete(boolean success) {
                if (success) {
                    WebServiceProvider.getInstance().approveBuddy(buddyId, new ApproveBuddyCallback(BuddyManager.this, buddyId, callback));
                }
                else {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }   
            }
        });
    }
    
    /**
     * Lists the buddies of any user straight from the server; the manager's own state is neither
     * read nor changed. A parse or network failure gives the callback null.
     */
    public void getBuddiesOfUser(final String userId, final BuddyListCallback callback) {
        WebServiceProvider.getInstance().listUserBuddies(userId, new ResponseCallback()  {
   
            @Override
            public void onSuccess(ApiResponse res) {
                NPLog.d(new StringBuilder("Fetch buddies list of user - ").append(userId).append(", ended successfully.").toString());
                
                try {
                    final BuddyListResponse response = res.parse(BuddyListResponse.class);
                    if (response == null) {
                        return;
                    }
                    
                    callback.onBuddies(response.getBuddies());
                } catch (ResponseParseException e) {
                    NPLog.e(new StringBuilder("Fetch buddies list of user - ").append(userId).append(", failed to parse response with error: ")
                            .append(e.getMessage())
                            .toString());
                    
                    callback.onBuddies(null);
                }
            }
            
            @Override
            public void onFailure(Throwable e, String errorData, Integer statusCode) {
                NPLog.d(new StringBuilder("Failed to fetch buddies list of user - ").append(userId).toString());
                callback.onBuddies(null);
            }
            
        });
    }
    
    /**
     * Starts a user search for the prefix, first cancelling the search still tracked from an
     * earlier call. An empty prefix answers null at once and leaves any running search alone.
     */
    public void searchUsers(final String prefix, final SearchCallback callback) {
        if (TextUtils.isEmpty(prefix)) {
            callback.onSearchResults(null);
            return;
        }
        
        if (this.searchRequest != null) {
            this.searchRequest.cancel();
            this.searchRequest = null;
        }
        
        this.searchRequest = WebServiceProvider.getInstance().searchUsers(prefix, new ResponseCallback()  {

            @Override
            public void onSuccess(ApiResponse res) {
                NPLog.d(new StringBuilder("search user with prefix - ").append(prefix).append(", ended successfully.").toString());
                
                try {
                    final UserSearchResponse response = res.parse(UserSearchResponse.class);
                    if (response == null) {
                        return;
                    }
                    
                    callback.onSearchResults(response.getUsers());
                } catch (ResponseParseException e) {
                    NPLog.e(new StringBuilder("search user with prefix - ").append(prefix).append(", failed to parse response with error: ")
                            .append(e)
                            .toString());
                    
                    callback.onSearchResults(null);
                }
            }
            
            @Override
            public void onFailure(Throwable e, String errorData, Integer statusCode) {
                NPLog.e(new StringBuilder("search user with prefix - ").append(prefix).append(", failed with error: ")
                        .append(e)
                        .toString());
                
                callback.onSearchResults(null);
            }
        });
    }
    
    /**
     * Reports another user with the given flag value; no local state changes either way.
     */
    public void flagUser(final String userId, final int flag, final ResultCallback callback) {
        if (TextUtils.isEmpty(userId)) {
            callback.onResult(false);
            return;
        }
        
        WebServiceProvider.getInstance().flagUser(userId, flag, new ResponseCallback()  {
            
            @Override
            public void onSuccess(ApiResponse res) {
                NPLog.d(new StringBuilder("User (id - ").append(userId).append(") flaged successfully.").toString());
                
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        
            @Override
            public void onFailure(Throwable e, String errorData, Integer statusCode) {
                NPLog.e(new StringBuilder("flag user (id - ").append(userId).append(") failed with error: ")
                        .append(e.getMessage())
                        .toString());
                
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        });
    }
    
    /**
     * Maps each given id to its relation after a non-forced refresh. Ids whose relation is
     * UNAVAILABLE are left out, a failed refresh gives an empty map, and an empty list gives null
     * without refreshing. Example: for ids a and b, where a is a buddy and b is unknown, the
     * result is {a=APPROVED}.
     */
    public void getRelationStatuses(final List<String> buddyIds, final StatusMapCallback callback) {
        if (buddyIds.size() == 0) {
            callback.onStatuses(null);
            return;
        }
        
        refresh(false, new BooleanCallback() {
            @Override
            public void onComplete(boolean success) {
                // Hashtable accepts no null keys, so every id in the list must be non-null.
                Hashtable<String, RelationStatus> statuses = new Hashtable<String, BuddyManager.RelationStatus>();
                if (success) {
                    for (final String id : buddyIds) {
                        final RelationStatus status = BuddyManager.getRelationStatus(id, BuddyManager.this.buddyData, BuddyManager.this.outgoingRequests);
                        if (status != RelationStatus.UNAVAILABLE) {
                            statuses.put(id, status);
                        }
                    }
                }
                
                callback.onStatuses(statuses);        
            }
        });
    }
    
    /**
     * Answers the callback with true at once when signed out, or when the data is loaded and clean
     * and force is false. Otherwise it queues the callback and starts a fetch unless one is
     * running. Example: two calls arriving during one fetch share it, and both later get its
     * result on the UI thread; immediate answers run on the caller's thread.
     */
    public void refresh(boolean force, BooleanCallback callback) {
        if (!SessionManager.isLoggedIn()) {
            //Not signed in - consider buddy data as clean
            this.dirty = false;
            
            // can't do anything
            if (callback != null) {
                // Callers then see whatever buddyData holds, which is null after sign-out.
                callback.onComplete(true);
            }
            
            return;
        }
        
        // fetch unless buddies were already loaded and are not dirty
        if (force || !this.loaded || this.dirty) {
            if (callback != null) {
                this.pendingCallbacks.add(callback);
            }
            
            if (!this.fetching) {
                this.fetch();
            }
        }
        else {
            if (callback != null) {
                callback.onComplete(true);
            }
        }
    }
    
    /**
     * Every replacement made through here posts BuddyDataChangedEvent; fetch sets buddyData to
     * null directly and posts nothing.
     */
    void setBuddyData(final BuddyData buddyData) {
        this.buddyData = buddyData;
        EventBus.getDefault().post(new BuddyDataChangedEvent());
    }
    
    /**
     * The refresh is non-forced, so it fetches only when the data is dirty or not yet loaded;
     * calling markDirty first makes it fetch.
     */
    public void onEvent(final BuddiesRefreshEvent event) {
        refresh(false, null);
    }
    
    /**
     * Resets the manager to the state of a fresh instance, except that an existing outgoing set is
     * emptied rather than dropped.
     */
    public void onEvent(final SignOutEvent event) {
        this.buddyData = null;
        // Clearing fetching lets the next refresh start a new fetch while the old one may still be
        // running.
        this.fetching = false;
        this.loaded = false;
        this.dirty = true;
        // A fetch still running now finds its callbacks detached and keeps nothing.
        this.pendingCallbacks = new CallbackList<BuddyManager.BooleanCallback>();
        
        if (this.outgoingRequests != null) {
            this.outgoingRequests.clear();
        }
    }
    
    /**
     * Checks the buddy list first, then incoming requests, then the outgoing set, so a user found
     * in several gets the first match; for example, an id in both the buddies and the outgoing set
     * is APPROVED. Without buddy data the answer is always UNAVAILABLE, whatever the outgoing set
     * holds.
     */
    static RelationStatus getRelationStatus(final String buddyId, final BuddyData buddyData, Set<String> outgoingRequests) {
        RelationStatus status = RelationStatus.UNAVAILABLE;
        
        if (buddyData != null) {
            if (buddyData.findBuddy(buddyId) != null) {
                status = RelationStatus.APPROVED;
            }
            else if (buddyData.findIncomingRequest(buddyId) != null) {
                status = RelationStatus.PENDING_INCOMING_REQUEST;
            }
            else if (outgoingRequests != null && outgoingRequests.contains(buddyId)) {
                status = RelationStatus.PENDING_OUTGOING_REQUEST;
            }
        }
        
        return status;
    }
    
    /**
     * Adjusts local state after a buddy request or approval has succeeded, given the relation read
     * before the change.
     */
    static void updateAfterRequest(BuddyManager buddyManager, final String buddyId, final RelationStatus currentStatus) {
        // The request is already recorded here, so nothing changes.
        if (currentStatus == RelationStatus.PENDING_OUTGOING_REQUEST || currentStatus == RelationStatus.APPROVED) {
            // nothing to update;
        }
        else if (currentStatus == RelationStatus.UNAVAILABLE) {
            // a user request - and our records don't show this. this buddy is now tagged as an outgoing buddy
            if (buddyManager.outgoingRequests != null) {
                // A new outgoing request is recorded only when the outgoing set exists, that is,
                // after a fetch has returned one.
                buddyManager.outgoingRequests.add(buddyId);
            }
        }
        else if (currentStatus == RelationStatus.PENDING_INCOMING_REQUEST) {
            // approving an incoming request - move it to the buddy list 
            final BuddyRequest buddyRequest = buddyManager.buddyData.findIncomingRequest(buddyId);
            
            // A null lookup leaves the data as it is and posts no event.
            if (buddyRequest != null) {
                // New lists and a new BuddyData are built instead of editing the current ones, so
                // setBuddyData posts the change event.
                final List<BuddyRequest> newIncomingRequests = new ArrayList<BuddyRequest>(buddyManager.buddyData.incomingRequests);
                newIncomingRequests.remove(buddyRequest);
                
                final List<Buddy> newBuddies = new ArrayList<Buddy>(buddyManager.buddyData.buddies);
                
                Buddy buddy = buddyRequest.getUser();
                // The new buddy goes to the front of the list and is built from the request user's
                // id, name, image URL and location.
                newBuddies.add(0, new Buddy(buddy.getId(), buddy.getName(), buddy.getImageUrl(), buddy.getLocation()));
                
                buddyManager.setBuddyData(new BuddyData(newIncomingRequests, newBuddies));
            }
        }
    }
    
    /**
     * Undoes a relation locally after the server confirmed its removal, using the status given at
     * call time rather than a fresh lookup.
     */
    static void removeBuddyEntry(BuddyManager buddyManager, final String buddyId, final RelationStatus currentStatus) {
        // remove it from the outgoing requests
        if (currentStatus == RelationStatus.PENDING_OUTGOING_REQUEST) {
            // An outgoing request lives only in the outgoing set, so buddyData is left untouched
            // and no event is posted.
            if (buddyManager.outgoingRequests != null) {
                buddyManager.outgoingRequests.remove(buddyId);
            }
        }
        // remove it form the buddy list 
        else {
            // Both lists are copied even though only one changes, because a new BuddyData needs
            // both.
            final List<Buddy> newBuddies = new ArrayList<Buddy>(buddyManager.buddyData.buddies);
            final List<BuddyRequest> newIncomingRequests = new ArrayList<BuddyRequest>(buddyManager.buddyData.incomingRequests);
            
            if (currentStatus == RelationStatus.APPROVED) {
                final Buddy buddyToRemove = buddyManager.buddyData.findBuddy(buddyId);
                if (buddyToRemove != null) {
                    newBuddies.remove(buddyToRemove);
                }
            }
            else if (currentStatus == RelationStatus.PENDING_INCOMING_REQUEST) {
                final BuddyRequest buddyToRemove = buddyManager.buddyData.findIncomingRequest(buddyId);
                if (buddyToRemove != null) {
                    newIncomingRequests.remove(buddyToRemove);
                }
            }
            
            buddyManager.setBuddyData(new BuddyData(newIncomingRequests, newBuddies));
        }
    }
    
    /**
     * Sends the buddy-list, incoming and outgoing calls at once and handles them together once all
     * three have ended, whether they succeeded or not.
     */
    private final void fetch() {
        if (BuddyManager.this.fetching) {
            NPLog.e("Buddies fetch is already on-going, ignoring call.");
            return;
        }
        
        BuddyManager.this.fetching = true;
        // Cleared so that the data reads as null while the fetch runs.
        BuddyManager.this.buddyData = null;
        // The callbacks this fetch answers. Sign-out replaces pendingCallbacks, making it stale.
        final CallbackList<BooleanCallback> callbacks = BuddyManager.this.pendingCallbacks;
        
        //Fetch buddies list
        final Task<List<Buddy>> buddiesTask;
        {
            // Each request completes its own TaskCompletionSource. A parse error is passed on as
            // it is, a network failure is wrapped in a new Exception, and a null parsed response
            // gives a null result rather than an error.
            final TaskCompletionSource<List<Buddy>> buddiesCompleter = new TaskCompletionSource<List<Buddy>>();
            WebServiceProvider.getInstance().listBuddies(new ResponseCallback()  {
                
                @Override
                public void onSuccess(ApiResponse res) {
                    NPLog.d("Fetch buddies list ended successfully.");
                    
                    try {
                        final BuddyListResponse response = res.parse(BuddyListResponse.class);
                        final List<Buddy> buddies = (response != null) ? response.getBuddies() : null;
                        buddiesCompleter.setResult(buddies);
                    } catch (ResponseParseException e) {
                        NPLog.e(new StringBuilder("buddy/list-buddies failed to parse response with error: ").append(e.getMessage()).toString());
                        
                        //Return the exception directly from the original one
                        buddiesCompleter.setError(e);
                    }
                }
                
                @Override
                public void onFailure(Throwable e, String errorData, Integer statusCode) {
                    NPLog.d(new StringBuilder("Failed to fetch buddies list with error: ").append(e).toString());
                    buddiesCompleter.setError(new Exception(e));
                }
            });
            
            buddiesTask = buddiesCompleter.getTask();
        }
        
        //fetch incoming requests data
        final Task<List<BuddyRequest>> pendingIncomingTask; 
        {
            final TaskCompletionSource<List<BuddyRequest>> incomingCompleter = new TaskCompletionSource<List<BuddyRequest>>();
            
            WebServiceProvider.getInstance().listIncomingRequests(new ResponseCallback()  {
                
                @Override
                public void onSuccess(ApiResponse res) {
                    NPLog.d("Fetch buddies incoming requests list ended successfully.");
                    
                    try {
                        final BuddyRequestsResponse response = res.parse(BuddyRequestsResponse.class);
                        final List<BuddyRequest> requests = (response != null) ? response.getRequests() : null;
                        incomingCompleter.setResult(requests);
                    } catch (ResponseParseException e) {
                        NPLog.e(new StringBuilder("buddy/list-incoming requests failed to parse response with error: ").append(e.getMessage()).toString());
                        
                        //Return the exception directly from the original one
                        incomingCompleter.setError(e);
                    }
                }
                
                @Override
                public void onFailure(Throwable e, String errorData, Integer statusCode) {
                    NPLog.d(new StringBuilder("Failed to fetch buddy incoming request list with error: ").append(e).toString());
                    incomingCompleter.setError(new Exception(e));
                }
            });
            
            pendingIncomingTask = incomingCompleter.getTask();
        }
      
        //fetch the outgoing requests data
        final Task<List<BuddyRequest>> pendingOutgoingTask; 
        {
            final TaskCompletionSource<List<BuddyRequest>> outgoingCompleter = new TaskCompletionSource<List<BuddyRequest>>();
            
            WebServiceProvider.getInstance().listSentRequests(new ResponseCallback()  {
        
                @Override
                public void onSuccess(ApiResponse res) {
                    NPLog.d("Fetch buddies outgoing requests list ended successfully.");
                    
                    try {
                        final BuddyRequestsResponse response = res.parse(BuddyRequestsResponse.class);
                        final List<BuddyRequest> requests = (response != null) ? response.getRequests() : null;
                        outgoingCompleter.setResult(requests);
                    } catch (ResponseParseException e) {
                        NPLog.e(new StringBuilder("buddy/list-outgoing requests failed to parse response with error: ").append(e.getMessage()).toString());
                        
                        //Return the exception directly from the original one
                        outgoingCompleter.setError(e);
                    }
                }
        
                @Override
                public void onFailure(Throwable e, String errorData, Integer statusCode) {
                    NPLog.d(new StringBuilder("Failed to fetch buddy outgoing request list with error: ").append(e).toString());
                    outgoingCompleter.setError(new Exception(e));
                }
            });
            
            pendingOutgoingTask = outgoingCompleter.getTask();
        }
        
        
        // whenAll finishes only after all three tasks have ended, and continueWith runs even on
        // failure, so each task is checked below.
        final List<Task<?>> tasks = Arrays.<Task<?>>asList(buddiesTask, pendingIncomingTask, pendingOutgoingTask);

        Task.whenAll(tasks).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) {
                // Sign-out has already replaced pendingCallbacks and reset fetching, so this
                // branch leaves the manager's fields alone and only fails the old callbacks.
                if (callbacks != BuddyManager.this.pendingCallbacks) {
                    // Signed out meanwhile: the result belongs to the previous user
                    BuddyManager.this.notifyCallbacks(callbacks, false);
                    return null;
                }
                // Callbacks queued from here on, even from inside these callbacks, wait for the
                // next fetch.
                BuddyManager.this.pendingCallbacks = new CallbackList<BooleanCallback>();
                
                //Check if any task failed
                for (final Task<?> fetchTask : tasks) {
                    // One failed or cancelled list fails the whole fetch; loaded and dirty keep
                    // their values and buddyData stays null.
                    if (fetchTask.isFaulted() || fetchTask.isCancelled()) {
                        //Finish this fetch request with failure
                        BuddyManager.this.notifyCallbacks(callbacks, false);
                        
                        BuddyManager.this.fetching = false;
                        BuddyManager.this.buddyData = null;
                        return null;
                    }
                }
                
                // BuddyData takes incoming requests first and buddies second; either list may be
                // null when a server response parsed to null.
                final BuddyData newBuddyData = new BuddyData(pendingIncomingTask.getResult(), buddiesTask.getResult());
                
                //Get pending outgoing requests
                final List<BuddyRequest> pendingOutgoingRequests = pendingOutgoingTask.getResult();
                // A null outgoing list leaves the previous set, or its absence, unchanged.
                if (pendingOutgoingRequests != null) {
                    if (BuddyManager.this.outgoingRequests == null) {
                        BuddyManager.this.outgoingRequests = new TreeSet<String>();
                    }
                    else {
                        BuddyManager.this.outgoingRequests.clear();
                    }
                    
                    for (final BuddyRequest request : pendingOutgoingRequests) {
                        Buddy buddy = request.getUser();
                        // Requests without a user are skipped, so the set holds only real ids.
                        if (buddy != null) {
                            BuddyManager.this.outgoingRequests.add(buddy.getId());
                        }
                    }
                }
                
                //Update the new buddy data and mark that buddies were loaded
                BuddyManager.this.setBuddyData(newBuddyData);
                BuddyManager.this.loaded = true;
                // These are set before the callbacks run, so a refresh made from inside one finds
                // clean data and answers true at once.
                BuddyManager.this.dirty = false;
                
                //Notify that we finished the fetch with with success
                BuddyManager.this.notifyCallbacks(callbacks, true);
                
                BuddyManager.this.fetching = false;
                return null;
            }
        });
    }
    
    /**
     * Answers each callback on the UI thread, last added first, then empties the list. Example:
     * callbacks A, B and C queued in that order are called as C, B, A.
     */
    private void notifyCallbacks(final CallbackList<BooleanCallback> callbacks, final boolean success) {
        Task.call(new Callable<Void>() {
            @Override
            public Void call() {
                int numCallbacks = callbacks.size();
                while (numCallbacks > 0) {
                    numCallbacks -= 1;
                    callbacks.get(numCallbacks).onComplete(success);
                }
                
                callbacks.clear();
                return null;
            }
        }
        , Task.UI_THREAD_EXECUTOR);
    }
}
