/*
 * Lets a user pick a medicine and one of its stock batches, edit that batch's ID, expiry, MRP and
 * supplier rate, and send the change to the server. The medicine and batch buttons open a search
 * dialog whose rows come from the local pharmacy database. Picking a medicine clears any earlier
 * batch and expiry. Picking a batch pre-fills the edit fields and renders all of that medicine's
 * batches as an HTML table in a WebView. The save button copies the selections and fields into a
 * request object, checks them in order, serialises it with Gson and posts it, then notifies the
 * host activity through its listener whether the server reports success or error.
 */
package com.alvenix.admin.Pharmacy.Stock;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.AlertSimpleDialog;
import com.alvenix.admin.Pharmacy.data.PharmacyMedicine;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.SearchDialog;
import com.alvenix.admin.engine.util.Utils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateBatchIDFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the access flag that onCreate reads back into
     * bFullAccess.
     */
    private static final String ACCESS_STATE = "full";

    /**
     * Request body sent to the server for a batch ID update.
     */
    class BatchIdUpdate {
        String hospId;
        String pharmacyId;
        String batchId;
        String medicineName;
        String newBatchId;
        /**
         * Serialised by a plain Gson at save time, so this date uses Gson's default format, not
         * the ISO pattern used for the search rows.
         */
        Date newExpd;
        /**
         * Filled only at save, from the MRP and supplier-rate fields parsed as floats.
         */
        float MRP,SR;
        /**
         * Filled when a batch is picked, from that batch's stock details and the medicine's GST,
         * so they keep the last picked batch's values.
         */
        float packSize,gstp;
    }

    /**
     * Created anew in each onCreateView; batch selection and save both write into this one object.
     */
    BatchIdUpdate batchIdUpdateReq;
    private OnUpdateBatchIdListener mCallback;
    /**
     * Expiry is shown as two-digit month and two-digit year only, although the stored Date keeps
     * the full day.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MM/yy");

    private Button btn_medName, btn_batchId,btn_newExpd;
    private EditText newbatchIdET,newMRPET,newSRET;
   /**
    * Chosen expiry; null until a batch is picked or the date picker is used, and reset to null
    * when a new medicine is chosen.
    */
   private Date mNewExpd;



    /**
     * Search type codes passed to SearchDialog and back into getDataForSearchSpinner to tell the
     * medicine search from the batch search.
     */
    private final int ADD_MEDICINE = 0,
            CHOOSE_BY_BATCH_ID = 1;
    private boolean bFullAccess = false;
    /**
     * mBatchID is set back to null whenever a new medicine is picked, so save asks for a batch
     * again.
     */
    private String mMedicineName = null,
            mBatchID = null;

    private WebView mWebView;
   /**
    * The header is split around the font-size value; mHTMLHeader is header0, then fontSize, then
    * header1.
    */
   private String mHTMLHeader,mHTMLHeader0,mHTMLHeader1,mHTMLFOOTER;
   /**
    * Read once in the constructor, so changing it later doesn't alter mHTMLHeader.
    */
   int fontSize=100;

    /**
     * The host activity must implement this; both save callbacks call it after the server replies.
     */
    public interface OnUpdateBatchIdListener{
        void onBatchiIdUpdate();
    }
    /**
     * Builds the HTML wrapper once; with fontSize 100 the style rule becomes font-size:100% on the
     * FS element that wraps the body.
     */
    public UpdateBatchIDFragment() {
        // Required empty public constructor

        mHTMLHeader0 = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "<style>\n" +
                "table, th, td {\n" +
                "    border: 1px solid black;\n" +
                "    border-collapse: collapse;\n" +
                "}\n" +
                "th, td {\n" +
                "    padding: 5px;\n" +
                "    text-align: left;\n" +
                "}\n" +
                "FS {\n" +
                "font-size:";

        mHTMLHeader1 = "%; ;\n" +
                "}" +
                "</style>\n" +
                "</head>\n" +
                "<body><FS>";
        mHTMLHeader = mHTMLHeader0+fontSize+mHTMLHeader1;

        mHTMLFOOTER =   "</FS></body>" +
                "</html>";
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time if the host lacks the listener, since the save callbacks call
            // mCallback without a null check.
            mCallback = (OnUpdateBatchIdListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnUpdateBatchIdListener");
        }
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment UpdateBatchIDFragment.
     */
    public static UpdateBatchIDFragment newInstance(boolean accessState) {
        UpdateBatchIDFragment fragment = new UpdateBatchIDFragment();
        Bundle args = new Bundle();
        args.putBoolean(ACCESS_STATE, accessState);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, bFullAccess stays false.
        if (getArguments() != null) {
            bFullAccess = getArguments().getBoolean(ACCESS_STATE);
        }


    }


    /**
     * Opens the search dialog for the given type; coy_id is forwarded to the dialog's data
     * callback, and the selection handler updates fragment state according to the type.
     */
    public void selectSearchSpinner(final String searchTitle, final int SearchType, final int coy_id, final float regu_coy_id) {
        SearchDialog.show(getActivity(), searchTitle, SearchType, new SearchDialog.OnSearchListener() {
            @Override
            public void OnItemSelected(SearchDialog.SpinnerData spinnerData) {
                // Same date pattern that getDataForSearchSpinner uses when it serialises each
                // batch into the row ID, so the expiry parses back.
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                        .create();

                if (SearchType == ADD_MEDICINE) {
                    mMedicineName = spinnerData.getName();
                    btn_medName.setText(mMedicineName);
                    // Clearing batch and expiry here keeps them from carrying over from the
                    // previous medicine.
                    mBatchID = null;
                    mNewExpd = null;
                } else if (SearchType == CHOOSE_BY_BATCH_ID) {
                    mBatchID = spinnerData.getName();
                    btn_batchId.setText(mBatchID);
                    // The new batch ID starts as the current one, so the user edits it rather than
                    // retyping it.
                    newbatchIdET.setText(mBatchID);
                    Type listType = new TypeToken<PharmacyMedicine.StockDetails>() {
                    }.getType();
                    // The row's ID holds this batch's stock details as JSON, written in
                    // getDataForSearchSpinner.
                    PharmacyMedicine.StockDetails stockDetails = gson.fromJson(spinnerData.getId(), listType);
                    batchIdUpdateReq.packSize=stockDetails.getPackSize();
                    newSRET.setText(""+stockDetails.getSupplierRate());
                    newMRPET.setText(""+stockDetails.getMRP());
                    mNewExpd = stockDetails.getExpiryDate();
                    btn_newExpd.setText(Utils.sdfformat(sdf, mNewExpd));
                    // Looked up again by the stored medicine name to get the GST rate and every
                    // batch for the table below.
                    PharmacyMedicine pharmacyMedicine = PharmaDb.getInstance().getPharmaMedicine(mMedicineName);
                    batchIdUpdateReq.gstp = pharmacyMedicine.getGst();

                    // Rebuilt on each batch selection; the header applies the font size, and the
                    // footer closes the FS, body and html elements.
                    StringBuilder msg = new StringBuilder(mHTMLHeader);
                    msg.append("<table style=\"width:100%\">\n");
                    List<PharmacyMedicine.StockDetails> sd = pharmacyMedicine.getStocks();
                    msg.append("<th>BatchID</th>\n");
                    msg.append("<th>Expiry</th>\n");
                    msg.append("<th>PACKSIZE</th>\n");
                    msg.append("<th>MRP</th>\n");
                    msg.append("<th>Supplier Rate</th>\n");
                    for (PharmacyMedicine.StockDetails id : sd) {
                        msg.append("<tr>");
                        msg.append("<td>" + id.getBatchId() + "</td> \n");
                        msg.append("<td>" + Utils.sdfformat(sdf, id.getExpiryDate()) + "</td> \n");
                        msg.append("<td>" + id.getPackSize() + "</td> \n");
                        msg.append("<td>" + id.getMRP() + "</td> \n");
                        msg.append("<td>" + id.getSupplierRate() + "</td> \n");
                        msg.append("</tr>");
                    }
                    msg.append("</table><br>\n").append(mHTMLFOOTER);
                    // An empty base URL is passed; the page is self-contained HTML.
                    mWebView.loadDataWithBaseURL("", msg.toString(), "text/html", "UTF-8", null);

                }
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onSearchRefresh() {

            }

            @Override
            public List<SearchDialog.SpinnerData> getData(String query, int searchType) {
                return getDataForSearchSpinner(query, searchType, coy_id);
            }
        });
    }

    /**
     * For medicine search, returns up to 20 names matching the query with no ID; for batch search,
     * returns every batch of the selected medicine regardless of the query, with the batch
     * serialised as JSON in the ID.
     */
    List<SearchDialog.SpinnerData> getDataForSearchSpinner(String query, int type, int coyid) {
        List<SearchDialog.SpinnerData> searchlist = new ArrayList<>();

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        List<PharmacyMedicine.StockDetails> sdList = new ArrayList<>();
        if (type == ADD_MEDICINE) {
            List<PharmacyMedicine> list = PharmaDb.getInstance().getPharmaMedicineList(query, 20);
            for (PharmacyMedicine record : list) {
                SearchDialog.SpinnerData sd = new SearchDialog.SpinnerData();
                sd.setName(record.getMedicineName());
                sd.setId(null);
                searchlist.add(sd);
            }
        } else if (type == CHOOSE_BY_BATCH_ID) {
            PharmacyMedicine pm = PharmaDb.getInstance().getPharmaMedicine(mMedicineName);
            sdList = pm.getStocks();

            for (PharmacyMedicine.StockDetails record : sdList) {
                SearchDialog.SpinnerData sd = new SearchDialog.SpinnerData();
                sd.setName(record.getBatchId());
                // OnItemSelected parses this JSON back with the same date pattern.
                sd.setId(gson.toJson(record));
                searchlist.add(sd);
            }

        }

        return searchlist;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_pharma_batchid_correction, container, false);

        // A fresh request object is made each time the view is created.
        batchIdUpdateReq = new BatchIdUpdate();
        btn_medName = (Button) view.findViewById(R.id.medName);
        btn_batchId = (Button) view.findViewById(R.id.batchId);
        btn_newExpd = (Button) view.findViewById(R.id.newexpd);
        btn_newExpd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the current expiry if one is set, otherwise on today.
                final Calendar purC = Calendar.getInstance();
                if (mNewExpd != null) {
                    purC.setTime(mNewExpd);
                }
                DatePickerDialog dp = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                        // i, i1 and i2 are year, zero-based month and day, which match Calendar's
                        // own zero-based MONTH.
                        purC.set(Calendar.YEAR,i);
                        purC.set(Calendar.MONTH,i1);
                        purC.set(Calendar.DATE,i2);
                        btn_newExpd.setText(Utils.sdfformat(sdf,purC.getTime()));
                        // An existing Date is updated in place, and that object may be the one
                        // taken from the chosen batch's stock details.
                        if (mNewExpd == null) {
                            mNewExpd = new Date();
                        }
                        mNewExpd.setTime(purC.getTime().getTime());
                    }
                },purC.get(Calendar.YEAR),purC.get(Calendar.MONTH),purC.get(Calendar.DATE));
                dp.show();
            }
        });
        newbatchIdET = (EditText) view.findViewById(R.id.newbatchId);
        newMRPET = (EditText) view.findViewById(R.id.newMRP);
        newSRET = (EditText) view.findViewById(R.id.newSR);
        ImageButton saveBtn = (ImageButton) view.findViewById(R.id.save);
        btn_medName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSearchSpinner("Select Medicine Name", ADD_MEDICINE, 0, 0);
            }
        });

        btn_batchId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSearchSpinner("Select BatchID", CHOOSE_BY_BATCH_ID, 0, 0);
            }
        });

        mWebView = (WebView) view.findViewById(R.id.details);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request fields are filled before the checks, so they hold these values even
                // when a check stops the save.
                batchIdUpdateReq.hospId = LocalStorage.getInstance().getHospital().getHospId();
                batchIdUpdateReq.pharmacyId = LocalStorage.getInstance().getHospital().getHospId();
                batchIdUpdateReq.batchId = mBatchID;
                batchIdUpdateReq.medicineName = mMedicineName;
                batchIdUpdateReq.newBatchId = newbatchIdET.getText().toString();
                batchIdUpdateReq.newExpd = mNewExpd;

                // The checks run in this order and stop at the first missing value with a toast.
                if(mMedicineName==null){
                    Toast.makeText(getActivity(), "Select medicine", Toast.LENGTH_LONG).show();
                    return;
                }else if(mBatchID==null){
                    Toast.makeText(getActivity(), "Select BatchID", Toast.LENGTH_LONG).show();
                    return;
                }else if((batchIdUpdateReq.newBatchId==null)||(batchIdUpdateReq.newBatchId.trim().isEmpty())){
                    Toast.makeText(getActivity(), "Select New BatchID", Toast.LENGTH_LONG).show();
                    return;
                }else if (mNewExpd==null) {
                    Toast.makeText(getActivity(), "Select Expiry", Toast.LENGTH_LONG).show();
                    return;
                }
                // Empty or non-numeric MRP or supplier rate is refused with a toast.
                try {
                    batchIdUpdateReq.MRP = Float.parseFloat(newMRPET.getText().toString());
                    batchIdUpdateReq.SR = Float.parseFloat(newSRET.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity(), "Enter MRP and Supplier Rate", Toast.LENGTH_LONG).show();
                    return;
                }

                NetworkManager networkManager = NetworkManager.getInstance();
                NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.PHARMA_UPDATE_BATCHID_INFO);
                // The progress dialog is dismissed in both network callbacks.
                Utils.showProgressDialog(getActivity(), "BatchID  update:", " in progress. pl wait..");
                com.google.gson.Gson gson = new com.google.gson.Gson();
                // A default Gson is used here, unlike the ISO date pattern used for the search
                // rows.
                String json = gson.toJson(batchIdUpdateReq);
                JSONObject jsonObject = null;
                try {
                    // The Gson string is parsed into a JSONObject because the network manager
                    // takes its body in that form.
                    jsonObject = new JSONObject(json);
                    networkManager.request(urlParams.url, urlParams.method, null, jsonObject, urlParams.tag,
                            new IResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject s) {
                                    String debug = "JSON :" + s.toString();
                                    LogUtils.d("devlog7", debug);
                                    Utils.dismissProgressDialog();
                                    // The fragment may be detached by the time the reply arrives,
                                    // so the alert is shown only while an activity is attached.
                                    if (getActivity() != null)
                                        AlertSimpleDialog.show(getActivity(), "Batch ID:", "Update Successful");
                                    mCallback.onBatchiIdUpdate();
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    Utils.dismissProgressDialog();
                                    if (getActivity() != null)
                                        AlertSimpleDialog.show(getActivity(), "Batch ID:", "Update Failed");
                                    // The host is notified on error too, so it reacts the same way
                                    // to either outcome.
                                    mCallback.onBatchiIdUpdate();
                                }


                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });


        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }


}
