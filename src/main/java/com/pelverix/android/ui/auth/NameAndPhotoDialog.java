/*
 * Dialog that lets the user set a display name and a profile picture. showForName stores the
 * result listener and a default name cut from an email-style value, then shows the fragment.
 * onCreateView wires the name field, the Done button (handled by DoneClickListener, which reads
 * the package-private fields), the photo view and a cancel button. Tapping the photo opens a
 * context menu built by AvatarEditMenu. Its callbacks keep either an uploaded photo file or a
 * preset avatar, clearing the other each time. Every close routed through dismissDialog notifies
 * the result listener first.
 */
package com.pelverix.android.ui.auth;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.ProfileManager;
import com.pelverix.android.ui.avatar.AvatarEditMenu;
import com.pelverix.android.ui.dialog.BaseDialogFragment;

import java.io.File;

public final class NameAndPhotoDialog extends BaseDialogFragment {
    public interface ResultListener {
        public void onComplete();
    }
    
    private static final CharSequence emailSeparator = "@";

    /**
     * Package-private so DoneClickListener can read the typed name, the chosen photo file or
     * avatar, and the default name when Done is pressed.
     */
    EditText nameInput;
    File photoFile;
    Avatar avatar;
    String defaultName;
    private ResultListener resultListener;

    private TextView titleView;
    private Button doneButton;
    private NPCircularImageView photoView;
    private AvatarEditMenu photoMenu = null;
    private ImageButton cancelButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.np__dialog_registration_name_and_photo, container, false);

        titleView = (TextView) rootView.findViewById(R.id.np__credentials_email_form_title);
        titleView.setText(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_signup_profile_description_key)));
        nameInput = (EditText) rootView.findViewById(R.id.np__credentials_email_form_email_text_box);
        // showForName sets defaultName before calling show, so the value is already in place when
        // the view is created here.
        nameInput.setHint(defaultName);
        
        doneButton = (Button) rootView.findViewById(R.id.np__credentials_email_form_action_button);
        doneButton.setText(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_signup_profile_button_done_key)));
        doneButton.setOnClickListener(new DoneClickListener(this));

        photoView = (NPCircularImageView) rootView.findViewById(R.id.np__credentials_email_form_profile_picture);
        photoView.setVisibility(View.VISIBLE);
        photoView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The view must be registered for a context menu before openContextMenu, otherwise
                // onCreateContextMenu is not called for it.
                NameAndPhotoDialog.this.registerForContextMenu(v);
                NameAndPhotoDialog.this.getActivity().openContextMenu(v);
            }
        });

        cancelButton = (ImageButton) rootView.findViewById(R.id.np__credentials_signup_profile_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Analytics.logEvent("NPA_REPORT_NAME_AND_PHOTO_CHANGE_PHOTO_CANCELLED");
                dismissDialog();
            }
        });

        showSoftInput(nameInput);
        // The base class applies the shared background to rootView once it is laid out, and
        // returns it as this fragment's view.
        return super.onCreateView(inflater, (ViewGroup) rootView, savedInstanceState);
    }

    /**
     * Notifies the result listener before dismissing. Both the cancel button and a successful
     * update in DoneClickListener close the dialog this way, so the listener fires in either case.
     */
    @Override
    public final void dismissDialog() {
        if (resultListener != null) {
            resultListener.onComplete();
        }
        dismiss();
    }

    public final void showForName(FragmentManager fm, String tag, String defaultName, ResultListener listener) {
        this.resultListener = listener;
        // Only the part before the first "@" is kept, so "abc@def" gives "abc". A name without "@"
        // leaves defaultName unchanged.
        if (defaultName.contains(emailSeparator)) {
            this.defaultName = defaultName.substring(0, defaultName.indexOf(emailSeparator.toString()));
        }
        
        super.show(fm, tag);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // The menu and its listener are built on the first open and reused afterwards. Only
        // populateMenu runs on every later open, so the change-photo event is logged once per
        // dialog instance.
        if (photoMenu == null) {
            Analytics.logEvent("NPA_REPORT_NAME_AND_PHOTO_CHANGE_PHOTO");
            NPUserProfile.ProfileOptions avatarSource = ProfileManager.getInstance().getCurrentProfile().avatarSource;
            
            photoMenu = new AvatarEditMenu(getActivity(), getChildFragmentManager(), avatarSource, new AvatarEditMenu.Listener() {
                @Override
                public void onAvatarReady(File avatarFile, Bitmap avatarBitmap) {
                    Analytics.logEvent("NPA_REPORT_NAME_AND_PHOTO_CHANGE_PHOTO_UPLOAD_IMAGE");
                    photoView.setImageDrawable(new BitmapDrawable(getResources(), avatarBitmap));
                    // Clearing avatar makes the uploaded file the only picture choice passed to
                    // the profile update.
                    photoFile = avatarFile;
                    avatar = null;
                }

                @Override
                public void onAvatarChosen(Avatar avatar) {
                    Analytics.logEvent("NPA_REPORT_NAME_AND_PHOTO_CHANGE_PHOTO_SET_AVATAR");
                    ImageLoader.getInstance().loadImage(avatar.getImageUrl(), photoView);
                    // Clearing photoFile makes the preset avatar replace any earlier upload.
                    NameAndPhotoDialog.this.avatar = avatar;
                    photoFile = null;
                }
                
                @Override
                public void onCancel() {
                    Analytics.logEvent("NPA_REPORT_NAME_AND_PHOTO_CHANGE_PHOTO_CANCELLED");
                }
            });
        }
        
        photoMenu.populateMenu(menu);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Analytics.logEvent("NPA_REPORT_NAME_AND_PHOTO_DISPLAYED");
    }
}
