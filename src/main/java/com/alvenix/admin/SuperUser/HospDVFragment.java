/*
 * Shows one hospital in an editable form, lists its staff in an HTML table, and sends the edited
 * hospital back to the server. The hospital arrives as a JSON string in the fragment arguments and
 * is parsed once in onCreate into mHosp. Every later step reads or writes that same object:
 * onCreateView fills the fields from it, the date picker writes the licence date into it directly,
 * and the save button copies the text fields into it before updateHospInfo serializes and posts
 * it. onCreateView reads mHosp without a check, so onCreate must have parsed a hospital first.
 */
package com.alvenix.admin.SuperUser;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.AlertSimpleDialog;
import com.alvenix.admin.Pharmacy.data.PharmacyStockPurchaseLedger;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.net.IResponseCallback;
import com.alvenix.admin.engine.net.NetworkConstants;
import com.alvenix.admin.engine.net.NetworkManager;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HospDVFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the hospital JSON and onCreate reads it back;
     * both sides use this constant, so only sharing it matters, not its text.
     */
    private static final String TEMPLATE_JSON = "stock_med_name";

    private PharmacyStockPurchaseLedger mStokeLedger = new PharmacyStockPurchaseLedger();
    private Hospital mHosp;

    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");


    /**
     * Puts the serialized hospital in the arguments Bundle rather than a constructor parameter,
     * because the framework recreates fragments through the no-argument constructor and restores
     * only the arguments.
     */
    public static HospDVFragment newInstance(String hosp) {
        HospDVFragment fragment = new HospDVFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TEMPLATE_JSON, hosp);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String hosp = getArguments().getString(TEMPLATE_JSON);
            // Parses with the same date pattern that updateHospInfo and SUActivity write with, so
            // the licence date round-trips; in this pattern T and Z are quoted literal characters.
            mHosp = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create().fromJson(hosp, new TypeToken<Hospital>(){}.getType());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout mView = (LinearLayout) inflater.inflate(R.layout.fragment_su_hosp_edit, container, false);


        final EditText name = (EditText) mView.findViewById(R.id.name);
        name.setText(mHosp.getName());
        final EditText location = (EditText) mView.findViewById(R.id.place);
        location.setText(mHosp.getPlace());
        final EditText address = (EditText) mView.findViewById(R.id.address);
        address.setText(mHosp.getAddress().getLine1());
        final EditText phone = (EditText) mView.findViewById(R.id.phone);
        // Only the first phone number is shown, and save replaces the whole list with this single
        // entry, so any further numbers are dropped when saving.
        phone.setText(mHosp.getPhone().get(0));
        final EditText creditEb = (EditText) mView.findViewById(R.id.credit);
        // Concatenating with an empty string turns the credit number into text for the field.
        creditEb.setText(""+mHosp.getCredit());

        WebView webview = (WebView)mView.findViewById(R.id.webview);
        String mimeType = "text/html";
        String encoding = "UTF-8";
        // Loads the staff table as inline HTML, with an empty base URL and no history URL.
        webview.loadDataWithBaseURL("",webdata(),mimeType,encoding,null);


        ImageButton saveBtn = (ImageButton) mView.findViewById(R.id.save);
        final Button cal = (Button) mView.findViewById(R.id.validity);
        String caltext = Utils.sdfformat(sdf, mHosp.getLicenceValidity());
        // Shows a prompt instead of a date when the formatted validity comes back null or empty.
        cal.setText(caltext == null || caltext.isEmpty() ? "Enter Licence Expiry date" : caltext);
        cal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seeds the picker with the current licence date, or with now when none is set;
                // the same Calendar then receives the picked day, so its time of day is kept.
                final Calendar purC = Calendar.getInstance();
                if(mHosp.getLicenceValidity() != null) {
                    purC.setTime(mHosp.getLicenceValidity());
                }

                DatePickerDialog datePicker = new DatePickerDialog(HospDVFragment.this.getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker reports the month zero-based, as Calendar.MONTH expects, so
                        // it is stored unchanged: the third month arrives as 2 and is set as 2.
                        purC.set(Calendar.YEAR, year);
                        purC.set(Calendar.MONTH, month);
                        purC.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        // The picked date goes straight into mHosp but reaches the server only
                        // when save is pressed.
                        mHosp.setLicenceValidity(purC.getTime());
                        cal.setText(Utils.sdfformat(sdf, mHosp.getLicenceValidity()));
                    }
                }, purC.get(Calendar.YEAR), purC.get(Calendar.MONTH), purC.get(Calendar.DAY_OF_MONTH));
                datePicker.show();
            }
        });


        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name, place and address are upper-cased before saving, and the single location
                // field feeds both place and location.
                mHosp.setName(name.getText().toString().toUpperCase());
                mHosp.setPlace(location.getText().toString().toUpperCase());
                mHosp.setLocation(location.getText().toString().toUpperCase());
                Hospital.HospAddress hospAddress = new Hospital.HospAddress();
                hospAddress.setLine1(address.getText().toString().toUpperCase());
                mHosp.setAddress(hospAddress);
                ArrayList<String> phoneList = new ArrayList<>();
                phoneList.add(phone.getText().toString());
                mHosp.setPhone(phoneList);
                // Credit falls back to 0 when the text is not a whole number: "25" saves 25, while
                // "" or "2.5" save 0.
                int credit = 0;
                try{
                    credit= Integer.parseInt(creditEb.getText().toString());
                }catch(NumberFormatException ex){
                    // invalid credit input falls back to 0
                }
                mHosp.setCredit(credit);
                updateHospInfo(mHosp);
            }
        });

        return mView;
    }


    /**
     * Builds a complete HTML page with one table row per staff member, showing name, ID,
     * speciality and type. Each value goes through String.valueOf and then htmlEncode, so
     * characters such as < and & in staff data appear as text rather than markup.
     */
    String  webdata() {
        final StringBuilder builder = new StringBuilder();

        builder.append("<!DOCTYPE html>\n" +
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


        builder.append("<table style=\"width:100%\">\n" +
                "  <caption><b>Staff Details :</b>");
        builder.append("<th>Name</th>\n");
        builder.append("<th>ID</th>\n");
        builder.append("<th>Speciality</th>\n");
        builder.append("<th>Category</th>\n");
        List<Hospital.Staff> staffList = mHosp.getStaff();
        for(Hospital.Staff staff: staffList){
            builder.append("<tr>");
            builder.append("<td>" + TextUtils.htmlEncode(String.valueOf(staff.getStaffName())) + "</td> \n");
            builder.append("<td>" + TextUtils.htmlEncode(String.valueOf(staff.getStaffId())) + "</td> \n");
            builder.append("<td>" + TextUtils.htmlEncode(String.valueOf(staff.getSpeciality())) + "</td> \n");
            builder.append("<td>" + TextUtils.htmlEncode(String.valueOf(staff.getStaffType())) + "</td> \n");
        }

        builder.append("</table><br>\n");

        builder.append("</body></html>");

        return builder.toString();
    }


    /**
     * Serializes the hospital with the shared date pattern and converts the string to a JSONObject
     * for the request body. It shows a progress dialog that each outcome dismisses: success,
     * server error, or a JSONException while building the body. It returns true as soon as the
     * request is handed to NetworkManager, before any response, so the return value does not say
     * whether the save succeeded.
     */
    public boolean updateHospInfo(Hospital mHosp){
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParams = NetworkConstants.urlMap.get(NetworkConstants.UPDATE_SU_HOSP_URL);

        Gson gsonJson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String data = gsonJson.toJson(mHosp);
        Utils.showProgressDialog(getActivity(), "Hosp Update", "Updating Hosp Update");


        try {
            JSONObject json = new JSONObject(data);
            networkManager.request(urlParams.url, urlParams.method, null, json, urlParams.tag, new IResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.d("HospNet", "JSON :" + response.toString());
                    Toast.makeText(getActivity(), "Hospital Saved", Toast.LENGTH_LONG).show();
                    Utils.dismissProgressDialog();
                }

                @Override
                public void onError(int code, String error) {
                    Utils.dismissProgressDialog();
                    AlertSimpleDialog.show(getActivity(), "Something Failed", error);
                    LogUtils.d("HospDebug", "hosp update in server error  " + error);
                }
            });
        } catch (JSONException e) {
            Utils.dismissProgressDialog();
            AlertSimpleDialog.show(getActivity(), "Something Failed", e.getMessage());
            e.printStackTrace();
        }

        return true;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void refresh() {

    }
}
