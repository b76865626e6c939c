/*
 * Shows another player's profile on top of ProfileBaseFragment, with actions to report, challenge,
 * and add or remove the player as a buddy. onCreateView wires the buttons, then asks BuddyManager
 * for the relation with this one user; when the answer arrives it restyles the buddy button to
 * match and enables it. relationStatus is shared state: the lookup sets it, the add-buddy result
 * advances it, and the remove and cancel confirm listeners reset it to UNAVAILABLE. The report,
 * challenge and add-buddy actions first load the session; for a logged-out user they show sign-up
 * and run the same action from its onDone.
 */
package com.pelverix.android.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddies.BuddyManager;
import com.pelverix.android.common.util.LabelFormatter;
import com.pelverix.android.gamestream.SingleGameStream;
import com.pelverix.android.gamestream.StreamBase;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.session.SessionManager;
import com.pelverix.android.ui.auth.SignUpDialogs;
import com.pelverix.android.ui.elements.ToastPresenter;
import com.pelverix.android.ui.invite.InviteDialogs;
import bolts.Task;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

public final class OpponentProfileFragment extends ProfileBaseFragment {
    private ImageButton reportButton;
    /**
     * The buddy button has three states: add, cancel outgoing request, and unbuddy. Each state has
     * its own text, colors and click listener.
     */
    private NPButton addBuddyButton;
    private NPButton challengeButton;
    
    /**
     * Relation with the shown user. It is package-private so the remove and cancel listeners can
     * read and reset it. It starts at UNAVAILABLE, which keeps the add-buddy styling until the
     * lookup returns another value, and removeBuddy receives its current value.
     */
    BuddyManager.RelationStatus relationStatus = BuddyManager.RelationStatus.UNAVAILABLE;
    
    /**
     * Android re-creates fragments through a public no-argument constructor; this one hands null
     * profile data to the base class.
     */
    public OpponentProfileFragment() {
        this(null);
    }
    
