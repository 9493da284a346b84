/*
 * Shows the insurance requests stored locally for one record, each drawn as an HTML table inside a
 * WebView row that has delete, edit and print controls. refresh reads the record from IPPatientDb
 * and replaces mData with that record's request list. Delete and edit send a request through
 * IPManager, and each calls refresh only when it succeeds. Print builds a fuller document with
 * IPPrintBuilder, using the patient from PatientDb and the record's primary doctor, and hands it
 * to HTMLPrinter. The add screen's layout is reused, with its add, save and description controls
 * hidden.
 */
package com.alvenix.admin.InPatient.insurance;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.alvenix.admin.InPatient.engine.InPatientAppointment;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.InPatient.engine.manage.IPManager;
import com.alvenix.admin.InPatient.engine.print.IPPrintBuilder;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Patient;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.print.HTMLPrinter;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class viewInsuranceTaskListFragment extends Fragment {

    private static final String RECORD_ID = "record_id";
    private static final int ADD_INS_TASK = 1;
    /**
     * Null until the first refresh. After that, each refresh replaces it with the list held by the
     * database record, and getCount treats null as zero rows.
     */
    private List<InPatientAppointment.IPInsuranceTasks> mData = null;
    private String mRecordId;
    private ListView inslistLV;
    private ImageButton addinsTask;
    private OnFragmentInteractionListener mListener;
    private IPInsTaskListLA mInsTaskLA;
    /**
     * One formatter shared by every row. getView sets its time zone before webdata formats a date
     * with it.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");


    public static viewInsuranceTaskListFragment newInstance(String recordId) {
        viewInsuranceTaskListFragment fragment = new viewInsuranceTaskListFragment();
        Bundle args = new Bundle();
        args.putString(RECORD_ID, recordId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRecordId = getArguments().getString(RECORD_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout layout = (FrameLayout) inflater.inflate(
                R.layout.fragment_insurance, container, false);
        inslistLV = (ListView) layout.findViewById(R.id.list);
        mInsTaskLA = new IPInsTaskListLA(getActivity());
        inslistLV.setAdapter(mInsTaskLA);
        // refresh needs both mRecordId from onCreate and the adapter created just above.
        refresh();
        // These controls belong to adding a request, which this screen does not offer.
        layout.findViewById(R.id.add).setVisibility(View.GONE);
        layout.findViewById(R.id.save).setVisibility(View.GONE);
        layout.findViewById(R.id.request_description).setVisibility(View.GONE);

        return layout;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Re-reads the whole record from IPPatientDb on every call, so changes confirmed by the server
     * appear here only if that database already holds them.
     */
    void refresh() {
        IPPatientDb db = IPPatientDb.getInstance();
        InPatientAppointment ipa = db.getIPPatientByRecordId(mRecordId);
        mData = ipa.getInsurance_requests();
        mInsTaskLA.notifyDataSetChanged();
    }



    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Builds the row's HTML: a style block, a caption with the date, status and remarks, two
     * header cells, then one table row for each treatment under the request.
     */
    String webdata(InPatientAppointment.IPInsuranceTasks task){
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
                "} </style>\n" +
                "</head>\n" +
                "<body>");

        String status = task.getAprovalStatus();
        // Only the exact text "APPROVED" gets the amount added. For example, an amount of 5000
        // gives "APPROVED : Approved Amount: 5000.0".
        if(status.equals("APPROVED")) {
            status+=" : Approved Amount: "+task.getApprovedAmount();
        }

        // Text the user typed goes through htmlText so that characters such as < or & show as text
        // instead of markup.
        sb.append("<table style=\"width:100%\">\n" +
                "  <caption><b><font  size=2 color=\"blue\">"+Utils.sdfformat(sdf,task.getDate())+"<br>" +
                " Status: " + htmlText(status) + "<br>" +
                htmlText(task.getRemarks())+"</b></font><br>");
        sb.append("<th>Description</th>\n");
        sb.append("<th>Estimated Cost</th>\n");


        for (InPatientAppointment.IPInsTask mDatum : task.getTask()) {

            sb.append("<tr>");

            sb.append("<td>" + htmlText(mDatum.getDescription()) + "</td> \n");
            // The cost is a number, so it is appended without escaping.
            sb.append("<td>" + mDatum.getEstimatedCost() + "</td> \n");

            sb.append("</tr>");
        }

        sb.append("</table><br>\n");

        sb.append("</body>" +
                "</html>");

        return sb.toString();
    }

    /**
     * String.valueOf turns null into the text "null", so htmlEncode always gets a string.
     * htmlEncode escapes <, >, &, and both kinds of quote.
     */
    private static String htmlText(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Printing uses the full document from buildHTML, not the short summary that webdata produces.
     */
    private void printInsuranceTask(InPatientAppointment.IPInsuranceTasks task) {
        String html = buildHTML(task);
        HTMLPrinter htmlPrinter = new HTMLPrinter(getActivity());
        htmlPrinter.print(html);
    }

    /**
     * Loads the record again by mRecordId, then loads its patient by patient id from the separate
     * PatientDb.
     */
    String buildHTML(InPatientAppointment.IPInsuranceTasks task) {
        IPPrintBuilder printBuilder = new IPPrintBuilder(getActivity());
        IPPatientDb ipdb = IPPatientDb.getInstance();
        InPatientAppointment ipa = ipdb.getIPPatientByRecordId(mRecordId);

        PatientDb pdb = PatientDb.getInstance();
        Patient patient = pdb.getPatientDetail(ipa.getPatId());
        Doctor prDoc = ipa.getPrimaryDoctor();

        // The builder gathers the patient, the primary doctor, the admission date and the selected
        // request before InsRequestHTML renders them.
        printBuilder.setPatient(patient)
                .setDoctor(prDoc)
                .setPatient(patient)
                .setAdmissionDate(ipa.getAdmissionDate())
                .setInsTask(task);
        String html = printBuilder.InsRequestHTML();
        LogUtils.d("Tomas44", " HTML : " + html);
        return html;
    }

    String getSummary(){
       return "";
    }

    /**
     * Draws each request in mData as a WebView row and sends the row's delete and edit actions to
     * the server.
     */
    class IPInsTaskListLA extends BaseAdapter {

        private static final String TAG = "IPInsTaskListLA";
        private Activity activity;
        private LayoutInflater inflater = null;

        public IPInsTaskListLA(
                Activity a
        ) {
            activity = a;
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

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
            return position;
        }


        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            View vi = view;
            if (view == null) {
                vi = inflater.inflate(R.layout.list_row_ip_insurance_list, parent, false);
            }
            // Sets the zone on the shared formatter before webdata uses it, so every row's date is
            // formatted in that fixed offset.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+11:00"));

            WebView webView = (WebView) vi.findViewById(R.id.webview);
            String summary = webdata(mData.get(position));
            // The HTML is loaded as inline data with an empty base URL and no history URL.
            webView.loadDataWithBaseURL("", summary, "text/html", "UTF-8", null);

            ImageView del = (ImageView) vi.findViewById(R.id.delete);
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the request's server id is sent. The list changes when the success
                    // callback calls refresh, so this notify just redraws the data as it is now.
                    deleteInsuranceTasks(mData.get(position).get_id());
                    notifyDataSetChanged();
                }
            });

            ImageView edit = (ImageView) vi.findViewById(R.id.edit);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This only opens the dialog. The update is sent later, when OK is pressed.
                    modifyInsuranceDialog(mData.get(position));
                    notifyDataSetChanged();
                }
            });

            ImageView print = (ImageView) vi.findViewById(R.id.print);
            print.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    printInsuranceTask(mData.get(position));
                }
            });
            return vi;
        }


        public void modifyInsuranceDialog(final InPatientAppointment.IPInsuranceTasks task){


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater=LayoutInflater.from(getActivity());
            View view=inflater.inflate(R.layout.dialog_insurance_task_update,null);
            builder.setView(view);
            builder.setTitle("Request Status Update");

            final  Spinner status = (Spinner)view.findViewById(R.id.spnStatus);
            // The spinner always starts at its second entry, whatever the request's current status
            // is.
            status.setSelection(1);

            final EditText costET = (EditText)view.findViewById(R.id.costET);
            // Pre-fills the current approved amount in Float.toString form, for example "0.0".
            costET.setText(""+task.getApprovedAmount());

            final EditText remaksET = (EditText)view.findViewById(R.id.remarksET);
            remaksET.setText(task.getRemarks());

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Only the amount is required. The remarks may be left empty.
                    if(costET.getText().toString().trim().isEmpty()) {
                        Toast.makeText(getActivity(), "Enter the description & cost", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The spinner's entries must be strings for this cast to succeed.
                    String strStatus = ((String)status.getSelectedItem());

                    float cost = 0;

                    try {
                         // An amount that does not parse stops the update with a toast.
                         cost = Float.parseFloat(costET.getText().toString());
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Enter a valid cost", Toast.LENGTH_LONG).show();
                        return;
                    }

                    String remarks = remaksET.getText().toString();

                    modifyInsuranceTasks(task.get_id(), strStatus, cost, remarks);

                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        }

        /**
         * Sends only the id, status, amount and remarks under this record. On success the list
         * reloads from IPPatientDb. On error a toast shows and the list stays.
         */
        void modifyInsuranceTasks(String serviceId, String status, float cost, String remarks) {
            LogUtils.d("Tomas3", " service id:" + serviceId);

            // The request carries the record id and exactly one entry that sets only the id,
            // status, amount and remarks.
            InPatientAppointment ipaMandatory = new InPatientAppointment();

            List<InPatientAppointment.IPInsuranceTasks> task = new ArrayList<>();
            InPatientAppointment.IPInsuranceTasks insurance = new InPatientAppointment.IPInsuranceTasks();
            insurance.set_id(serviceId);
            insurance.setApprovedAmount(cost);
            insurance.setAprovalStatus(status);
            insurance.setRemarks(remarks);

            task.add(insurance);

            ipaMandatory.setId(mRecordId);
            ipaMandatory.setInsurance_requests(task);

            IPManager.getInstance().updateInsurance(ipaMandatory, new IAsyncResponse() {
                @Override
                public void onResponse(Object result) {
                    refresh();
                }

                @Override
                public void onError(int httpCode, String message) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Could not update insurance request ("
                                + httpCode + "): " + message, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        /**
         * Sends only the request's id under this record. On success the list reloads, and on error
         * a toast shows.
         */
        void deleteInsuranceTasks(String serviceId) {
            LogUtils.d("Tomas3", " service id:" + serviceId);

            InPatientAppointment ipaMandatory = new InPatientAppointment();

            List<InPatientAppointment.IPInsuranceTasks> task = new ArrayList<>();
            InPatientAppointment.IPInsuranceTasks insurance = new InPatientAppointment.IPInsuranceTasks();
            // The id is the only field set on the entry, so the server has to find the request by
            // its id alone.
            insurance.set_id(serviceId);

            task.add(insurance);

            ipaMandatory.setId(mRecordId);
            ipaMandatory.setInsurance_requests(task);

            IPManager.getInstance().deleteInsurance(ipaMandatory, new IAsyncResponse() {
                @Override
                public void onResponse(Object result) {
                    refresh();
                }

                @Override
                public void onError(int httpCode, String message) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Could not delete insurance request ("
                                + httpCode + "): " + message, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        /**
         * Returns the outer list that refresh last loaded, or null before the first refresh.
         */
        public List<InPatientAppointment.IPInsuranceTasks> getData() {
            return mData;
        }
    }
}
