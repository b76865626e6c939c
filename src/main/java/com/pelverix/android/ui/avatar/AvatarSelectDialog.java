/*
 * Shows a full-screen dialog with a grid of avatars loaded from the web service and passes the
 * chosen avatar to a listener. onCreateView builds the grid over an empty adapter and wires the
 * done and back buttons. onStart then fills that adapter through listAvatars, and the fetching
 * flag keeps a second request from starting while one is running. Done calls the listener only
 * when an item is selected and then dismisses; back dismisses without calling the listener from
 * this class.
 */
package com.pelverix.android.ui.avatar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.network.ApiResponse;
import com.pelverix.android.network.ResponseCallback;
import com.pelverix.android.network.ResponseParseException;
import com.pelverix.android.network.WebServiceProvider;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.ui.auth.Avatar;
import com.pelverix.android.ui.dialog.BaseDialogFragment;
import com.pelverix.android.ui.elements.AvatarPickerAdapter;

import java.util.ArrayList;

/**
 * Holds the avatar display dialog.
 */
public final class AvatarSelectDialog extends BaseDialogFragment {

    /**
     * Called by the done button with the grid's selected avatar, which this class never passes as
     * null.
     */
    public static interface SelectListener {

        void onAvatarSelected(final Avatar avatar);
    }

    private GridView avatarGrid;
    /**
     * Created empty in onCreateView; its count of zero is what makes onStart fetch.
     */
    private AvatarPickerAdapter adapter;
    private ImageButton doneButton;
    private ImageButton backButton;
    private SelectListener listener;
    /** If true then we know we are in the middle of fetching the available avatar list */
    private boolean fetching = false;

    /**
     * Set the selection listener.
     * 
     * @param listener
     *            The listener.
     */
    public final void setListener(final SelectListener listener) {
        // Must be set before done is tapped, since the click handler calls it without a null
        // check.
        this.listener = listener;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the dialog
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Create the UI layout part
        final View view = inflater.inflate(R.layout.np__dialog_select_avatar, container, false);
        
        this.avatarGrid = (GridView)view.findViewById(R.id.np__credentials_select_avatar_gridView);
        this.adapter = new AvatarPickerAdapter(getActivity(), R.layout.np__layout_signup_select_avatar_grid_row, new ArrayList<Avatar>());
        this.avatarGrid.setAdapter(adapter);

        this.doneButton = (ImageButton)view.findViewById(R.id.np__credentials_select_avatar_profile_done_button);
        this.doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // With no selection the listener is skipped, but the approval is still logged and
                // the dialog still closes.
                if (null != adapter.getSelectedItem()) {
                    listener.onAvatarSelected(adapter.getSelectedItem());
                }

                Analytics.logEvent("NPA_AVATAR_SELECTOR_APPROVED");
                dismissDialog();
            }
        });

        this.backButton = (ImageButton)view.findViewById(R.id.np__credentials_select_avatar_profile_back_button);
        this.backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                Analytics.logEvent("NPA_AVATAR_SELECTOR_CANCELLED");
                dismissDialog();
            }
        });

        // The inflated layout is handed to the base class as the container, and the base class's
        // result becomes the dialog's view.
        return super.onCreateView(inflater, (ViewGroup)view, savedInstanceState);
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Fetch the avatars list if needed
        if (!fetching && 0 == adapter.getCount()) {
            // Reached only when no fetch is running and the grid is empty, so a restart after a
            // successful load does not fetch again.
            showProgress(R.string.np__string_service_status_loading_label_key);
            // Mark fetching
            fetching = true;

            WebServiceProvider.getInstance().listAvatars(new ResponseCallback() {
                
                @Override
                public final void onSuccess(final ApiResponse response) {
                    // Parse response
                    AvatarList avatarList = null;
                    try {
                        // A parse failure leaves avatarList null, so the grid keeps its current
                        // items.
                        avatarList = response.parse(AvatarList.class);

                    } catch (final ResponseParseException rpe) {
                        NPLog.e("fetch avatars failed to parse response with error: " + rpe);
                    }

                    if (null != avatarList) {
                        // Clearing first makes the response replace any earlier entries instead of
                        // adding duplicates.
                        adapter.clear();

                        for (final AvatarEntry entry : avatarList.getAvatars()) {
                            adapter.add(new Avatar(entry.getId(), entry.getUrl()));
                        }

                        // Update data
                        adapter.notifyDataSetChanged();
                    }

                    // Runs whether or not parsing succeeded, so the progress indicator is hidden
                    // after every successful response.
                    hideProgress();
                    fetching = false;
                }

                @Override
                public void onFailure(final Throwable e, final String responseBody, final Integer responseCode) {
                    NPLog.e("fetch avatars failed with error: " + e);

                    // The message replaces the spinner; with the grid still empty, the next
                    // onStart retries the fetch.
                    hideProgress();
                    showMessage(R.string.np__string_service_avatar_picker_status_failed_fetching_label_key);
                    // The grid stays empty, so the next onStart fetches again.
                    fetching = false;
                }
            });
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Logged on every resume, so one dialog can log this more than once.
        Analytics.logEvent("NPA_AVATAR_SELECTOR_DISPLAYED");
    }
}
