/*
 * Lets a user correct the available quantity of one pharmacy stock batch and send the change to
 * the server. The user first picks a medicine name, then a batch of that medicine. Both picks go
 * through SearchDialog, whose rows come from PharmaDb. The chosen batch travels through the dialog
 * as a JSON string and is parsed back into a PharmaAvailableStock. The picks are held in fields
 * shared by the click handlers, so the batch list has rows only after a medicine is chosen. Save
 * checks both picks and the typed quantity, posts them as JSON through NetworkManager, and tells
 * the host activity to refresh after success or error.
 */
package com.alvenix.admin.ReportSystem.pharmacy;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.AlertSimpleDialog;
import com.alvenix.admin.Pharmacy.data.PharmaAvailableStock;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.SearchDialog;
import com.alvenix.admin.engine.util.Utils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportPharmaAvailabilityCorrectionFragment extends Fragment {

    /**
     * Search modes passed into SearchDialog and handed back to getData and to the selection
     * handler, which use them to decide which list to build and which fields to fill.
     */
    private final int ADD_MEDICINE = 0;
    private final int   CHOOSE_BY_BATCH_ID = 1;

    /**
     * Key for the access flag in the arguments bundle; newInstance writes it and onCreate reads
     * it.
     */
    private static final String ACCESS_STATE = "full";

    private OnUpdateAvaialabilityListener mCallback;
    /**
     * Stays false when the fragment has no arguments, as when it is built through the empty
     * constructor.
     */
    private boolean bFullAccess = false;
    /**
     * Selection state shared by the two pickers and the save handler; mBatchID and uniqueSetId are
     * always set together from the same stock record.
     */
    private String mMedicineName = null;
    private String mBatchID = null;
    private String uniqueSetId = null;

    private Button btn_batchId, btn_medName;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");


    /**
     * Interface used to update the available list in pharmacy
     */
    public interface OnUpdateAvaialabilityListener {
        void onAvailabilityUpdate();
    }

    /**
     * Binds the host as the listener that is told after every save attempt. A host without the
     * interface fails here, at attach time, with a ClassCastException naming it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnUpdateAvaialabilityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnUpdateAvaialabilityListener");
        }
    }

    public ReportPharmaAvailabilityCorrectionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ReportPharmaAvailabilityCorrectionFragment.
     */
    public static ReportPharmaAvailabilityCorrectionFragment newInstance(boolean state) {
        ReportPharmaAvailabilityCorrectionFragment fragment = new ReportPharmaAvailabilityCorrectionFragment();
        Bundle args = new Bundle();
        // The flag is kept in the arguments bundle so it is restored along with the fragment.
        args.putBoolean(ACCESS_STATE, state);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bFullAccess = getArguments().getBoolean(ACCESS_STATE);

        }
    }

    /**
     * Opens a searchable picker that asks getDataForSearchSpinner for rows whenever the dialog
     * needs them. The selection callback then fills the fields for the given mode.
     */
    public void selectSearchSpinner(String title, int SearchType, int mRX_FREQUENCY, float inv) {
        SearchDialog.show(getActivity(), title, SearchType, new SearchDialog.OnSearchListener() {
            @Override
            public void OnItemSelected(SearchDialog.SpinnerData data) {
                // Picking a new medicine clears the batch and its id, so a batch of the previous
                // medicine can't be saved under the new name.
                if (SearchType == ADD_MEDICINE) {
                    mMedicineName = data.getName();
                    btn_medName.setText(mMedicineName);
                    mBatchID = null;
                    uniqueSetId = null;
                } else if (SearchType == CHOOSE_BY_BATCH_ID) {
                    // The row id holds the whole stock record as JSON, so the batch id and
                    // database id come from the parsed record rather than from the display text.
                    PharmaAvailableStock sta = chooseBatchId(data, mRX_FREQUENCY);
                    uniqueSetId = sta.get_id();
                    mBatchID = sta.getBatchId();
                    btn_batchId.setText(mBatchID);
                }
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onSearchRefresh() {
            }


            @Override
            public List<SearchDialog.SpinnerData> getData(String querytext, int SearchType) {
                return getDataForSearchSpinner(querytext, SearchType, mRX_FREQUENCY);
            }
        });

    }

    /**
     * Rebuilds the stock record that getDataForSearchSpinner serialized; the date pattern must
     * match the one used there or the expiry date won't parse back.
     */
    PharmaAvailableStock chooseBatchId(SearchDialog.SpinnerData data, int mRX_FREQUENCY) {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        Type t = new TypeToken<PharmaAvailableStock>() {
        }.getType();
        PharmaAvailableStock sta = gson.fromJson(data.getId(), t);

        return sta;
    }


    /**
     * Builds picker rows for the given mode from the local database; batch mode yields an empty
     * list until a medicine has been chosen.
     */
    List<SearchDialog.SpinnerData> getDataForSearchSpinner(String searchText, int SearchType, int mRX_FREQUENCY) {
        List<SearchDialog.SpinnerData> list = new ArrayList<SearchDialog.SpinnerData>();

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        if (SearchType == ADD_MEDICINE) {
            // At most 20 names match the typed text; these rows carry only a name, since medicine
            // mode needs no id.
            List<String> medList = PharmaDb.getInstance().getPharmaAvailableMedName(searchText, 20, true);
            for (String med : medList) {
                SearchDialog.SpinnerData sn = new SearchDialog.SpinnerData();
                sn.setName(med);
                sn.setId(null);
                list.add(sn);
            }
        } else if (SearchType == CHOOSE_BY_BATCH_ID && mMedicineName != null) {
            // The name is uppercased before the lookup. Up to 100 batches come back, including
            // batches with zero available, so an emptied batch can still be corrected.
            List<PharmaAvailableStock> medsetList = PharmaDb.getInstance().getPharmaAvailableWithZeroAvailable(mMedicineName.toUpperCase(), 100, true,true);

            for (PharmaAvailableStock med : medsetList) {
                SearchDialog.SpinnerData sn = new SearchDialog.SpinnerData();
                // The display label spans three lines: batch id, expiry as dd/MM/yy, and current
                // quantity.
                sn.setName("Id:" + med.getBatchId() + "\nExp:" + Utils.sdfformat(sdf, med.getExpiryDate())+ "\nQty:" + med.getAqty());
                String jsonObj = gson.toJson(med);
                sn.setId(jsonObj);
                list.add(sn);
            }
        }
        return list;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_pharma_avail_correction, container, false);


        // These buttons are kept in fields because the selection callback writes the chosen values
        // onto them.
        btn_medName = (Button) layout.findViewById(R.id.medName);
        btn_batchId = (Button) layout.findViewById(R.id.batchId);
        final EditText aqtyET = (EditText) layout.findViewById(R.id.aqty);
        ImageButton save = (ImageButton) layout.findViewById(R.id.save);

        btn_medName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSearchSpinner("Select Medicine Name", ADD_MEDICINE, 0, 0);
            }
        });

        btn_batchId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSearchSpinner("Select BatchID", CHOOSE_BY_BATCH_ID, 0, 0);
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in the order medicine, batch, quantity; the first one missing stops
                // the save with a toast.
                if (mMedicineName == null) {
                    Toast.makeText(getActivity(), "Select medicine", Toast.LENGTH_LONG).show();
                    return;
                }

                if (mBatchID == null) {
                    Toast.makeText(getActivity(), "Select BatchID", Toast.LENGTH_LONG).show();
                    return;
                }

                AvailableQtyUpdate aqtyUpdate = new AvailableQtyUpdate();
                aqtyUpdate._id = uniqueSetId;
                // The quantity is sent as the raw typed string, not parsed to a number; only blank
                // or whitespace-only input is refused.
                aqtyUpdate.aqty = aqtyET.getText().toString();
                if (aqtyUpdate.aqty == null || aqtyUpdate.aqty.trim().isEmpty()) {
                    Toast.makeText(getActivity(), "Select Available", Toast.LENGTH_LONG).show();
                    return;
                }
                NetworkManager network = NetworkManager.getInstance();

                // The endpoint URL, HTTP method and request tag all come from the shared URL table
                // under this key.
                NetworkConstants.UrlParams params = NetworkConstants.urlMap.get(NetworkConstants.PHARMA_UPDATE_AVAILABLE_QTY);

                Utils.showProgressDialog(getActivity(), "Qty update:", " in progress. pl wait..");
                Gson gson = new Gson();
                // Gson turns the update into a body such as {"_id":"<record id>","aqty":"12"},
                // which JSONObject then re-parses for the NetworkManager call.
                String jsonstring = gson.toJson(aqtyUpdate);

                // Convert the JSON string into a JSONObject for the request.
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(jsonstring);
                    network.request(params.url, params.method, null, jsonObj, params.tag,
                            new IResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    // Success and error both dismiss the progress dialog shown
                                    // before the request and tell the host to refresh its
                                    // availability list; only the alert text differs.
                                    LogUtils.d("devtag", "JSON :" + response.toString());
                                    Utils.dismissProgressDialog();
                                    AlertSimpleDialog.show(getActivity(), "Avaialbility Qty Update", "Successful");
                                    mCallback.onAvailabilityUpdate();
                                }

                                @Override
                                public void onError(int volleyError, String errMessage) {
                                    Utils.dismissProgressDialog();
                                    AlertSimpleDialog.show(getActivity(), "Avaialbility Qty Update", "Failed\n"+errMessage);
                                    mCallback.onAvailabilityUpdate();
                                }
                            });
                } catch (JSONException e) {
                    // If the JSON can't be parsed, the stack trace is printed and no request is
                    // sent.
                    e.printStackTrace();
                }
            }
        });
        return layout;
    }

    /**
     * The field names become the JSON keys of the request body, so renaming them changes what the
     * server receives.
     */
    class AvailableQtyUpdate {
        String _id;
        String aqty;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


}
