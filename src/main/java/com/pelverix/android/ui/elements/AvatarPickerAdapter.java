package com.pelverix.android.ui.elements;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.ui.auth.Avatar;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows avatar pictures and tracks one tapped selection. The selected picture gets a dark blue
 * border, and the previously selected one goes back to white.
 */
public final class AvatarPickerAdapter extends ArrayAdapter<Avatar> {
    /** The context that created this adapter. */
    private Context context;
    
    /** The resource ID for the layout file containing a layout to use
     * when creating views. */
    private int layoutResId;
    
    /** The list containing the data to present. */
    private List<Avatar> items = new ArrayList<Avatar>();
    
    /** The currently selected image. */
    private NPCircularImageView selectedAvatar = null;
    
    /** The position of the currently selected item. */
    private int selectedPosition;
    
    /**
     * Constructor.
     * 
     * @param context          The context used to inflate the item views.
     * @param textViewResId    The layout resource used for each item.
     * @param items            The objects to represent in the list.
     */
    public AvatarPickerAdapter(Context context, int textViewResId, List<Avatar> items) {
    	super(context, textViewResId, items);
    	
    	this.layoutResId = textViewResId;
    	this.context = context;
    	this.items = items;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        if (convertView == null) {
            // The context is cast to Activity, so the adapter must be built with an Activity
            // context; any other context type throws ClassCastException here.
            view = ((Activity) this.context).getLayoutInflater().inflate(this.layoutResId, parent, false);
            // The holder is final so the click listener can read it. Because it reads
            // holder.position at tap time, a recycled view reports the position it shows now.
            final ViewHolder holder = new ViewHolder();
            viewHolder = holder;
            viewHolder.picture = (NPCircularImageView) view.findViewById(R.id.np__credentials_signup_select_avatar_picture);
            viewHolder.picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedAvatar != null) {
                        selectedAvatar.setBorderColor(context.getResources().getColor(R.color.np__white));
                    }
                    
                    selectedAvatar = (NPCircularImageView) v;
                    selectedAvatar.setBorderColor(context.getResources().getColor(R.color.np__palette_dark_blue));
                    // This is the position the view is currently bound to, not the position it was
                    // first created for.
                    selectedPosition = holder.position;
                    
                    Analytics.logEvent("NPA_AVATAR_SELECTOR_TAPPED_ITEM");
                }
            });
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // A recycled view now shows this position.
        viewHolder.position = position;
        // The border follows the selected position, not the view that was tapped.
        final boolean selected = (selectedAvatar != null) && (position == selectedPosition);
        viewHolder.picture.setBorderColor(context.getResources().getColor(selected ? R.color.np__palette_dark_blue : R.color.np__white));
        if (selected) {
            selectedAvatar = viewHolder.picture;
        }

        // Show the avatar picture.
        Avatar item = this.items.get(position);
        ImageLoader.getInstance().loadImage(item.getImageUrl(), viewHolder.picture);
        
        return view;
    }
    
    /**
     * Before any tap, and so with an empty list, nothing is selected and this returns null.
     */
    public final Avatar getSelectedItem() {
    	return (this.selectedAvatar == null) ? null : this.items.get(this.selectedPosition);
    }

    /**
     * Used to recycle views when scrolling.
     */
    static final class ViewHolder {
        NPCircularImageView picture;
        int position;
    }
}
