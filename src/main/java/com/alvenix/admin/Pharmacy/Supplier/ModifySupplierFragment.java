/*
 * Shows one stored supplier read-only and lets the user edit and save it. newInstance stores the
 * record id in the arguments, and onCreate reads it back. onCreateView loads the record from
 * PharmaDb, shows it as an HTML table in a WebView and hides the form. Pressing edit hides the
 * WebView, fills the form through filldata and shows the save button. Save asks for confirmation
 * in SaveDialog; modifySupplier then copies the form into the same record and sends it through
 * PharmaManager, and on success the host's onSupplierModified is called.
 */
package com.alvenix.admin.Pharmacy.Supplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.Pharmacy.data.PharmacySupplier;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.Utils;

public class ModifySupplierFragment extends Fragment {


    /**
     * Stays null when the fragment was made without arguments; refresh can replace it later.
     */
    private String mRecordId;
    private ImageButton mModifyButton;
    /**
     * The key under which newInstance writes the record id and onCreate reads it back, so both
     * must use the same key.
     */
    private static final String SUPPLIER_RECORD_ID = "supplier_record_Id";
    /**
     * The record that is shown and edited; modifySupplier writes the form values into this same
     * object before sending it.
     */
    private PharmacySupplier mModifySupplier;
    private EditText name, email, officePhone, address, gstn, tin, cst, hsn, contactPerson,
            contactPersonNum, remarks;

    private OnSupplierModifyListener mCallback;

    public interface OnSupplierModifyListener {
        void onSupplierModified();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (OnSupplierModifyListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement OnSupplierModifyListener");
        }
    }

