/*
 * Lists the entries of one settings module and reports a tapped entry to the host activity. The
 * module id comes from the arguments set by newInstance, or from refresh. The inner adapter
 * rebuilds the shared mData list for that id, and each row shows one entry as its title. Only
 * "DATASYNC" has entries, and any other id leaves the list empty. The host activity must implement
 * SettingViewFragmentListener to receive the module id and the tapped entry's text.
 */
package com.alvenix.admin.Setting.dataSync;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.admin.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ViewFragment extends Fragment {
    private static final String MODULE = "module";
    /**
     * Must be non-null before setData runs, since a switch on a null String throws.
     */
    private String mModuleId;
    /**
     * Shared by the adapter and the click listener and rebuilt in place, so a row's position
     * indexes its entry.
     */
    private List<String> mData = new ArrayList<>();
    private ListView SettingList;
    private SettingViewFragmentListener mCallback;
    private SettingListAdapter mSettingListAdapter;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a ClassCastException naming the activity when the activity does not
            // implement the listener.
            mCallback = (SettingViewFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SettingViewFragmentListener");
        }
    }

    public static ViewFragment newInstance(String moduleId) {
        ViewFragment fragment = new ViewFragment();
        Bundle args = new Bundle();
        args.putString(MODULE, moduleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mModuleId = getArguments().getString(MODULE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_pharma_stock_list, container, false);
        SettingList = (ListView) view.findViewById(R.id.stocklist);
        mSettingListAdapter = new SettingListAdapter(getActivity());
        SettingList.setAdapter(mSettingListAdapter);
        SettingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the entry text at the tapped position, not an id.
                mCallback.onSettingItemSelected(mModuleId, mData.get(position));
            }
        });
        // Runs after the adapter is attached, so notifyDataSetChanged redraws the list.
        mSettingListAdapter.setData();

        // The reused layout's search field is hidden because this list has nothing to search.
        view.findViewById(R.id.patSearch).setVisibility(View.GONE);

        return view;
    }

    /**
     * Also updates the arguments so a recreated fragment keeps the new id; before onCreateView no
     * adapter exists, so only the id is stored.
     */
    public void refresh(String moduleId) {
        mModuleId = moduleId;
        if (getArguments() != null)
            getArguments().putString(MODULE, moduleId);
        if (mSettingListAdapter != null)
            mSettingListAdapter.setData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface SettingViewFragmentListener {
        void onSettingItemSelected(String moduleId, String mSettingId);
    }

    class SettingListAdapter extends BaseAdapter {
        private static final String TAG = "SettingListAdapter";
        private LayoutInflater inflater = null;
        private Activity activity;

        public SettingListAdapter(Activity activity) {
            this.activity = activity;
            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the entry; the click listener reads mData directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given; details are set to empty so no old text
            // stays.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.list_common, parent, false);
            String data = mData.get(position);
            ((TextView) convertView.findViewById(R.id.title)).setText(data);
            ((TextView) convertView.findViewById(R.id.details)).setText("");
            return convertView;
        }

        /**
         * Clears first so repeated calls never duplicate entries; any id other than "DATASYNC"
         * ends with an empty list.
         */
        public void setData() {
            mData.clear();
            switch (mModuleId) {
                case "DATASYNC":
                    dataSyncSetData();
                    break;
                default:
            }
            notifyDataSetChanged();
        }

        void dataSyncSetData() {
            mData.add("SYNC TIME SETTING");
            mData.add("CLEAR CACHE");

        }

    }

}
