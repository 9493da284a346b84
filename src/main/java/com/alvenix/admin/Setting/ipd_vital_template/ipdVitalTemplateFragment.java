/*
 * Lists the current hospital's vital templates from the local PatientDb and lets the user add,
 * hide or delete them. It reuses the staff-list layout with the search box hidden. The inner
 * adapter reads the fragment's mData, which setData replaces from the database and which a server
 * fetch refills when it comes back empty. Adding goes through a three-field dialog and then
 * vitalUtils.addVitalTemplate. Deleting offers a choice between hiding the template, which removes
 * it from the local database only, and deleting it on the server. Each successful change calls
 * refresh, which reads the database again and notifies the adapter.
 */
package com.alvenix.admin.Setting.ipd_vital_template;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.util.Utils;
import com.alvenix.admin.vitals.vitalTemplate;
import com.alvenix.admin.vitals.vitalUtils;

import java.util.ArrayList;
import java.util.List;

public class ipdVitalTemplateFragment extends Fragment {
    /**
     * Shared with the adapter and replaced as a whole by setData.
     */
    private List<vitalTemplate> mData = new ArrayList<>();
    private ListView mVitalTemplateList;
    private OnFragmentInteractionListener mListener;
    private IpdVitalTemplateListAdapter mIpdVitalTemplateListAdapter;


    public static ipdVitalTemplateFragment newInstance() {
        ipdVitalTemplateFragment fragment = new ipdVitalTemplateFragment();
        return fragment;
    }



    public ipdVitalTemplateFragment() {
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
        // The view IDs come from the shared staff-list layout; nurseList is the list view that
        // holds the templates here.
        mVitalTemplateList = (ListView) v.findViewById(R.id.nurseList);
        mIpdVitalTemplateListAdapter =new IpdVitalTemplateListAdapter(getActivity());
        mVitalTemplateList.setAdapter(mIpdVitalTemplateListAdapter);
        final EditText search = (EditText)v.findViewById(R.id.search);
        // Templates are not filtered, so the layout's search box is hidden.
        search.setVisibility(View.GONE);
        ImageButton add = (ImageButton)v.findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vitalTemplateInput();
            }
        });
        ImageButton refresh = (ImageButton)v.findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshFromServer();
            }
        });

        // Initial load; an empty local result starts a server fetch.
        mIpdVitalTemplateListAdapter.setData();
        mIpdVitalTemplateListAdapter.notifyDataSetChanged();
        return v;
    }

    /**
     * Does nothing until onCreateView has built the adapter; otherwise reads the current
     * hospital's templates again and redraws the list.
     */
    public void refresh() {
        if(mIpdVitalTemplateListAdapter!= null) {
            mIpdVitalTemplateListAdapter.setData();
            mIpdVitalTemplateListAdapter.notifyDataSetChanged();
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

    class IpdVitalTemplateListAdapter extends BaseAdapter {
        private static final String TAG = "HospPatList";

        public IpdVitalTemplateListAdapter(Activity activity) {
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
            // Recycled rows are reused, and the title, details and delete listener are set on
            // every call so that no values from an earlier row remain.
            View v = vi;
            if (v == null) {
                v = inflater.inflate(R.layout.list_common_delete, parent,
                        false);
            }
            TextView title = (TextView) v.findViewById(R.id.title);

            title.setText(mData.get(position).getVitalDescription().toUpperCase());
            TextView details = (TextView) v
                    .findViewById(R.id.details);
            ImageButton delete = (ImageButton) v.findViewById(R.id.delete);

            // Bound again on each call so that a recycled row acts on the template at its current
            // position.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteOption(mData.get(position));
                }
            });
            final String vitalName = mData.get(position).getVitalName();

            final String vitalUnit = "\n" + mData.get(position).getVitalUnit();
            // The details show two lines: the name, then the unit.
            details.setText(vitalName + vitalUnit);

            return v;
        }

        /**
         * Loads the templates stored under the hospital ID held in LocalStorage. When none are
         * stored locally it calls refreshFromServer, whose success calls refresh and so this
         * method again.
         */
        public void setData() {
            mData = PatientDb.getInstance().getVitalTemplate(LocalStorage.getInstance().getHospital().getHospId());
            if(mData == null || mData.size() == 0){
                refreshFromServer();
            }
        }

    }
    /**
     * Fetches the hospital's templates through vitalUtils; on success refresh reads the database
     * again, so the list shows whatever it holds after the fetch.
     */
    void refreshFromServer(){
        vitalUtils.getVitalTemplatesFromServer(LocalStorage.getInstance().getHospital().getHospId(), new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
               refresh();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        });
    }
    /**
     * Builds the add dialog from dialog_vital_template, with fields for the description, name and
     * unit.
     */
    public void vitalTemplateInput(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_vital_template, null);

        builder.setView(view);
        builder.setTitle("Vital Template");
        final EditText descrVal = (EditText)view.findViewById(R.id.descrVal);
        final EditText nameVal = (EditText) view.findViewById(R.id.nameVal);
        final EditText unitVal = (EditText) view.findViewById(R.id.unitVal);
        // Add action buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String desc = descrVal.getText().toString();
                        String name = nameVal.getText().toString();
                        String unit = unitVal.getText().toString();
                        // All three fields are required. A blank field shows a toast and adds
                        // nothing, and the dialog still closes, because AlertDialog buttons
                        // dismiss the dialog after the click.
                        if(desc.isEmpty() || name.isEmpty() || unit.isEmpty()){
                            Toast.makeText(getContext(),"Fill All values",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        vitalTemplate vt = new vitalTemplate();
                        vt.setVitalDescription(desc);
                        vt.setVitalName(name);
                        vt.setVitalUnit(unit);
                        addVitalTemplate(vt);


                    }
                });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    void addVitalTemplate(vitalTemplate vt){

        // Sends the new template to the server for the current hospital; on success refresh
        // reloads the list, and on failure a toast appears only while the fragment is still
        // attached.
        vitalUtils.addVitalTemplate(LocalStorage.getInstance().getHospital().getHospId(), vt, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                refresh();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Utils.dismissProgressDialog();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Error Adding vital template "+ errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    void removeVitalTemplate(vitalTemplate vt){

        // The permanent path chosen by DELETE: removes the template on the server, and on success
        // reloads the list from the local database.
        vitalUtils.removeVitalTemplate(LocalStorage.getInstance().getHospital().getHospId(), vt, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                refresh();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Utils.dismissProgressDialog();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Error removing vital template "+ errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * The HIDE path: removes the template from the local database only and reloads at once, with
     * no server call. If this hides the last template, refresh finds the list empty and starts a
     * server fetch.
     */
    void removeTemplateLocal(vitalTemplate vt){
        PatientDb.getInstance().removeVitalTemplate(vt, LocalStorage.getInstance().getHospital().getHospId());
        refresh();
    }
    /**
     * Offers HIDE as the positive button and DELETE as the negative one; both act on the template
     * captured when the row's delete button was pressed.
     */
    void deleteOption(final vitalTemplate vt){

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Delete Permenently or Hide?");
        builder.setMessage("Delete will remove the entry from Server and is not recoverable. Use Hide option if has to be removed locally");

        // Add the buttons
        builder.setPositiveButton("HIDE ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeTemplateLocal(vt);
            }
        });
        builder.setNegativeButton("DELETE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeVitalTemplate(vt);
                dialog.cancel();
            }
        });

        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the buttons only after show(), so the colours are set here: red for
        // DELETE and blue for HIDE.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.RED);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLUE);
    }

}
