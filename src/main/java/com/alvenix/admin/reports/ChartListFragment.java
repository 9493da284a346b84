/*
 * Fills the list from the fixed REPORTS array through a one-line-per-row adapter once the activity
 * exists, and sends the chosen string to the host, which is cast to the listener on attach.
 */
package com.alvenix.admin.reports;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The list of consultation reports; a tap hands the report's name to the host.
 */
public class ChartListFragment extends ListFragment {

    private static final String[] REPORTS = {"Consult Bill", "Consult Count"};
    private OnChartSelectedListener mListener;

    public interface OnChartSelectedListener {
        void onSelected(String type);
    }

    /**
     * The param argument is ignored, and every call returns a new fragment.
     */
    public static ChartListFragment newInstance(String param) {
        return new ChartListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnChartSelectedListener; any other host fails here with a
        // ClassCastException when the fragment attaches.
        mListener = (OnChartSelectedListener) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, REPORTS));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes the adapter built from REPORTS, so it always falls within the array.
        mListener.onSelected(REPORTS[position]);
    }
}
