/*
 * Collects the fields of a new pharmacy supplier from a form and sends them through PharmaManager.
 * The host activity must implement OnSupplierListener; onAttach casts the activity and keeps it as
 * mCallback. onCreateView inflates the form and binds each EditText, and the save button calls
 * addSupplier. addSupplier copies every field into mAddSupplier, shows a progress dialog and calls
 * addNewSupplier. On success the dialog closes and the host is told through onSupplierAdded; on
 * error only the dialog closes.
 */
package com.alvenix.admin.Pharmacy.Supplier;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.Pharmacy.data.PharmacySupplier;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.Utils;

public class AddSupplierFragment extends Fragment {

    /**
     * Set in onAttach and never cleared in onDetach, so a response that arrives after detach still
     * calls the activity stored here.
     */
    private OnSupplierListener mCallback;
    /**
     * Created once per fragment instance and reused, so each save overwrites the fields of this
     * same object before sending it.
     */
    private PharmacySupplier mAddSupplier = new PharmacySupplier();
    /**
     * Null until onCreateView binds them, so addSupplier depends on the view having been created.
     */
    private EditText name, email, officePhone, address, gstn, tin, cst, hsn, contactPerson,
            contactPersonNum, remarks;

    /**
     * Implemented by the host activity and called once for each successful add.
     */
    public interface OnSupplierListener {
        void onSupplierAdded();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails for a host that doesn't implement the interface; the exception is
            // rethrown with the host's toString so the failure names the activity.
            mCallback = (OnSupplierListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMedicineListener");
        }
    }

    public AddSupplierFragment() {
    }

    public static AddSupplierFragment newInstance() {
        AddSupplierFragment fragment = new AddSupplierFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast assumes the layout's root is a FrameLayout; any other root throws
        // ClassCastException here.
        FrameLayout view = (FrameLayout) inflater.inflate(
                R.layout.fragment_add_new_pharma_supplier, container, false);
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
        ImageButton addMedicine = view.findViewById(R.id.save);
        // Each tap runs addSupplier once and sends whatever the form holds at that moment.
        addMedicine.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                addSupplier();
            }
        });
        return view;
    }

    /**
     * The text goes in as typed, with no trimming or checks, so an empty field is sent as an empty
     * string.
     */
    void addSupplier(){
        mAddSupplier.setName(name.getText().toString());
        mAddSupplier.setEmail(email.getText().toString());
        mAddSupplier.setOfficePhone(officePhone.getText().toString());
        mAddSupplier.setAddress(address.getText().toString());
        mAddSupplier.setGSTN(gstn.getText().toString());
        mAddSupplier.setTIN(tin.getText().toString());
        mAddSupplier.setCST(cst.getText().toString());
        mAddSupplier.setHsn(hsn.getText().toString());
        mAddSupplier.setContactPerson(contactPerson.getText().toString());
        mAddSupplier.setContactPersonNum(contactPersonNum.getText().toString());
        mAddSupplier.setRemarks(remarks.getText().toString());
        // Shown before the request starts; both callbacks below close it.
        Utils.showProgressDialog(getActivity(), "Adding new supplier",
                "Supplier updation in progress");
        PharmaManager.getInstance().addNewSupplier(mAddSupplier, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                Utils.dismissProgressDialog();
                mCallback.onSupplierAdded();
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
     * Holds no state to reload and does nothing.
     */
    public void refresh(){

    }

}
