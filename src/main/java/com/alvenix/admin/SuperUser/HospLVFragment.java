/*
 * Fetches the hospital list from the server, shows it in a searchable list, and lets the user
 * open, remove or store hospitals. Two lists are kept: mAllData holds every hospital from the last
 * successful load, and mData holds what the list shows. The search box rebuilds mData from
 * mAllData through the adapter's setData. Selecting a row hands the hospital to the host activity
 * through OnHospSelectListener, which onAttach requires the host to implement. Removing a hospital
 * calls the server and, on success, reloads the whole list.
 */
package com.alvenix.admin.SuperUser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.ConfirmDialog;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HospLVFragment extends Fragment {
    private ListView mHospLV;
    /**
     * Rows shown by the adapter; list view positions index into this list, so filtering changes
     * which hospital a position refers to.
     */
    private List<Hospital> mData = new ArrayList<>();
    // full list from the server, used as the source when filtering
    private List<Hospital> mAllData = new ArrayList<>();

    /**
     * Host activity, cast in onAttach; row clicks report the chosen hospital through it.
     */
    private OnHospSelectListener mCallback;
    private HospListAdapter mHospLA;


    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // Fails at attach time with a clearer message when the host does not implement the
            // listener, rather than on the first row click.
            mCallback = (OnHospSelectListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHospSelectListener");
        }
    }

    public static HospLVFragment newInstance() {
        return new HospLVFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mView = (FrameLayout) inflater.inflate(R.layout.fragment_su_lv, container, false);

        ImageButton addBtn;
        ImageButton saveBtn;
        mHospLV = (ListView) mView.findViewById(R.id.sulvList);
        mHospLA = new HospListAdapter(getActivity());
        mHospLV.setAdapter(mHospLA);
        final EditText search = (EditText) mView.findViewById(R.id.search);
        // The load starts before the listeners are set; its result arrives in a callback that
        // replaces mData and refreshes the adapter.
        getHospFromServer();

        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Every keystroke refilters from the full list, so deleting characters widens the
                // results again.
                String ch = search.getText().toString();
                mHospLA.setData(ch);
                mHospLA.notifyDataSetChanged();
            }
        });

        addBtn = (ImageButton) mView.findViewById(R.id.refresh);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHospFromServer();
            }
        });

        saveBtn = (ImageButton) mView.findViewById(R.id.save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores mData, which is the list currently shown, so while a search is active
                // only the matching hospitals are saved.
                LocalStorage.getInstance().setAlvenixHospList(mData);
            }
        });

        mHospLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {
                // The position indexes mData, the filtered list, so it matches the row the user
                // sees.
                mCallback.onHospSelected(mData.get(position));

            }
        });

        // Applies an empty filter, which copies every hospital from mAllData into mData; before
        // the first load finishes mAllData is empty, so the list starts empty.
        mHospLA.setData("");
        mHospLA.notifyDataSetChanged();

        return mView;
    }

    /**
     * Reapplies an empty filter, showing every loaded hospital again.
     */
    void refresh() {
        mHospLA.setData("");
        mHospLA.notifyDataSetChanged();
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Requests the list with an empty JSON body and expects the hospitals under a "data" array in
     * the response. On success mData becomes the parsed list and mAllData a separate copy, so
     * later filtering can clear mData without losing hospitals. The search text is not reapplied,
     * so the full list shows until the next keystroke. The getActivity checks skip the toast when
     * the response arrives after the fragment has been detached.
     */
    void getHospFromServer(){
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.GET_SU_HOSP_LIST_URL);

        // Same date pattern that the detail fragment and the activity use, so licence dates parse
        // back to the values they were written from.
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        JSONObject json = new JSONObject();
        networkManager.request(urlParams.url, urlParams.method, null, json, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("HospNet", "JSON :" + response.toString());
                try {
                    JSONArray data1 = response.getJSONArray("data");
                    mData = gson.fromJson(data1.toString(), new TypeToken<List<Hospital>>(){}.getType());
                    mAllData = new ArrayList<>(mData);
                    mHospLA.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (getActivity() != null) Toast.makeText(getActivity(), "Could not load hospitals", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(int code, String error) {
                if (getActivity() != null) Toast.makeText(getActivity(), "Could not load hospitals", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends the hospital id as a query parameter appended to the URL, with an empty body, and
     * reloads the list on success so the removed row disappears.
     */
    void removeHospFromServer(String hospId){
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.REMOVE_SU_HOSP_URL);

        final Gson gson = new Gson();
        JSONObject json = new JSONObject();
        String query = "?hospId="+hospId;
        networkManager.request(urlParams.url + query, urlParams.method, null, json, urlParams.tag, new IResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.d("HospNet", "JSON :" + response.toString());
                if (getActivity() != null) Toast.makeText(getActivity(), "Hospital removed", Toast.LENGTH_LONG).show();

                getHospFromServer();
            }

            @Override
            public void onError(int code, String error) {
                if (getActivity() != null) Toast.makeText(getActivity(), "Could not remove hospital", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Adapter over the enclosing fragment's mData; it reads the field on every call, so a list
     * reassigned after a load is picked up on the next notifyDataSetChanged.
     */
    class HospListAdapter extends BaseAdapter {
        private static final String TAG = "HospPatList";
        private Activity activity;

        private LayoutInflater inflater = null;

        public HospListAdapter(Activity a) {
            activity = a;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the hospital; the click handlers read mData directly
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View vi, ViewGroup parent) {
            // Reuses a recycled row view when given one, so every field and the delete listener
            // are set again on each bind.
            if (vi == null) {
                vi = inflater.inflate(R.layout.list_common_delete, parent, false);
            }

            Hospital hosp = mData.get(position);

            TextView title = (TextView) vi.findViewById(R.id.title);
            title.setText(hosp.getName());

            TextView details = (TextView) vi.findViewById(R.id.details);
            // Details show the id, credit and licence validity formatted as dd/MM/yyyy, each on
            // its own line.
            details.setText(hosp.getHospId() + "\nCredit: " + hosp.getCredit() + "\nValidity: "
                    + Utils.sdfformat(sdf, hosp.getLicenceValidity() ));


            ImageButton deleteBtn = (ImageButton) vi.findViewById(R.id.delete);

            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Hospital clicked = mData.get(position);
                    final List<Hospital.Staff> staffList = clicked.getStaff();
                    // Hospitals with staff attached need confirmation before removal; others are
                    // removed right away.
                    if(staffList != null && staffList.size() > 0){
                        ConfirmDialog.show(getActivity(), "Remove Hospital?", "This hospitals has some staffs attached. Are you sure to delete?", false, new ConfirmDialog.OnConfirmationListener() {
                            @Override
                            public void onConfirmed() {
                                // Uses the hospital captured when the delete button was clicked.
                                removeHospFromServer(clicked.getHospId());
                            }

                            @Override
                            public void onConfirmedAll() {

                            }
                        });
                    }else{
                        removeHospFromServer(mData.get(position).getHospId());
                    }

                }
            });
            return vi;
        }

        /**
         * Rebuilds mData from the hospitals in mAllData whose names contain ch. The match is
         * case-sensitive, so "CITY" matches "CITY CARE" but "city" does not, and an empty ch keeps
         * every hospital. Iterating a copy of mAllData leaves the source list untouched while
         * mData is cleared and refilled.
         */
        public void setData(String ch) {
            List<Hospital> temp = new ArrayList(mAllData);
            mData.clear();
            for (Hospital item : temp) {
                if (item.getName().contains(ch)) {
                    mData.add(item);
                }
            }
        }
    }

    /**
     * Must be implemented by the activity that hosts this fragment; onAttach enforces this.
     */
    public interface OnHospSelectListener {
        public void onHospSelected(Hospital hosp);
    }
}
