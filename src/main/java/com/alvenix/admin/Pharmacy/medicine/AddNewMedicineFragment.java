/*
 * Shows a form for a new medicine, turns its fields into a PharmacyMedicine and sends it to
 * PharmaManager.addNewMedicine, telling the host activity through OnMedicineListener when the add
 * succeeds. onAttach binds the callback, and onCreateView binds every input view that addMedicine
 * later reads, so a save can start only after both have run. addMedicine checks the tax and pack
 * size inputs, parses the numbers and derives gst. It then shows a progress dialog, which both
 * async callbacks close.
 */
package com.alvenix.admin.Pharmacy.medicine;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.Pharmacy.data.PharmacyMedicine;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.Utils;

public class AddNewMedicineFragment extends Fragment {
    private EditText medicine;
	private EditText hsn;
	private EditText contentqty;
    private EditText category;
    private EditText subcategory;
    private EditText packsize;
    private EditText manuf;
    private EditText content;
    private CheckBox nrx;
	private CheckBox banned;
	private CheckBox controlled;
	private CheckBox scheduleH1;
    private EditText mrpEditText;
	private EditText discountET;
	private TextView gst;
    private EditText cgst;
    private EditText igst;
    private EditText sgst;
    private EditText cess;
    private EditText remarks;
    private EditText groupname;
    private EditText usedfor;
    private EditText usage;
    private EditText rack;
    private OnMedicineListener mCallback;
    /**
     * One PharmacyMedicine is created per fragment and refilled on every save. A later attempt
     * after a failure or a validation stop therefore resends the same object, and fields set
     * before the stop keep the values from that earlier run.
     */
    private PharmacyMedicine addMedicine=new PharmacyMedicine();

    public AddNewMedicineFragment() {
        // Required empty public constructor
    }

