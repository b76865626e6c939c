/*
 * Base dialog fragment shared by the sign-up screens. It sets a title-less themed style, gives
 * subclass layouts a shared background once they are laid out, and hides the system bars when the
 * dialog starts. It owns one reusable progress dialog, which showProgress displays only while the
 * fragment is attached to an activity. hideProgress removes it again, and so does stopping the
 * fragment. Alerts are delegated to DialogUtils, and showSoftInput raises the keyboard for a given
 * field after a post to the view.
 */
package com.pelverix.android.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelverix.android.R;
import com.pelverix.android.common.AppContextHolder;
import com.pelverix.android.localization.LocalizedStrings;

public class BaseDialogFragment extends DialogFragment {
    public interface ShowCallback {
    }

    public interface LayoutSizeListener {
        void onSizeChanged(int width, int height);
    }

    private ShowCallback showCallback;
    /**
     * Created on the first showProgress call and reused for later messages. hideProgress sets it
     * back to null, so the next call builds a new one.
     */
    private MessageDialog progressDialog = null;
    /**
     * Set by onAttach and cleared by onDetach; showProgress checks it so no progress dialog is
     * created while the fragment has no activity.
     */
    private boolean attached = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.NP__Theme_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses pass their inflated root as container, so that view gets the background and
        // is returned as the fragment view.
        applyBackground(container);
        
        return container;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        attached = true;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        
        attached = false;
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        // Stopping hides the progress dialog, so an update still running after the fragment stops
        // leaves no spinner on screen.
        hideProgress();
    }
    
    @SuppressLint({ "NewApi", "InlinedApi" })
    @Override
    public void onStart() {
        Dialog dialog = getDialog();
        Window window = dialog != null ? dialog.getWindow() : null;

        if (window != null) {
			// The window is unfocusable while super.onStart shows it, so the immersive flags can
			// be applied to the decor view before the window takes focus. The flag is cleared
			// afterwards so the dialog still receives input.
			window.setFlags(LayoutParams.FLAG_NOT_FOCUSABLE,
					LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        
        super.onStart();

        if (window != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View v = window.getDecorView();
                if (v != null) {
                    v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }

			window.clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }
    
    public void dismissDialog() {
        dismiss();
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
    
    public final void showProgress(int messageId) {
        if (!attached) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        String message = null;
        // A messageId of 0 or less gives a progress dialog with no message.
        if (messageId > 0) {
            message = LocalizedStrings.getInstance().localize(activity.getResources().getString(messageId));
        }
        showProgress(message);
    }
    
    private void showProgress(String message) {
        if (!attached || getActivity() == null) {
            return;
        }
        // An existing dialog only gets its text replaced. createProgressDialog already shows a new
        // dialog, so the isShowing check then skips a second show.
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        } else {
            progressDialog = DialogUtils.createProgressDialog(getActivity(), message);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
    
    public final void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public final void showMessage(int messageId) {
        showAlert(messageId, null);
    }
    
    public final void showAlert(int message, View.OnClickListener listener) {
        // Message-only alert: no title (0) and a single OK button whose press runs listener, which
        // may be null.
        showAlertWithButtons(0, message, R.string.np__string_service_general_button_ok_key, 0, listener, null);
    }
    
    public final void showAlertWithButtons(int title, int message, int primaryButton, int secondaryButton, View.OnClickListener primaryListener, View.OnClickListener secondaryListener) {
        DialogUtils.showAlertForResources(getActivity(), title, message, primaryButton, secondaryButton, primaryListener, secondaryListener);
    }
    
    public void openDialog(BaseDialogFragment fragment, String tag) {
        // Uses the child fragment manager so the new dialog belongs to this fragment.
        fragment.show(getChildFragmentManager(), tag, new ShowCallback() {
            
        });
    }
    
    public void show(FragmentManager manager, String tag, ShowCallback callback) {
        this.showCallback = callback;
        super.show(manager, tag);
    }
    
    protected final void showSoftInput(final EditText editText) {
        // Posting delays focus and keyboard until the view is attached and can take focus. The
        // application context is used if the fragment has lost its activity by then.
        editText.post(new Runnable() {
            @Override
            public final void run() {
                editText.requestFocusFromTouch();
                Context context = getActivity();
                if (context == null) {
                    context = AppContextHolder.getInstance().getContext();
                }

                if (context != null) {
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    @SuppressLint("NewApi")
    protected void applyBackground(final View view) {
        // The width and height are ignored; the layout callback only delays setting the background
        // until the view has been laid out.
        whenLaidOut(view, new LayoutSizeListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                Drawable background = BackgroundProvider.getInstance().getBackgroundDrawable();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackgroundDrawable(background);
                } else {
                    view.setBackground(background);
                }
            }
        });
    }

    @SuppressLint("NewApi")
    protected final void whenLaidOut(final View v, final LayoutSizeListener listener) {
        ViewTreeObserver vto = v.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself after the first layout pass, so onSizeChanged runs
                // once per whenLaidOut call. The older removal method is used before Jelly Bean.
                listener.onSizeChanged(v.getWidth(), v.getHeight());
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }
}