    public OpponentProfileFragment(NPUserProfile.ProfileData profileData) {
        super(profileData);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        
        getRootView().findViewById(R.id.np__user_profile_action_buttons_container).setVisibility(View.VISIBLE);
        reportButton = (ImageButton)view.findViewById(R.id.np__user_profile_action_bar_button);
        // The base action-bar button is reused here as a report flag.
        reportButton.setImageResource(R.drawable.np__ic_flag_action);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("NPA_OPPONENT_REPORT_PLAYER_PRESSED");
                // The session is loaded before each isLoggedIn check; the same pair guards the
                // challenge and add-buddy actions.
                SessionManager.load();
                if (SessionManager.isLoggedIn()) {
                    showReportPlayerDialog();
                } else {
                    // Logged-out users get the flag sign-up dialog, and the report dialog opens
                    // only when its onDone fires.
                    SignUpDialogs.showSignUp(SignUpDialogs.DialogType.FLAG, getChildFragmentManager(), new SignUpDialogs.SignUpListener() {
                        @Override
                        public void onDone() {
                            showReportPlayerDialog();
                        }
                    });
                }
            }

        });

        addBuddyButton = (NPButton)getRootView().findViewById(R.id.np__user_profile_add_buddy_button);
        styleAddBuddyButton(addBuddyButton);
        // Disabled until the relation lookup answers, so a click can't act on the default
        // UNAVAILABLE state before the real relation is known.
        addBuddyButton.setEnabled(false);
        
        final String userId = getProfileData().userId;
        // The lookup takes a list, which here holds only this user's id.
        ArrayList<String> userIds = new ArrayList<String>();
        userIds.add(userId);
        BuddyManager.getInstance().getRelationStatuses(userIds, new BuddyManager.StatusMapCallback() {
            @Override
            public void onStatuses(Map<String, BuddyManager.RelationStatus> statuses) {
                // A null map, or one without this id, leaves relationStatus as it was, so the
                // add-buddy styling below applies; for example, a fresh fragment stays
                // UNAVAILABLE.
                if ((statuses != null) && (statuses.containsKey(userId))) {
                    relationStatus = statuses.get(userId);
                }
                
                final NPButton button = addBuddyButton;
                // APPROVED shows the unbuddy state and PENDING_OUTGOING_REQUEST shows the cancel
                // state. Every other value, including PENDING_INCOMING_REQUEST, falls back to add
                // buddy.
                if (relationStatus == BuddyManager.RelationStatus.APPROVED) {
                    button.setText(LocalizedStrings.getInstance().localize(
                            getResources().getString(R.string.np__string_service_oponent_profile_button_unbuddy_key)));
                    button.setColor(getResources().getColor(R.color.np__white));
                    button.setTextColor(getResources().getColor(R.color.np__black));
                    // RemoveBuddyClickListener asks for confirmation before the relation is
                    // removed.
                    button.setOnClickListener(new RemoveBuddyClickListener(OpponentProfileFragment.this, button));
                } else
                if (relationStatus == BuddyManager.RelationStatus.PENDING_OUTGOING_REQUEST) {
                    button.setText(LocalizedStrings.getInstance().localize(
                            getResources().getString(R.string.np__string_service_opponent_profile_button_cancel_outgoing_add_buddy_key)));
                    button.setColor(getResources().getColor(R.color.np__white));
                    button.setTextColor(getResources().getColor(R.color.np__black));
                    button.setOnClickListener(new CancelRequestClickListener(OpponentProfileFragment.this, button));
                } else {
                    styleAddBuddyButton(addBuddyButton);
                }
                                
                // Re-enabled on every branch, after the listener for the chosen state has been
                // set.
                addBuddyButton.setEnabled(true);
            }
        });
        
        challengeButton = (NPButton)getRootView().findViewById(R.id.np__user_profile_challenge_button);
        challengeButton.setText(LocalizedStrings.getInstance().localize(
                getResources().getString(R.string.np__string_service_oponent_profile_button_challenge_key)));
        challengeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("NPA_OPPONENT_CHALLENGE_PRESSED");
                SessionManager.load();
                if (SessionManager.isLoggedIn()) {
                    // Invitations take a list, which here holds just this opponent's id.
                    ArrayList<String> ids = new ArrayList<String>();
                    ids.add(getProfileData().userId);
                    
                    InviteDialogs.show(getActivity(),
                                             getChildFragmentManager(),
                                             ids);
                } else {
                    // After sign-up, onDone builds the same one-id list and opens the same invite
                    // dialog.
                    SignUpDialogs.showSignUp(SignUpDialogs.DialogType.CHALLENGE_BUDDY, getChildFragmentManager(), new SignUpDialogs.SignUpListener() {
                        @Override
                        public void onDone() {
                            ArrayList<String> ids = new ArrayList<String>();
                            ids.add(getProfileData().userId);
                            
                            InviteDialogs.show(getActivity(),
                                                     getChildFragmentManager(),
                                                     ids);
                        }
                    });
                }
            }
        });
        
        return view;
    }
    

    @Override
    public void onStart() {
        super.onStart();
        
        // onStart runs on every start, not only the first, so onProfileLoaded receives the stored
        // profile data each time the fragment becomes visible.
        onProfileLoaded(getProfileData());
    }

    /**
     * Opens the report dialog for this opponent. The id travels in the arguments bundle under
     * BUNDLE_KEY_USER_ID, which the dialog must read with the same key. A null id throws
     * IllegalArgumentException before any dialog is opened.
     */
    private void showReportPlayerDialog() {
        NPDialogFragmentReportPlayer dialog = new NPDialogFragmentReportPlayer();
        String userId = getProfileData().userId;
        if (userId == null) {
            throw new IllegalArgumentException("putUriInBundle has to accept userId, not null");
        }
        Bundle arguments = new Bundle();
        arguments.putString("BUNDLE_KEY_USER_ID", userId);
        dialog.setArguments(arguments);
        openDialog(dialog, "NPDialogFragmentReportPlayer");
    }
    
    /**
     * Puts the given button into the add-buddy state: light blue with white text, and a click
     * listener that sends a buddy request. It replaces any earlier listener, so the unbuddy and
     * cancel confirm listeners call it after a successful removal to restore this state.
     */
    void styleAddBuddyButton(final NPButton button) {
        button.setText(LocalizedStrings.getInstance().localize(
                getResources().getString(R.string.np__string_service_oponent_profile_button_add_buddy_key)));
        button.setColor(getResources().getColor(R.color.np__palette_light_blue));
        button.setTextColor(getResources().getColor(R.color.np__white));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("NPA_OPPONENT_ADD_BUDDY_PRESSED");
                SessionManager.load();
                if (SessionManager.isLoggedIn()) {
                    final OpponentProfileFragment that = OpponentProfileFragment.this;
                    // The loading status stays until the request result arrives; hideStatus runs
                    // first on both outcomes.
                    that.showStatus(R.string.np__string_service_status_loading_label_key);
                    BuddyManager.getInstance().requestBuddy(getProfileData().userId, new BuddyManager.ResultCallback() {
                        @Override
                        public void onResult(boolean succeeded) {
                            that.hideStatus();
                            if (succeeded) {
                                // Success advances the relation: an incoming request becomes
                                // APPROVED and UNAVAILABLE becomes PENDING_OUTGOING_REQUEST. Any
                                // other value is left as it is.
                                if (relationStatus == BuddyManager.RelationStatus.PENDING_INCOMING_REQUEST) {
                                    relationStatus = BuddyManager.RelationStatus.APPROVED;
                                }
                                else if (relationStatus == BuddyManager.RelationStatus.UNAVAILABLE) {
                                    relationStatus = BuddyManager.RelationStatus.PENDING_OUTGOING_REQUEST;
                                }

                                // On success the button switches to the cancel-request state with
                                // its CancelRequestClickListener, so the next tap offers to
                                // withdraw the request.
                                button.setText(LocalizedStrings.getInstance().localize(
                                        getResources().getString(R.string.np__string_service_opponent_profile_button_cancel_outgoing_add_buddy_key)));
                                button.setColor(getResources().getColor(R.color.np__white));
                                button.setTextColor(getResources().getColor(R.color.np__black));
                                button.setOnClickListener(new CancelRequestClickListener(OpponentProfileFragment.this, button));

                                // The toast is submitted to Task.UI_THREAD_EXECUTOR instead of being
                                // shown inside this result callback.
                                Task.call(new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        // getActivity() is read when the callable runs on the UI
                                        // thread, not at the moment the request finished.
                                        ToastPresenter.showWithTitle(OpponentProfileFragment.this.getActivity(),
                                                ToastPresenter.ToastType.Buddies,
                                                LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_oponent_profile_button_add_buddy_notification_title_key)),
                                                LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_oponent_profile_button_add_buddy_notification_text_key)));
                                        return null;
                                    }
                                }, Task.UI_THREAD_EXECUTOR);
                                
                            } else {
                                // Failure leaves relationStatus and the button unchanged and shows
                                // the add-failed error.
                                that.showErrorStatus(R.string.np__string_service_oponent_profile_status_failed_to_add_buddy_label_key);
                            }
                        }
                    });
                } else {
                    // Logged-out users see the add-buddy sign-up dialog. Its onDone repeats the
                    // whole request flow above, with the same status updates, restyling and toast.
                    SignUpDialogs.showSignUp(SignUpDialogs.DialogType.ADD_BUDDY, getChildFragmentManager(), new SignUpDialogs.SignUpListener() {
                        @Override
                        public void onDone() {
                            final OpponentProfileFragment that = OpponentProfileFragment.this;
                            that.showStatus(R.string.np__string_service_status_loading_label_key);
                            BuddyManager.getInstance().requestBuddy(getProfileData().userId, new BuddyManager.ResultCallback() {
                                @Override
                                public void onResult(boolean succeeded) {
                                    that.hideStatus();
                                    if (succeeded) {
                                        if (relationStatus == BuddyManager.RelationStatus.PENDING_INCOMING_REQUEST) {
                                            relationStatus = BuddyManager.RelationStatus.APPROVED;
                                        }
                                        else if (relationStatus == BuddyManager.RelationStatus.UNAVAILABLE) {
                                            relationStatus = BuddyManager.RelationStatus.PENDING_OUTGOING_REQUEST;
                                        }

                                        button.setText(LocalizedStrings.getInstance().localize(
                                                getResources().getString(R.string.np__string_service_opponent_profile_button_cancel_outgoing_add_buddy_key)));
                                        button.setColor(getResources().getColor(R.color.np__white));
                                        button.setTextColor(getResources().getColor(R.color.np__black));
                                        button.setOnClickListener(new CancelRequestClickListener(OpponentProfileFragment.this, button));
                                        
                                        Task.call(new Callable<Void>() {
                                            @Override
                                            public Void call() throws Exception {
                                                ToastPresenter.showWithTitle(OpponentProfileFragment.this.getActivity(),
                                                        ToastPresenter.ToastType.Buddies,
                                                        LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_oponent_profile_button_add_buddy_notification_title_key)),
                                                        LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_oponent_profile_button_add_buddy_notification_text_key)));
                                                return null;
                                            }
                                        }, Task.UI_THREAD_EXECUTOR);
                                    } else {
                                        that.showErrorStatus(R.string.np__string_service_oponent_profile_status_failed_to_add_buddy_label_key);
                                    }
                                }
                            });
                        }
                    });

                }
            }
        });
    }
    
    @Override
    protected int getRank() {
        // Rank comes straight from the stored profile data.
        return getProfileData().rank;
    }
    
    @Override
    protected StreamBase createLoader() {
        // The stream loader is built for this opponent's user id.
        return new SingleGameStream(getProfileData().userId);
    }

    @Override
    protected String getTitleText() {
        return LocalizedStrings.getInstance().localize(
                getResources().getString(R.string.np__string_service_oponent_profile_title_key));
    }

    @Override
    protected void clearStatus() {
        // Ignored
    }

    @Override
    protected String getBuddiesButtonText() {
        return LocalizedStrings.getInstance().localize(
                getResources().getString(R.string.np__string_service_oponent_profile_button_buddies_key));
    }

    @Override
    protected String getMessagesButtonText() {
        return LocalizedStrings.getInstance().localize(
                getResources().getString(R.string.np__string_service_oponent_profile_button_messages_key));
    }

    @Override
    protected String getStreamTitleText() {
        // Fills the USER_NAME field of the localized stream label with the opponent's userName.
        return LabelFormatter.format(LocalizedStrings.getInstance().localize(
                getResources().getString(R.string.np__string_service_oponent_profile_label_stream_key)),
                LabelFormatter.Field.USER_NAME, getProfileData().userName);
    }

    @Override
    protected void reloadProfile(String userId) {
        // Opens another profile from this one. The loading status shows until ProfileDialogs
        // reports back, and only a failed load shows the fetch error. For the own id while logged
        // out, the result waits for the sign-up dialog's onDone.
        this.showStatus(R.string.np__string_service_status_loading_label_key);
        ProfileDialogs.showUserProfile(userId, getChildFragmentManager(), new ProfileDialogs.ProfileResultCallback() {
            @Override
            public void onResult(boolean succeeded) {
                hideStatus();
                if (!succeeded) {
                    showErrorStatus(R.string.np__string_service_opponent_profile_status_failed_to_fetch_label_key);
                }
            }
        });
    }
    
    @Override
    protected String getDisplayedEventName() {
        // Event name strings returned through these overrides all carry the NPA_OPPONENT_ prefix
        // used by the events this class logs itself.
        return "NPA_OPPONENT_DISPLAYED";
    }

    @Override
    protected String getCancelledEventName() {
        return "NPA_OPPONENT_CANCELLED";
    }

    @Override
    protected String getBuddiesPressedEventName() {
        return "NPA_OPPONENT_BUDDIES_PRESSED";
    }

    @Override
    protected String getMessagesPressedEventName() {
        return "NPA_OPPONENT_MESSAGES_PRESSED";
    }

    @Override
    protected String getProfileImageTappedEventName() {
       return "NPA_OPPONENT_PROFILE_IMAGE_TAPPED";
    }
}
