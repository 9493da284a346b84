/*
 * Shows the current hospital's staff in a searchable list read from the local PatientDb, and
 * fetches the list through AdminManager when it is empty or when the user asks. The fragment's
 * mData is shared with the inner adapter: setData and the server callback replace it, and the
 * adapter reads it for row counts, rows and delete clicks, so each replacement is followed by
 * notifyDataSetChanged. Adding staff asks for a name, builds a registration request from the
 * stored hospital and a random password, and reloads on success. Row taps go to the host activity
 * through OnNurseSelectListener.
 */
package com.alvenix.admin.Setting.hospStaff;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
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

import com.alvenix.admin.AlertInputDialogGeneral;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.AdminManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Nurse;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.json.NurseRegistrationResquest;
import com.alvenix.admin.engine.util.Utils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class hospNurseListViewFragment extends Fragment {
    /**
     * Alphabet for generated passwords: it has 32 characters, so each pick is an index from 0 to
     * 31.
     */
    private static final String PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyz23456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Shared with HospNurseListAdapter and replaced as a whole by setData and by
     * refreshFromServer's success callback, never edited in place.
     */
    private List<Nurse> mData = new ArrayList<>();
    private ListView mNurseList;
    /**
     * Read once when the fragment object is built, so LocalStorage must already hold a nurse by
     * then; the row whose ID equals this one gets no delete button.
     */
    private String self = LocalStorage.getInstance().getNurse().getNurId();
    private OnFragmentInteractionListener mListener;
    private HospNurseListAdapter mHospNurseListAdapter;
    private OnNurseSelectListener mCallback;

    public static hospNurseListViewFragment newInstance() {
        hospNurseListViewFragment fragment = new hospNurseListViewFragment();
        return fragment;
    }
    @Override
    public void onAttach(Activity context){
        super.onAttach(context);
        try {
            // The host activity must implement OnNurseSelectListener, otherwise attaching fails
            // with a ClassCastException that names the activity.
            mCallback = (hospNurseListViewFragment.OnNurseSelectListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnNurseSelectListener");
        }
    }


    public hospNurseListViewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout v = (FrameLayout) inflater.inflate(R.layout.fragment_hosp_nurse_list, container, false);
        mNurseList = (ListView) v.findViewById(R.id.nurseList);
        mHospNurseListAdapter =new HospNurseListAdapter(getActivity());
        mNurseList.setAdapter(mHospNurseListAdapter);
        final EditText search = (EditText)v.findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke re-queries the database with the whole current text, not just
                // the changed part.
                String term = search.getText().toString();
                mHospNurseListAdapter.setData(term);
                mHospNurseListAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ImageButton add = (ImageButton)v.findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addHospStaff();
            }
        });

        ImageButton refresh = (ImageButton)v.findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshFromServer();
            }
        });
        mNurseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the filtered mData that the adapter is showing, so the nurse
                // passed on matches the tapped row.
                mCallback.onNurseSelected(mData.get(position));
            }
        });
        // The first load uses an empty term, which returns all local staff; if there are none,
        // setData starts a server fetch.
        mHospNurseListAdapter.setData("");
        mHospNurseListAdapter.notifyDataSetChanged();
        return v;
    }
    /**
     * Flow: a name dialog, then a request built from the stored hospital, then asynchronous
     * registration; the generated password is shown to the user only in the success toast.
     */
    void addHospStaff(){
        final NurseRegistrationResquest regReq = new NurseRegistrationResquest() ;
        final Hospital hosp = LocalStorage.getInstance().getHospital();
        AlertInputDialogGeneral.show(getActivity(), "Enter Staff Name", new AlertInputDialogGeneral.OnInputListener() {
            @Override
            public void onItemInput(String nurseName) {
                final String password = newPassword();
                regReq.setName(nurseName);
                regReq.setPassword(password);
                // The user name is the entered name, an underscore and the lower-cased hospital
                // ID, followed by the fixed domain; for example, the name ward1 with hospital ID
                // HX2 gives ward1_hx2 before the domain.
                regReq.setUser(nurseName + "_" + hosp.getHospId().toLowerCase() + "@cloud.example");
                regReq.setPhone("123");
                regReq.setLocation(hosp.getPlace());
                regReq.setHospId(hosp.getHospId());
                regReq.setHospName(hosp.getName());
                regReq.setHospPlace(hosp.getPlace());

                AdminManager.getInstance().registerNurse(regReq, false, new IAsyncResponse() {
                    @Override
                    public void onResponse(Object response) {
                        Utils.dismissProgressDialog();
                        // Reloads all staff from the local database; if that list is still empty,
                        // setData falls back to a server fetch.
                        refresh();
                        // The callback may arrive after the fragment is detached, when
                        // getActivity() is null, so the toast is skipped then.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "Default password is " + password,
                                    Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(int errorCode, final String errorMessage) {
                        Utils.dismissProgressDialog();
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "Error registering staff " + errorMessage,
                                    Toast.LENGTH_LONG).show();
                    }
                });
                // Any progress dialog still showing is closed before the new one opens; the
                // response callbacks close this one.
                Utils.dismissProgressDialog();
                Utils.showProgressDialog(getActivity(), "Registering...",
                        "Registering admin details...");
            }
        });

    }

    /**
     * Builds a 10-character password with SecureRandom: each of the 10 steps draws nextInt(32) and
     * appends the character at that index, which gives 32^10 = 2^50 possible passwords.
     */
    private static String newPassword() {
        StringBuilder sb = new StringBuilder(10);
        for (int i = 0; i < 10; i++) {
            sb.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * Does nothing until onCreateView has created the adapter; otherwise reloads all staff with an
     * empty term, which also drops any filter the search box had applied.
     */
    public void refresh() {
        if(mHospNurseListAdapter!= null) {
            mHospNurseListAdapter.setData("");
            mHospNurseListAdapter.notifyDataSetChanged();
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    class HospNurseListAdapter extends BaseAdapter {
        private static final String TAG = "HospPatList";

        public HospNurseListAdapter(Activity activity) {
            super();
            this.activity = activity;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private Activity activity;
        private LayoutInflater inflater = null;

        @Override
        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(final int position, View vi, ViewGroup parent) {
            // Rows are recycled: the given view is reused when present, so each branch below sets
            // the text and the delete button's visibility for this position.
            View v = vi;
            if (v == null) {
                v = inflater.inflate(R.layout.list_common_delete, parent,
                        false);
            }
            TextView nurse = (TextView) v.findViewById(R.id.title);
            // A nurse with no name gets a blank row without its delete button.
            if(mData.get(position).getName() == null) {
                nurse.setText("");
                ((TextView) v.findViewById(R.id.details)).setText("");
                v.findViewById(R.id.delete).setVisibility(View.INVISIBLE);
                return v;
            }
            nurse.setText(mData.get(position).getName().toUpperCase());
            TextView details = (TextView) v
                    .findViewById(R.id.details);
            ImageButton delete = (ImageButton) v.findViewById(R.id.delete);
            // The delete button is shown only for other users whose type is not SU, so the
            // logged-in nurse and SU users cannot be removed from this list.
            if(!mData.get(position).getNurId().equals(self) &&
                    !Utils.getUserTypeForGivenNurse(mData.get(position)).equals("SU")) {
                delete.setVisibility(View.VISIBLE);

            }else{
                delete.setVisibility(View.INVISIBLE);
            }
            // The listener is bound again on each call so that a recycled row deletes the nurse at
            // its current position.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeNurse(mData.get(position).getNurId());
                }
            });
            // The details text has two lines: the ID, then the user name.
            final String nurId = "ID:" + mData.get(position).getNurId();

            final String userName = "\nUserName:" + mData.get(position).getUser();
            details.setText(nurId + userName);

            return v;
        }

        public void setData(String search) {
            // An empty local result for an empty term starts a server fetch. Its success callback
            // reloads the full list from the local database.
            mData = PatientDb.getInstance().getHospNurseList(search);
            if((mData == null || mData.size() == 0) && "".equals(search)){
                refreshFromServer();
            }
        }

    }
    public interface OnNurseSelectListener {
        void onNurseSelected(Nurse nur);
    }

    /**
     * Fetches the hospital's staff through AdminManager; on success the full list is read again
     * from the local database, with no search term applied, and shown.
     */
    void refreshFromServer(){
        AdminManager.getInstance().getNurseListForHosp(LocalStorage.getInstance().getHospital().getHospId(), new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                // The adapter is null until onCreateView runs, so a response that arrives earlier
                // only dismisses the dialog.
                if (mHospNurseListAdapter != null) {
                    mData = PatientDb.getInstance().getHospNurseList("");
                    mHospNurseListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Utils.dismissProgressDialog();
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Error refreshing data "+ errorMessage, Toast.LENGTH_LONG).show();
            }
        });
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(getActivity(), "Refreshing", "Refreshing Nurse list ");
    }
    /**
     * Asks the server to remove the nurse with this ID and reloads the list on success; an error
     * shows a toast only while the fragment is still attached.
     */
    void removeNurse(String nurId){
        AdminManager.getInstance().removeNurse(nurId, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                refresh();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Utils.dismissProgressDialog();
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Error removing nurse "+ errorMessage, Toast.LENGTH_LONG).show();
            }
        });
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(getActivity(), "Refreshing", "Refreshing Nurse list ");
    }

}
