/*
 * Loads one pharmacy medicine record by its id from PharmaDb and shows it read-only as HTML tables
 * in a WebView: one table for the medicine's details and one for its stock batches. The edit
 * button swaps in an editable form filled from the record. Saving asks for confirmation, checks
 * the tax, pack size and MRP fields, copies the form back into the same record object and sends it
 * through PharmaManager. A separate button renames the medicine through PharmaManager and then
 * deletes the local entry. In either case, success notifies the host activity through
 * OnMedicineModifyListener. The call order matters: newInstance stores the id, onCreate reads it
 * back, and onCreateView loads the record and wires the views.
 */
package com.alvenix.admin.Pharmacy.medicine;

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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.AlertInputDialogGeneral;
import com.alvenix.admin.AlertSimpleDialog;
import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.Pharmacy.data.PharmacyMedicine;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.List;

public class ModifyMedicineFragment extends Fragment {

    /**
     * Id of the record being shown. It is set from the fragment arguments in onCreate or replaced
     * by refresh, and stays null if no arguments were given.
     */
    private String mRecordId;
    /**
     * Bundle key shared by newInstance and onCreate; both use this constant, so the stored and
     * read keys always match.
     */
    private static final String MEDICINE_RECORD_ID = "medcine_record_Id";
    /**
     * Host activity cast in onAttach; the success callbacks of save and rename call into it.
     */
    private OnMedicineModifyListener mCallback;
    private ImageButton mModifyButton;
    /**
     * Form fields are bound only in onCreateView, and only when the record was found; otherwise
     * they stay null.
     */
    private EditText medicine,hsn,contentqty,category,subcategory,packsize;
    private EditText manuf,content,mrpEditTv,discountET,cgst,igst,sgst,cess, usedfor, usage,rack,remarks,groupname;
    private TextView gst;
    private CheckBox nrx,banned,controlled,scheduleH1;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    /**
     * Record being edited: the first element of the list returned for mRecordId. modifyMedicine
     * mutates this object in place before sending it to PharmaManager.
     */
    private PharmacyMedicine modifyMedicine;


    /**
     * Implemented by the hosting activity, which onAttach enforces, so it hears when a save or
     * rename succeeds.
     */
    public interface OnMedicineModifyListener {
        void onMedicineModified();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails here at attach time, with a message
        // naming the activity, rather than later inside a network callback.
        try {
            mCallback = (OnMedicineModifyListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnMedicineModifyListener");
        }
    }

    /**
     * Creates the fragment with the record id in its arguments, so the id is restored by onCreate
     * when the fragment is recreated.
     */
    public static ModifyMedicineFragment newInstance(String recordID) {
        ModifyMedicineFragment fragment = new ModifyMedicineFragment();
        Bundle args = new Bundle();
        args.putString(MEDICINE_RECORD_ID, recordID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRecordId = getArguments().getString(MEDICINE_RECORD_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_add_new_medicine, container, false);
        // Fetches matching records for the id from the local database; only the first result is
        // used.
        List<PharmacyMedicine> medicineList = PharmaDb.getInstance().getPharmaMedicineList(mRecordId, 10);

        // With no record, an alert is shown and PharmaManager is asked to reload medicines. The
        // bare inflated layout is returned with no fields bound and no listeners attached, so the
        // user must reopen the fragment after the refresh.
        if (medicineList == null || medicineList.size() <= 0) {
            AlertSimpleDialog.show(getActivity(), "Not found", "Retry After Refresh");
            PharmaManager.getInstance().getPharmaMedicine(getActivity());
            return view;
        }

        modifyMedicine = medicineList.get(0);
        medicine = (EditText) view.findViewById(R.id.medicine);
        // The name field cannot be focused or clicked, so a name change goes only through the
        // rename button, which also updates stock and sales records.
        medicine.setFocusable(false);
        medicine.setFocusableInTouchMode(false);
        medicine.setClickable(false);

        hsn = (EditText) view.findViewById(R.id.hsn);
        contentqty = (EditText) view.findViewById(R.id.contentqty);
        category = (EditText) view.findViewById(R.id.category);
        subcategory = (EditText) view.findViewById(R.id.subcategory);
        packsize = (EditText) view.findViewById(R.id.packsize);
        manuf = (EditText) view.findViewById(R.id.manuf);
        content = (EditText) view.findViewById(R.id.content);
        nrx=(CheckBox) view.findViewById(R.id.nrx);
        banned=(CheckBox) view.findViewById(R.id.banned);
        controlled=(CheckBox) view.findViewById(R.id.controlled);
        scheduleH1=(CheckBox) view.findViewById(R.id.scheduleH1);
        mrpEditTv = (EditText) view.findViewById(R.id.mrp);
        discountET = (EditText) view.findViewById(R.id.discountET);
        gst=(TextView) view.findViewById(R.id.gst);
        cgst = (EditText) view.findViewById(R.id.cgst);
        igst = (EditText) view.findViewById(R.id.igst);
        sgst = (EditText) view.findViewById(R.id.sgst);
        cess = (EditText) view.findViewById(R.id.cess);
        usedfor = (EditText) view.findViewById(R.id.usedfor);
        usage = (EditText) view.findViewById(R.id.usage);
        rack = (EditText) view.findViewById(R.id.rack);
        remarks = (EditText) view.findViewById(R.id.remarks);
        groupname = (EditText) view.findViewById(R.id.group);
        mModifyButton = (ImageButton) view.findViewById(R.id.save);
        // The save button only opens a confirmation dialog; the actual update happens in
        // modifyMedicine after YES.
        mModifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveDialog();
            }
        });


