/*
 * Adapts a list of report reasons to one full-width button per row, styled from the report-player
 * resources. A click on a row's button hands that button and its reason to the listener given at
 * construction, which decides what the selection means.
 */
package com.pelverix.android.ui.profile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;

import com.pelverix.android.R;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.ui.elements.SortedArrayAdapter;

public final class ReportReasonAdapter extends SortedArrayAdapter {
    public interface ReportReasonListener {
        public void onReasonSelected(Button button, NPUserProfile.ReportReason reason);
    }
    
    private Activity activity;
    private ReportReasonListener reportListener;
    
    public ReportReasonAdapter(Activity activity, ReportReasonListener reportListener) {
        super(activity);
        
        this.activity = activity;
        this.reportListener = reportListener;
    }
    
    /**
     * Returns 0 for every pair, so no reason ranks above another.
     */
    @Override
    protected int compareItems(Object object1, Object object2) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Items must be ReportReason objects, or this cast fails. The recycled view passed in is
        // ignored, so a new Button is built on every call.
        final NPUserProfile.ReportReason reason = (NPUserProfile.ReportReason)getItem(position);
        final Button button = new Button(activity);
        button.setText(reason.text);
        button.setBackground(activity.getResources().getDrawable(R.drawable.np__report_user_button_selector));
        button.setTextColor(activity.getResources().getColor(R.color.np__report_player_button_inactive_text_color));
        // getDimension returns a float in pixels, and the cast truncates it.
        int height = (int)activity.getResources().getDimension(R.dimen.np__report_player_button_height);
        
        button.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));        
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener the click does nothing.
                if (reportListener != null) {
                    reportListener.onReasonSelected(button, reason);
                }
            }
        });
        
        return button;
    }

}
