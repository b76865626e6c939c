package com.pelverix.android.ui.elements;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps its items ordered by compareItems(). Every change re-sorts through notifyDataSetChanged, so the
 * order or index an item was added at lasts only until that call.
 */
public abstract class SortedArrayAdapter<T> extends BaseAdapter {
    
    /** Lock used for modification of the underlying data. */
    private final Object lock = new Object();
    
    /** The source data for the adapter. */
    private final List<T> items = new ArrayList<T>();
    
    /** Instance of Layout Inflater used to generate cells for the list. */
    protected LayoutInflater layoutInflater;
    
    /**
     * Constructor.
     * 
     * @param context  The Context of the application, used for Layout Inflation.
     */
    public SortedArrayAdapter(Context context) {
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Add a Collection of items to the end of the List backing the Adapter.
     * 
     * @param items  The data to be added.
     */
    public final void addAll(Collection<T> items) {
        // A null collection is ignored and no change is notified.
        if (items == null) {
            return;
        }
        
        synchronized (this.lock) {
            this.items.addAll(items);
        }
        
        this.notifyDataSetChanged();
    }
    
    /**
     * Add an item to the end of the List backing this Adapter.
     * 
     * @param item  The item to add.
     */
    public final void add(T item) {
        synchronized (this.lock) {
            this.items.add(item);
        }
        
        this.notifyDataSetChanged();
    }
    
    /**
     * Inserts the specified object at the specified index in the
     * array.  An index smaller than 0 puts the object at the start
     * of the list, an index larger than the size of the list puts
     * it at the end.
     *
     * @param item      the object to insert into the array.
     * @param index     the index at which the object must be inserted.
     */
    public final void insert(T item, int index) {
        synchronized (this.lock) {
            if (index < 0) {
                this.items.add(0, item);
            } else if (index > this.items.size()) {
                this.items.add(item);
            } else {
                // The index is clamped to the range 0 to size, e.g. -3 becomes 0. The sort in
                // notifyDataSetChanged then moves the item to its ordered place.
                this.items.add(index, item);
            }
        }
        
        this.notifyDataSetChanged();
    }
    
    /**
     * Removes an item from the list.
     * 
     * @param item  The item to remove.
     */
    public final void remove(T item) {
        
        // Only the first item equal by equals() is removed. An absent item leaves the list
        // unchanged, but observers are still notified.
        if (item == null) {
            return;
        }
        
        synchronized (this.lock) {
            this.items.remove(item);
        }
        
        this.notifyDataSetChanged();
    }
    
    /**
     * Clear all of the data in the list.
     */
    public final void clear() {

        synchronized (this.lock) {
            this.items.clear();
        }
        
        this.notifyDataSetChanged();
    }
    
    /**
     * Compares two items to sort the list.
     * Returns < 0, lhs is less than rhs.
     * Returns == 0, lhs is same as rhs.
     * Returns > 0, lhs is greater than rhs.
     * 
     * @param lhs  The left value to compare.
     * @param rhs  The right value to compare.
     * 
     * @return An integer specifying left-hand and right-hand item order.
     */
    protected abstract int compareItems(T lhs, T rhs);
    
    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return this.items.size();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public T getItem(int position) {
        return this.items.get(position);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes whenever sorting moves it.
        return position;
    }
    
    /*
     * (non-Javadoc)
     * @see android.widget.BaseAdapter#notifyDataSetChanged()
     */
    @Override
    public void notifyDataSetChanged() {
        
        // Sort the data.
        Collections.sort(this.items, new Comparator<T>() {

            @Override
            public int compare(T lhs, T rhs) {
                // Collections.sort is stable, so items that compare as equal keep their insertion
                // order.
                return SortedArrayAdapter.this.compareItems(lhs, rhs);
            }
        });
        
        // Sorting runs first, so observers notified here already see the ordered list.
        super.notifyDataSetChanged();
    }
}