    /**
     * The host activity must implement OnMedicineListener. Otherwise attaching fails at once with
     * a ClassCastException naming the activity, instead of failing later when a save completes.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnMedicineListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnMedicineListener");
        }
    }

    /**
     * Creates a new instance of this fragment. The parameters are not used.
     *
     * @return A new instance of fragment AddNewMedicineFragment.
     */
    public static AddNewMedicineFragment newInstance(String param1, String param2) {
        AddNewMedicineFragment fragment = new AddNewMedicineFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

      // The cast requires the root of the layout to be a FrameLayout; any other root throws here.
      FrameLayout view = (FrameLayout) inflater.inflate(
              R.layout.fragment_add_new_medicine, container, false);
              medicine = (EditText) view.findViewById(R.id.medicine);
		hsn = (EditText) view.findViewById(R.id.hsn);
		contentqty = (EditText) view.findViewById(R.id.contentqty);
      category = (EditText) view.findViewById(R.id.category);
      subcategory = (EditText) view.findViewById(R.id.subcategory);
      packsize = (EditText) view.findViewById(R.id.packsize);
      manuf = (EditText) view.findViewById(R.id.manuf);
      content = (EditText) view.findViewById(R.id.content);
      nrx = (CheckBox) view.findViewById(R.id.nrx);
	    banned= (CheckBox) view.findViewById(R.id.banned);
	    controlled = (CheckBox) view.findViewById(R.id.controlled);
	    scheduleH1 = (CheckBox) view.findViewById(R.id.scheduleH1);
	    mrpEditText = (EditText) view.findViewById(R.id.mrp);
	    discountET = (EditText) view.findViewById(R.id.discountET);
		gst = (TextView)view.findViewById(R.id.gst);
      cgst = (EditText) view.findViewById(R.id.cgst);
      igst = (EditText) view.findViewById(R.id.igst);
      sgst = (EditText) view.findViewById(R.id.sgst);
      cess = (EditText) view.findViewById(R.id.cess);
      usedfor = (EditText) view.findViewById(R.id.usedfor);
      usage = (EditText) view.findViewById(R.id.usage);
      rack = (EditText) view.findViewById(R.id.rack);
      remarks = (EditText) view.findViewById(R.id.remarks);
        groupname = (EditText) view.findViewById(R.id.group);

        ImageButton save = (ImageButton) view.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMedicine();
            }
        });



      return view;
    }
    void addMedicine()
    {

	    // All four tax boxes must be non-blank after trimming before anything else is read. If any
	    // one is blank, the method only shows the tax toast and stores nothing.
	    if (!igst.getText().toString().trim().isEmpty() && !cgst.getText().toString().trim().isEmpty() &&
			    !sgst.getText().toString().trim().isEmpty() && !cess.getText().toString().trim().isEmpty()) {


		    if (packsize.getText().toString().trim().isEmpty()) {
			    Toast.makeText(getActivity()," Enter Packsize",Toast.LENGTH_LONG).show();
			    return;
		    }


		    // Only HSN is trimmed and upper-cased, e.g. " 3004ab " becomes "3004AB"; the other
		    // text fields are stored exactly as typed.
		    addMedicine.setHsn(hsn.getText().toString().toUpperCase().trim());

		    addMedicine.setMedicineName(medicine.getText().toString());
		    addMedicine.setContentqty(contentqty.getText().toString());
		    addMedicine.setCategory(category.getText().toString());
		    addMedicine.setSubCategory(subcategory.getText().toString());
		    // Pack size must be a whole number, because parseInt throws on "12.5" or "12 tabs" and
		    // the pack size toast is shown again. By then HSN, name, content quantity, category
		    // and subcategory have already been written to addMedicine.
		    try {
			    addMedicine.setPackSize(Integer.parseInt(packsize.getText().toString().trim()));
		    } catch (NumberFormatException e) {
			    Toast.makeText(getActivity()," Enter Packsize",Toast.LENGTH_LONG).show();
			    return;
		    }

		    addMedicine.setManufacturer(manuf.getText().toString());
		    addMedicine.setContents(content.getText().toString());
		    addMedicine.setNrx(nrx.isChecked());
		    addMedicine.setBanned(banned.isChecked());

		    addMedicine.setControlled(controlled.isChecked());
		    addMedicine.setScheduleH1(scheduleH1.isChecked());
		    // MRP and discount are optional: blank or non-numeric text leaves them at 0 with no
		    // message, e.g. an MRP of "abc" is saved as 0.
		    float MRP = 0;
		    float discount = 0;
		    try {
			    MRP = Float.parseFloat(mrpEditText.getText().toString());
		    } catch (NumberFormatException e) {
		    }

		    try {
			    discount = Float.parseFloat(discountET.getText().toString());
		    } catch (NumberFormatException e) {
		    }
		    addMedicine.setDiscountOffer(discount);

		    float cgstVal;
		    float igstVal;
		    float sgstVal;
		    float cessVal;
		    // The tax boxes were only checked for blankness, so text such as "5%" still reaches
		    // this point, fails to parse, and shows the tax toast before stopping. The discount
		    // and the flags have already been set by then.
		    try {
			    cgstVal = Float.parseFloat(cgst.getText().toString());
			    igstVal = Float.parseFloat(igst.getText().toString());
			    sgstVal = Float.parseFloat(sgst.getText().toString());
			    cessVal = Float.parseFloat(cess.getText().toString());
		    } catch (NumberFormatException e) {
			    Toast.makeText(getActivity()," Enter Tax details",Toast.LENGTH_LONG).show();
			    return;
		    }
		    addMedicine.setMrp(MRP);
		    addMedicine.setCgst(cgstVal);
		    addMedicine.setIgst(igstVal);
		    addMedicine.setSgst(sgstVal);
		    // gst is the sum of the three rates, with cess kept apart, e.g. cgst 6, igst 0, sgst 6
		    // and cess 1 store a gst of 12 and a cess of 1.
		    addMedicine.setGst(cgstVal + igstVal + sgstVal);
		    addMedicine.setCess(cessVal);
		    addMedicine.setUsedfor(usedfor.getText().toString());
		    addMedicine.setUsagePatern(usage.getText().toString());
		    addMedicine.setRack(rack.getText().toString());
		    addMedicine.setRemarks(remarks.getText().toString());
            addMedicine.setGroupName(groupname.getText().toString());

		    // The dialog is shown before the async call and closed in both callbacks. On error
		    // nothing else happens, so the form keeps its input and the host is not told.
		    Utils.showProgressDialog(getActivity(), "Adding new medicine", "medicine updation in progress");
		    PharmaManager.getInstance().addNewMedicine(addMedicine, new IAsyncResponse() {
			    @Override
			    public void onResponse(Object data) {
				    Utils.dismissProgressDialog();
				    // The host hears of the new medicine only on success, after the dialog has
				    // been closed.
				    mCallback.onMedicineAdded();
			    }

			    @Override
			    public void onError(int i, String s) {
				    Utils.dismissProgressDialog();
			    }
		    });
	    }
	    else
		    Toast.makeText(getActivity()," Enter Tax details",Toast.LENGTH_LONG).show();


    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    public void refresh() {
    }



    /**
     * The host activity implements this to react once the server accepts a new medicine.
     */
    public interface OnMedicineListener {
        void onMedicineAdded();
       }

}