        Button change = (Button) view.findViewById(R.id.modifyname);

        change.setVisibility(View.VISIBLE);
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The warning embeds the current name, and the input dialog is pre-filled with
                // that same name.
                final   String  str="This will change the medicine name: "+ modifyMedicine.getMedicineName()+ " in Stock and sales record also. Are you sure to proceed?";
                AlertInputDialogGeneral.OnInputListener listener = new AlertInputDialogGeneral.OnInputListener() {
                    @Override
                    public void onItemInput(String data) {
                        // Blank input is ignored. Other input is trimmed and upper-cased before
                        // the rename, so " paracetamol " becomes "PARACETAMOL".
                        if(!data.trim().isEmpty())
                        modifyMedicineName( modifyMedicine.getMedicineName(), data.trim().toUpperCase());
                    }
                };
                AlertInputDialogGeneral.show(ModifyMedicineFragment.this.getActivity(), str,
                        modifyMedicine.getMedicineName(), listener);

            }
        });

        // Read-only details are shown first; the edit button swaps in the editable form
        final ImageButton edit = (ImageButton) view.findViewById(R.id.edit);
        // Initial state: the details WebView and edit button are visible, while the editable
        // scroll view and save button are hidden.
        edit.setVisibility(View.VISIBLE);
        mModifyButton.setVisibility(View.GONE);
        final HorizontalScrollView hv=(HorizontalScrollView) view.findViewById(R.id.editableView);
        hv.setVisibility(View.GONE);
        final WebView mWebView=(WebView) view.findViewById(R.id.details);
        // The HTML is built once here from modifyMedicine; later edits or a refresh do not rebuild
        // it.
        mWebView.loadDataWithBaseURL(null, webdata(), "text/html", "UTF-8", null);
        mWebView.setVisibility(View.VISIBLE);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit click fills the form from the record before showing it, so a save
                // always starts from the stored values.
                mModifyButton.setVisibility(View.VISIBLE);
                edit.setVisibility(View.GONE);
                filldata();
                hv.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
            }
        });
        return view;
    }
    /**
     * Builds an HTML page with two tables. The first has 24 header cells and one data row in the
     * same column order, so a new column needs both a header and a cell at the same position. The
     * second lists stock batches.
     */
    String webdata()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n" +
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
                "<body>");
        sb.append("<table style=\"width:100%\">\n" +
                "  <caption>MEDICINE DETAILS");
        sb.append("<th>Medicine</th>\n");
        sb.append("<th>Manu</th>\n");
        sb.append("<th>HSN</th>\n");
        sb.append("<th>PackSize</th>\n");
        sb.append("<th>Content Qty</th>\n");
        sb.append("<th>Rack</th>\n");
        sb.append("<th>MRP</th>\n");
        sb.append("<th>DISCOUNT OFFER</th>\n");
        sb.append("<th>GST</th>\n");
        sb.append("<th>CGST</th>\n");
        sb.append("<th>IGST</th>\n");
        sb.append("<th>SGST</th>\n");
        sb.append("<th>CESS</th>\n");
        sb.append("<th>Category</th>\n");
        sb.append("<th>Sub Cate.</th>\n");
        sb.append("<th>Contents</th>\n");
        sb.append("<th>NRX</th>\n");
        sb.append("<th>BANNED</th>\n");
        sb.append("<th>Controlled</th>\n");
        sb.append("<th>scheduleH1</th>\n");
        sb.append("<th>Used for</th>\n");
        sb.append("<th>Usage Pattern</th>\n");
        sb.append("<th>Remarks</th>\n");
        sb.append("<th>GroupName</th>\n");



        sb.append("<tr>");
        sb.append("<td>" + modifyMedicine.getMedicineName() + "</td> \n");
        sb.append("<td>" + modifyMedicine.getManufacturer() + "</td> \n");
        sb.append("<td>" + modifyMedicine.getHsn() + "</td> \n");
        sb.append("<td>" + modifyMedicine.getPackSize() + "</td> \n");
        sb.append("<td>" + modifyMedicine.getContentqty() + "</td> \n");
        sb.append("<td>" + modifyMedicine.getRack() + "</td> \n");
        sb.append("<td>" + modifyMedicine.getMrp() + "</td> \n");
        sb.append("<td>" + modifyMedicine.getDiscountOffer() + "</td> \n");
        sb.append("<td>" + modifyMedicine.getGst() + "</td> \n");
        sb.append("<td>" + modifyMedicine.getCgst() + "</td> \n");
        sb.append("<td>" + modifyMedicine.getIgst() + "</td> \n");
        sb.append("<td>" + modifyMedicine.getSgst() + "</td> \n");
        sb.append("<td>" + modifyMedicine.getCess() + "</td> \n");
        sb.append("<td>" + modifyMedicine.getCategory() + "</td> \n");
        sb.append("<td>" + modifyMedicine.getSubCategory() + "</td> \n");
        sb.append("<td>" + modifyMedicine.getContents() + "</td> \n");
        sb.append("<td>" + modifyMedicine.isNrx() + "</td> \n");
        sb.append("<td>" + modifyMedicine.isBanned() + "</td> \n");
        sb.append("<td>" + modifyMedicine.isControlled() + "</td> \n");
        sb.append("<td>" +  modifyMedicine.isScheduleH1() + "</td> \n");
        sb.append("<td>" +  modifyMedicine.getUsedfor() + "</td> \n");
        sb.append("<td>" + modifyMedicine.getUsagePatern() + "</td> \n");
        // Only remarks is HTML-escaped, and String.valueOf turns a null remark into the text
        // "null". The other values are concatenated as they are.
        sb.append("<td>" + TextUtils.htmlEncode(String.valueOf(modifyMedicine.getRemarks())) + "</td> \n");
        sb.append("<td>" + modifyMedicine.getGroupName() + "</td> \n");
        sb.append("</tr>");
        sb.append("</table><br><br>\n");

        // A second lookup by medicine name supplies the stock batch list shown in the second
        // table.
        PharmacyMedicine mPharmaMedicine = PharmaDb.getInstance().getPharmaMedicine(modifyMedicine.getMedicineName());
        sb.append("<table style=\"width:100%\">\n" +
                "  <caption>BATCH ID DETAILS IN STOCK");
        List<PharmacyMedicine.StockDetails>    sl = mPharmaMedicine.getStocks();
        sb.append("<th>BatchID</th>\n");
        sb.append("<th>Expiry</th>\n");
        sb.append("<th>PACKSIZE</th>\n");
        sb.append("<th>MRP</th>\n");
        sb.append("<th>Supplier Rate</th>\n");

        // Expiry dates are shown as two-digit month and two-digit year, separated by a slash.
        SimpleDateFormat    MyFormat = new SimpleDateFormat("MM/yy");
        // A null stock list leaves the batch table with headers only.
        if(sl!=null)
        {
            for(PharmacyMedicine.StockDetails  sd: sl)
            {
                sb.append("<tr>");
                sb.append("<td>" + sd.getBatchId() + "</td> \n");
                sb.append("<td>" + Utils.sdfformat(MyFormat,sd.getExpiryDate()) + "</td> \n");
                sb.append("<td>" + sd.getPackSize() + "</td> \n");
                sb.append("<td>" + sd.getMRP() + "</td> \n");
                sb.append("<td>" + sd.getSupplierRate() + "</td> \n");
                sb.append("</tr>");

            }
        }


        sb.append("</table><br>\n");
        sb.append("</body></html>");
        return sb.toString();
    }

    /**
     * Confirmation before saving: YES runs modifyMedicine, and NO just cancels the dialog.
     */
    void SaveDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Are you sure to Modify the record");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                modifyMedicine();

            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();



    }
    /**
     * Copies the record into the form. Numeric values are prefixed with an empty string so they go
     * to the text overload of setText rather than the one that takes a resource id.
     */
    void filldata()
    {
        medicine.setText(modifyMedicine.getMedicineName());
        contentqty.setText(modifyMedicine.getContentqty());
        category.setText(modifyMedicine.getCategory());
        subcategory.setText(modifyMedicine.getSubCategory());
        packsize.setText(""+modifyMedicine.getPackSize());
        mrpEditTv.setText(""+modifyMedicine.getMrp());
        discountET.setText(""+modifyMedicine.getDiscountOffer());
        groupname.setText(""+modifyMedicine.getGroupName());

        hsn.setText(modifyMedicine.getHsn());
        manuf.setText(modifyMedicine.getManufacturer());
        content.setText(modifyMedicine.getContents());
        // The flag checkboxes are only ever set to checked, so a false flag keeps whatever state
        // the checkbox already has.
        if(modifyMedicine.isNrx())
             nrx.setChecked(true);

        if(modifyMedicine.isBanned())
            banned.setChecked(true);

        if(modifyMedicine.isControlled())
            controlled.setChecked(true);

        if(modifyMedicine.isScheduleH1())
            scheduleH1.setChecked(true);

        gst.setText(""+modifyMedicine.getGst());
        cgst.setText(""+modifyMedicine.getCgst());
        igst.setText(""+modifyMedicine.getIgst());
        sgst.setText(""+modifyMedicine.getSgst());
        cess.setText(""+modifyMedicine.getCess());
        usedfor.setText(modifyMedicine.getUsedfor());
        usage.setText(modifyMedicine.getUsagePatern());
        rack.setText(modifyMedicine.getRack());
        remarks.setText(modifyMedicine.getRemarks());
    }
    /**
     * Validates in order: all four tax fields must be non-blank, pack size must be non-blank, and
     * MRP must parse as a float. The first failure shows a toast and returns before the record is
     * touched.
     */
    void modifyMedicine() {

        if(igst.getText().toString().trim().isEmpty()
                ||cgst.getText().toString().trim().isEmpty()
                ||sgst.getText().toString().trim().isEmpty()
                ||cess.getText().toString().trim().isEmpty())
        {
            Toast.makeText(getActivity(), " Enter Tax details", Toast.LENGTH_LONG).show();
            return;
        }

        if(packsize.getText().toString().trim().isEmpty())
        {
            Toast.makeText(getActivity(), " Enter Packsize", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            Float.parseFloat(mrpEditTv.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity(), " Enter MRP", Toast.LENGTH_LONG).show();
            return;
        }
        // The name is copied back from the read-only field, so it stays unchanged here; renaming
        // goes through modifyMedicineName.
        modifyMedicine.setMedicineName(medicine.getText().toString());
        modifyMedicine.setHsn(hsn.getText().toString().toUpperCase().trim());
        modifyMedicine.setContentqty(contentqty.getText().toString());
        modifyMedicine.setCategory(category.getText().toString());
        modifyMedicine.setSubCategory(subcategory.getText().toString());
        modifyMedicine.setPackSize(Integer.parseInt(packsize.getText().toString()));
        modifyMedicine.setManufacturer(manuf.getText().toString());
        modifyMedicine.setContents(content.getText().toString());
        modifyMedicine.setNrx(nrx.isChecked());
        modifyMedicine.setBanned(banned.isChecked());
        modifyMedicine.setControlled(controlled.isChecked());
        modifyMedicine.setScheduleH1(scheduleH1.isChecked());

        float mrp = Float.parseFloat(mrpEditTv.getText().toString());

        float cgs = Float.parseFloat(cgst.getText().toString());
        float ig = Float.parseFloat(igst.getText().toString());
        float sg = Float.parseFloat(sgst.getText().toString());
        float cs = Float.parseFloat(cess.getText().toString());

        modifyMedicine.setMrp(mrp);

        // Discount falls back to 0 when the field is blank or not a number, so "abc" is saved as
        // 0.
        float discount = 0;
        try {
            discount = Float.parseFloat(discountET.getText().toString());
        } catch (NumberFormatException e) {
        }
        modifyMedicine.setDiscountOffer(discount);
        modifyMedicine.setCgst(cgs);
        modifyMedicine.setIgst(ig);
        modifyMedicine.setSgst(sg);
        modifyMedicine.setCess(cs);
        // GST is stored as the sum of CGST, IGST and SGST, leaving out cess: 6 + 0 + 6 gives 12.
        modifyMedicine.setGst(cgs + ig + sg);
        modifyMedicine.setUsedfor(usedfor.getText().toString());
        modifyMedicine.setUsagePatern(usage.getText().toString());
        modifyMedicine.setRack(rack.getText().toString());
        modifyMedicine.setRemarks(remarks.getText().toString());
        modifyMedicine.setGroupName(groupname.getText().toString());

        // The progress dialog opened here is dismissed in both the success and the error callback.
        Utils.showProgressDialog(getActivity(),
                "Updating new medicine",
                "medicine updation in progress"
        );

        // The mutated record is sent for update. Success notifies the host; an error only
        // dismisses the progress dialog, while the local object keeps the edited values.
        PharmaManager.getInstance().modifyMedicine(modifyMedicine,
                new IAsyncResponse() {
                    @Override
                    public void onResponse(Object response) {
                        Utils.dismissProgressDialog();
                        mCallback.onMedicineModified();
                    }

                    @Override
                    public void onError(int err, String errmsg) {
                        Utils.dismissProgressDialog();
                    }
                });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Swaps in a new id and reloads the record, keeping the previous record if none is found. The
     * WebView and form are not redrawn here.
     */
    public void refresh(String recordId){
        mRecordId = recordId;
        List<PharmacyMedicine> medicineList = PharmaDb.getInstance().getPharmaMedicineList(mRecordId, 10);
        if (medicineList != null && medicineList.size() > 0){
            modifyMedicine = medicineList.get(0);
        }
    }


    /**
     * Renames the medicine from oldmed to newmed through PharmaManager, showing progress while the
     * request runs.
     */
    void modifyMedicineName(String oldmed, String newmed)
    {
        Utils.showProgressDialog(getActivity(),
                "Updating  medicine Name",
                "medicine updation in progress"
        );

        PharmaManager.getInstance().renamePharmaMedicine(oldmed,newmed,
                new IAsyncResponse() {
                    @Override
                    public void onResponse(Object response) {
                        Utils.dismissProgressDialog();
                        mCallback.onMedicineModified();
                        // After the host is notified, the local entry is deleted by the id of the
                        // record loaded under the old name.
                        PharmaDb.getInstance().deleteMedicine( modifyMedicine.getMedicineId());
                    }

                    @Override
                    public void onError(int err, String errmsg) {
                        Utils.dismissProgressDialog();
                    }
                });

    }


}
