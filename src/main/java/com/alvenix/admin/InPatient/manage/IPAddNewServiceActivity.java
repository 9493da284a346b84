/*
 * Collects one service entry, made of type, description, cost, attended-by, remarks and date, into
 * a shared IPService, then saves it from the menu. For the IPD module the entry is wrapped in an
 * appointment carrying the RECORD_ID extra and sent through IPServiceTypeManager. Any other module
 * gets it back as JSON in the result intent. The type comes from a popup over the stored service
 * types: its first row opens IPServiceDialog to define a new type, and picking any row also fills
 * in the cost field.
 */
package com.alvenix.admin.InPatient.manage;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvenix.admin.InPatient.engine.InPatientAppointment;
import com.alvenix.admin.InPatient.engine.InPatientAppointment.IPService;
import com.alvenix.admin.InPatient.engine.db.IPPatientDb;
import com.alvenix.admin.InPatient.engine.manage.IPServiceTypeManager;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class IPAddNewServiceActivity extends AppCompatActivity {

    private TextView mServiceType;
    private EditText mserviceDesc;
    private EditText mRemarks;
    private EditText mserviceCost;
    private EditText mattendedBy;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * The single service being built. The date listener and the save step both write into it, and
     * it is what gets sent or returned.
     */
    private IPService mService = new IPService();
    private String mModule;
    /**
     * Used only for the JSON returned to non-IPD callers. The quoted Z is a literal letter in the
     * date text, not a zone offset.
     */
    Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .create();

    /**
     * Comes from the RECORD_ID extra and is set on the appointment sent to the server.
     */
    private String mRecord_id;
    /**
     * Stored service types. After the popup adapter's setData runs, the list also holds the
     * add-new entry at index 0, so popup positions index it directly.
     */
    private List<IPService> mServeList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ip_add_new_service);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Add Service Type");
        final Button bt_date = (Button) findViewById(R.id.serviceDate);
        // Starts at the current moment. The picker changes only the year, month and day, so the
        // time of day stays as it was when the screen opened.
        final Calendar startC = Calendar.getInstance();
        Intent intent = getIntent();
        mRecord_id = intent.getStringExtra("RECORD_ID");
        mModule = intent.getStringExtra("MODULE_NAME");
        mServiceType = (TextView) findViewById(R.id.spnServiceType);
        mserviceDesc = (EditText) findViewById(R.id.serviceDesc);
        mRemarks = (EditText) findViewById(R.id.Remarks);
        mserviceCost = (EditText) findViewById(R.id.serviceCost);
        mattendedBy = (EditText) findViewById(R.id.attendedBy);

        // Preset so that Float.parseFloat on save has a number when the field is left alone. A
        // cleared or non-numeric field is rejected there with a message.
        mserviceCost.setText("0");

        // The service date defaults to today, so a save without opening the picker still carries a
        // date.
        mService.setSdate(startC.getTime());
        bt_date.setText(Utils.sdfformat(sdf, startC.getTime()));
        bt_date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerDialog dp = new DatePickerDialog(
                        IPAddNewServiceActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // DatePicker months are 0-based like Calendar.MONTH, so March
                                // arrives as 2 and is stored as it is.
                                startC.set(Calendar.YEAR, year);
                                startC.set(Calendar.MONTH, monthOfYear);
                                startC.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                bt_date.setText(Utils.sdfformat(sdf,
                                        startC.getTime()));
                                mService.setSdate(startC.getTime());
                            }
                        }, startC.get(Calendar.YEAR),
                        startC.get(Calendar.MONTH), startC
                        .get(Calendar.DAY_OF_MONTH));
                dp.show();
            }
        });
        // With no stored types, a template fetch is started with no callback. The popup reads the
        // stored list again each time it opens, so types saved after this call can appear on a
        // later open.
        mServeList = IPPatientDb.getInstance().getServiceType();
        if(mServeList == null || mServeList.size() == 0) {
            IPServiceTypeManager.getInstance().getServiceTemplates(null);
        }
        // This text also serves as the not-yet-chosen marker checked in addNewIPServiceToServer.
        mServiceType.setText("Click To Select");
        mServiceType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setServiceListSpinnerView(mServiceType);
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.save) {
            addNewIPServiceToServer();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the form, copies it into mService, then either sends it or returns it depending on
     * the MODULE_NAME extra.
     */
    void addNewIPServiceToServer() {
        String serviceType = mServiceType.getText().toString();
        // Blocks the save while the label still shows the placeholder. The saved service type is
        // whatever text the label shows.
        if (serviceType.trim().equals("Click To Select")) {
            Toast.makeText(this, "Pl select the service type", Toast.LENGTH_LONG).show();
            return;
        }


        mService.setServiceType(serviceType);
        mService.setDescription(mserviceDesc.getText().toString());
        try {
            mService.setCost(Float.parseFloat(mserviceCost.getText().toString()));
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Pl enter a valid cost", Toast.LENGTH_LONG).show();
            return;
        }
        // The attended-by text is stored as the billing beneficiary.
        mService.setBillingBeneficiary(mattendedBy.getText().toString());
        mService.setRemarks(mRemarks.getText().toString());

        // The server call takes an appointment that holds the record id and a one-item service
        // list.
        InPatientAppointment obj = new InPatientAppointment();
        List<IPService> list = new ArrayList<IPService>();
        list.add(mService);
        obj.setId(mRecord_id);
        LogUtils.d("Sam3", " In Add service actity record id:"+mRecord_id);
        obj.setServiceList(list);
        switch (mModule) {
            case "IPD":
                // The progress dialog is dismissed in both callbacks below.
                Utils.showProgressDialog(this, "sync",
                        "Adding new Service to Server");
                IPServiceTypeManager.getInstance().addNewServiceType(obj, new IAsyncResponse() {
                    @Override
                    public void onResponse(Object response) {
                        Utils.dismissProgressDialog();
                        // The result has no data, so the caller learns only that the server call
                        // succeeded.
                        setResult(RESULT_OK, null);
                        finish();
                    }

                    @Override
                    public void onError(int errorCode, String err) {
                        // The activity closes without setResult, so the caller receives the
                        // default cancelled result.
                        Toast.makeText(IPAddNewServiceActivity.this, "Error in updating server", Toast.LENGTH_LONG).show();
                        Utils.dismissProgressDialog();
                        finish();
                    }
                });
                break;
            // OPD, and any other module name, gets the service back as JSON under SERVICE_DATA
            // without a server call.
            case "OPD":
            default:
                Intent i = new Intent();
                i.putExtra("SERVICE_DATA", gson.toJson(mService));
                setResult(RESULT_OK, i);
                finish();
        }

    }

    /**
     * Opens the dialog for a new service type. On add, it shows the type, copies its cost into the
     * cost field and sends the type to the templates with no callback. Cancelling leaves the form
     * unchanged.
     */
    void getCustomData(final TextView spnText, String heading) {
        IPServiceDialog.show(this, heading, new IPServiceDialog.OnServiceAddListener() {
            @Override
            public void OnServiceAdded(IPService data) {
                IPService obj = data;
                spnText.setText(obj.getServiceType());
                // A float cost such as 150 becomes the text 150.0, which Float.parseFloat reads
                // back on save.
                mserviceCost.setText(obj.getCost()+"");
                IPServiceTypeManager.getInstance().addNewServiceTypeToTemplate(data, null);
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    /**
     * Builds a fresh popup and adapter on every open and reloads the stored types each time.
     */
    void setServiceListSpinnerView(final TextView spnSchedule) {
        final ListPopupWindow popupDaysList = new ListPopupWindow(this);
        popupDaysList.setAnchorView(spnSchedule);
        popupDaysList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int pos = position;
                // Position 0 is the add-new entry that ServiceTypeAdapter.setData inserts.
                if(pos == 0) {
                    getCustomData(spnSchedule, "New Service Type");
                } else {
                    // The indexes line up because setData inserted into the same list object that
                    // mServeList refers to. When the stored list is null, the adapter gets its own
                    // list with only entry 0, so this branch cannot be reached.
                    spnSchedule.setText(mServeList.get(pos).getServiceType());
                    mserviceCost.setText(mServeList.get(pos).getCost()+"");
                }
                popupDaysList.dismiss();
            }
        });

        ServiceTypeAdapter adapter = new ServiceTypeAdapter(this);
        mServeList = IPPatientDb.getInstance().getServiceType();
        adapter.setData(mServeList);
        popupDaysList.setAdapter(adapter);

        popupDaysList.show();
    }

    /**
     * Popup list adapter whose first row is a synthetic add-new entry with cost 0.
     */
    class ServiceTypeAdapter extends BaseAdapter {
        Activity activity;
        List<IPService> mData;

        ServiceTypeAdapter(Activity activity) {
            this.activity = activity;
        }

        /**
         * Inserts the add-new entry at index 0 of the given list, in place, and first creates an
         * empty list when given null. For example, three stored types become four rows, with the
         * stored ones at positions 1 to 3.
         */
        void setData(List<IPService> data) {
            mData = data;
            IPService obj = new IPService();
            if(mData == null) mData = new ArrayList<>();
            obj.setServiceType("{Add New Service Type}");
            obj.setCost(0);
            mData.add(0, obj);
            notifyDataSetChanged();
        }

        public List<IPService> getData() {
            return mData;
        }

        @Override
        public int getCount() {
            return (mData == null) ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, which includes the add-new row at 0.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView mTextView;
            // Recycled rows are reused as they are; text, size, padding and colour are all set
            // again below.
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                mTextView = new TextView(activity);
            } else {
                mTextView = (TextView) convertView;
            }
            IPService sType = mData.get(position);
            LogUtils.d("Sam7", "mData position: " + position + " Val:" + mData.get(position).getServiceType());
            mTextView.setText(sType.getServiceType());
            mTextView.setTextSize(20);
            mTextView.setPadding(10, 20, 10, 20);
            mTextView.setTextColor(Color.BLACK);
            return mTextView;
        }
    }
}
