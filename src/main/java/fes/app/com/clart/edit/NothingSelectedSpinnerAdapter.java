/*
 * Wraps another spinner adapter so a spinner can start with a prompt row that is not a real
 * choice. Every position above 0 is shifted down by EXTRA before it reaches the wrapped adapter.
 * Data-set observers go straight to the wrapped adapter, so its changes redraw the spinner.
 */
package fes.app.com.clart.edit;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * Puts a "nothing selected" row in front of another adapter's rows: row 0 shows the given layout
 * and its item is null, row i shows the wrapped adapter's row i-1.
 */
public class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter {

    /**
     * The number of prompt rows placed in front; every index shift uses it.
     */
    protected static final int EXTRA = 1;
    protected SpinnerAdapter adapter;
    protected int nothingSelectedLayout;
    protected LayoutInflater layoutInflater;

    public NothingSelectedSpinnerAdapter(SpinnerAdapter spinnerAdapter, int nothingSelectedLayout, Context context) {
        this.adapter = spinnerAdapter;
        this.nothingSelectedLayout = nothingSelectedLayout;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return layoutInflater.inflate(nothingSelectedLayout, parent, false);
        }
        // the rows are of two kinds, so a recycled view is not handed on
        return adapter.getView(position - EXTRA, null, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return layoutInflater.inflate(nothingSelectedLayout, parent, false);
        }
        return adapter.getDropDownView(position - EXTRA, null, parent);
    }

    @Override
    public int getCount() {
        // Example: a wrapped adapter with 3 rows gives a count of 4, the prompt plus rows 0 to 2.
        return adapter.getCount() + EXTRA;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : adapter.getItem(position - EXTRA);
    }

    @Override
    public long getItemId(int position) {
        // The prompt row's id is 0 - EXTRA = -1.
        return position >= EXTRA ? adapter.getItemId(position - EXTRA) : position - EXTRA;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type is reported even though the prompt looks different. This holds because
        // convertView is never passed on and the prompt is always inflated fresh.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        // Emptiness follows the wrapped adapter, so a spinner holding only the prompt row still
        // reports itself empty.
        return adapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because the prompt row at 0 is disabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // the prompt row can't be chosen
        return position != 0;
    }
}