    public static ModifySupplierFragment newInstance(String recordId) {
        ModifySupplierFragment fragment = new ModifySupplierFragment();
        Bundle args = new Bundle();
        args.putString(SUPPLIER_RECORD_ID, recordId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent only when the fragment was built without newInstance; mRecordId
        // then stays null.
        if (getArguments() != null) {
            mRecordId = getArguments().getString(SUPPLIER_RECORD_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(
                R.layout.fragment_add_new_pharma_supplier, container, false);
        // Takes the first match for the id. An empty result throws IndexOutOfBoundsException here,
        // so a local record for mRecordId must exist before the view is created.
        mModifySupplier = PharmaDb.getInstance().getPharmaSupplierList(mRecordId, true).get(0);
        name = view.findViewById(R.id.name);
        email = view.findViewById(R.id.email);
        officePhone = view.findViewById(R.id.officePhone);
        address = view.findViewById(R.id.address);
        gstn = view.findViewById(R.id.gstn);
        tin = view.findViewById(R.id.tin);
        cst = view.findViewById(R.id.cst);
        hsn = view.findViewById(R.id.hsn);
        contactPerson = view.findViewById(R.id.contactPerson);
        contactPersonNum = view.findViewById(R.id.contactPersonNum);
        remarks = view.findViewById(R.id.remarks);
        mModifyButton = view.findViewById(R.id.save);
        mModifyButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                SaveDialog();
            }
        });
        // The layout is the same one AddSupplierFragment uses. Here the edit button is shown and
        // the save button and form are hidden, so the fragment starts read-only.
        final ImageButton edit = view.findViewById(R.id.edit);
        edit.setVisibility(View.VISIBLE);
        mModifyButton.setVisibility(View.GONE);
        final ScrollView hv = view.findViewById(R.id.editableView);
        hv.setVisibility(View.GONE);
        final WebView mWebView = view.findViewById(R.id.details);
        // webdata runs only here, so the WebView keeps showing the record as it was when the view
        // was created.
        mWebView.loadDataWithBaseURL(null, webdata(), "text/html", "UTF-8", null);
        mWebView.setVisibility(View.VISIBLE);
        // Switches one way into edit mode; nothing in this class switches back to the WebView.
        edit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mModifyButton.setVisibility(View.VISIBLE);
                edit.setVisibility(View.GONE);
                // The form is filled only at this moment, from the current mModifySupplier, so
                // editing starts from the stored values.
                filldata();
                hv.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
            }
        });
        return view;
    }

    /**
     * Builds a one-row HTML table. The header cells in head1 and the data cells data0 to data10
     * must stay in the same order, because each column is matched by position. Each value goes
     * through String.valueOf, so a null field prints as "null", and then through htmlEncode. For
     * example a name "A&B" is written as "A&amp;B", so markup characters in stored data show up as
     * text.
     */
    String webdata(){
        String head0 = "<!DOCTYPE html>\n" +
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
                "</style>\n" +
                "</head>\n" +
                "<body><table style=\"width:100%\">\n" +
                "  <caption>SUPPLIER DETAILS";
        String head1 = "<th>Name</th>\n" +
                "<th>GSTN</th>\n" +
                "<th>TIN</th>\n" +
                "<th>CST</th>\n" +
                "<th>HSN</th>\n" +
                "<th>Contact Person</th>\n" +
                "<th>Mobile</th>\n" +
                "<th>email</th>\n" +
                "<th>Phone</th>\n" +
                "<th>Address</th>\n" +
                "<th>Remarks</th>\n" +
                "<tr>";
        String data0 = "<td>" + TextUtils.htmlEncode(String.valueOf(mModifySupplier.getName())) + "</td> \n";
        String data1 = "<td>" + TextUtils.htmlEncode(String.valueOf(mModifySupplier.getGSTN())) + "</td> \n";
        String data2 = "<td>" + TextUtils.htmlEncode(String.valueOf(mModifySupplier.getTIN())) + "</td> \n";
        String data3 = "<td>" + TextUtils.htmlEncode(String.valueOf(mModifySupplier.getCST())) + "</td> \n";
        String data4 = "<td>" + TextUtils.htmlEncode(String.valueOf(mModifySupplier.getHsn())) + "</td> \n";
        String data5 = "<td>" + TextUtils.htmlEncode(String.valueOf(mModifySupplier.getContactPerson())) + "</td> \n";
        String data6 = "<td>" + TextUtils.htmlEncode(String.valueOf(mModifySupplier.getContactPersonNum())) + "</td> \n";
        String data7 = "<td>" + TextUtils.htmlEncode(String.valueOf(mModifySupplier.getEmail())) + "</td> \n";
        String data8 = "<td>" + TextUtils.htmlEncode(String.valueOf(mModifySupplier.getOfficePhone())) + "</td> \n";
        String data9 = "<td>" + TextUtils.htmlEncode(String.valueOf(mModifySupplier.getAddress())) + "</td> \n";
        String data10 = "<td>" + TextUtils.htmlEncode(String.valueOf(mModifySupplier.getRemarks())) + "</td> \n";
        String tail = "</tr></table><br>\n" +
                "</body></html>";
        return head0 + head1 + data0 + data1 + data2 + data3 + data4 + data5 + data6
        + data7 + data8 + data9 + data10 + tail;

    }

    void filldata(){
        name.setText(mModifySupplier.getName());
        email.setText(mModifySupplier.getEmail());
        officePhone.setText(mModifySupplier.getOfficePhone());
        address.setText(mModifySupplier.getAddress());
        gstn.setText(mModifySupplier.getGSTN());
        tin.setText(mModifySupplier.getTIN());
        cst.setText(mModifySupplier.getCST());
        hsn.setText(mModifySupplier.getHsn());
        contactPerson.setText(mModifySupplier.getContactPerson());
        contactPersonNum.setText(mModifySupplier.getContactPersonNum());
        remarks.setText(mModifySupplier.getRemarks());
    }

    /**
     * Changes are sent only after YES; NO just cancels the dialog, and the form keeps its edits.
     */
    void SaveDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Are you sure to Modify the record");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                modifySupplier();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Writes the form values onto the loaded record rather than a new object, so anything else the
     * record holds stays set and is sent along with the request.
     */
    void modifySupplier(){
        mModifySupplier.setName(name.getText().toString());
        mModifySupplier.setEmail(email.getText().toString());
        mModifySupplier.setOfficePhone(officePhone.getText().toString());
        mModifySupplier.setAddress(address.getText().toString());
        mModifySupplier.setGSTN(gstn.getText().toString());
        mModifySupplier.setTIN(tin.getText().toString());
        mModifySupplier.setCST(cst.getText().toString());
        mModifySupplier.setHsn(hsn.getText().toString());
        mModifySupplier.setContactPerson(contactPerson.getText().toString());
        mModifySupplier.setContactPersonNum(contactPersonNum.getText().toString());
        mModifySupplier.setRemarks(remarks.getText().toString());
        Utils.showProgressDialog(getActivity(), "Adding new supplier",
                "Supplier updation in progress");
        // The host is told only on success. On error the edited values already sit in
        // mModifySupplier and in the form, so confirming again resends them.
        PharmaManager.getInstance().modifySupplier(mModifySupplier, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                Utils.dismissProgressDialog();
                mCallback.onSupplierModified();
            }

            @Override
            public void onError(int errorCode, String message) {
                Utils.dismissProgressDialog();
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Points the fragment at another record, with the same get(0) rule as in onCreateView. The
     * form picks the record up on the next edit press, while the WebView keeps the content it got
     * in onCreateView.
     */
    public void refresh(String mRecordId){
        this.mRecordId = mRecordId;
        mModifySupplier = PharmaDb.getInstance().getPharmaSupplierList(mRecordId, true).get(0);
    }

}
