/*
 * Lists pharmacy stock purchase records in a chosen date range, filtered by report status and
 * sorted by cost, date or supplier name. onCreateView wires up the from/to date pickers, the
 * status and sort buttons, a refresh button and the list. The status choice, sort choice and
 * refresh button end in the inner adapter's setData, which reads the shared fields mfromDate,
 * mtoDate, reportStatus and mSortyType. setData queries PharmaDb, sorts through sortList, filters
 * into mData and notifies the list. Picking a date only updates fields, so it takes effect at the
 * next reload. Each row's button toggles its record between ACTIVE and OBSOLETE through
 * PharmaManager and reloads on success.
 */
package com.alvenix.admin.ReportSystem.manage;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.AlertListDialog;
import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.Pharmacy.data.PharmacyStockPurchaseLedger;
import com.alvenix.admin.Pharmacy.db.PharmaDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ManagePurchaseListFragment extends Fragment {
    /**
     * Backing list read by the adapter; setData clears and refills this same instance rather than
     * replacing it.
     */
    private List<PharmacyStockPurchaseLedger> mData = new ArrayList<>();

    private Button btnreportStatus;
    private Button btnSort;

    private ListView   PharmaStockList;
    private ImageButton makePayment;

    private ManageStocklListAdapter mManageStocklListAdapter;
    /**
     * Used both for the date button labels and for each row's purchase date.
     */
    private SimpleDateFormat sdf    = new SimpleDateFormat ("yyyy-MM-dd");                              // the format of the date

    private Spinner    mSortType;
    /**
     * These Date objects are updated with setTime rather than reassigned; onCreateView overwrites
     * both with the current time.
     */
    private Date mfromDate         = new Date();
    private Date mtoDate           = new Date();

    /**
     * One of ACTIVE, OBSOLETE or BOTH as offered in reportStatusUtility; BOTH turns off the status
     * filter in setData.
     */
    private String reportStatus   = "ACTIVE";
    /**
     * One of DATE, COST or NAME; picks the comparator in sortList.
     */
    private String mSortyType     = "COST";

    public static ManagePurchaseListFragment newInstance(){
        return new ManagePurchaseListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout root is cast to FrameLayout, so a different root type in the layout would
        // throw ClassCastException here.
        View v = inflater.inflate(R.layout.fragment_manage_report, container, false);
        FrameLayout wrapper = (FrameLayout) v;


        Button from = (Button)wrapper.findViewById(R.id.from);
        Button to = (Button)wrapper.findViewById(R.id.to);
        btnreportStatus = (Button)wrapper.findViewById(R.id.option);
        btnreportStatus.setText(reportStatus);
        btnreportStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportStatusUtility();
            }
        });

        btnSort = (Button)wrapper.findViewById(R.id.sort);
        btnSort.setText("Sort by " + mSortyType);
        btnSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortUtility();
            }
        });

        PharmaStockList         = (ListView)   wrapper.findViewById(R.id.details);

        // The adapter must exist before the initial setData call below.
        mManageStocklListAdapter     = new ManageStocklListAdapter (getActivity());
        PharmaStockList.setAdapter(mManageStocklListAdapter);

        // fromc is captured by the listener and keeps the last picked date, so reopening the
        // dialog starts there; only year, month and day are set, so the time of day from
        // getInstance is kept.
        final Calendar fromc = Calendar.getInstance ();
        from.setText(Utils.sdfformat (sdf, fromc.getTime ()));
        mfromDate.setTime (fromc.getTime ().getTime ());
        from.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                new DatePickerDialog (getActivity (),
                        new DatePickerDialog.OnDateSetListener () {

                            // monthOfYear is zero-based like Calendar.MONTH, so it is copied
                            // unchanged; for example March arrives as 2.
                            public void onDateSet (DatePicker view, int year,
                                                   int monthOfYear, int dayOfMonth) {
                                fromc.set (Calendar.YEAR, year);
                                fromc.set (Calendar.MONTH, monthOfYear);
                                fromc.set (Calendar.DAY_OF_MONTH, dayOfMonth);
                                from.setText (Utils.sdfformat (sdf, fromc.getTime ()));
                                mfromDate.setTime (fromc.getTime ().getTime ());
                            }
                        }, fromc.get (Calendar.YEAR), fromc.get (Calendar.MONTH), fromc.get (Calendar.DAY_OF_MONTH)).show ();
            }
        });

        // Same setup as the from date: starts at the current time and is updated only through the
        // picker.
        final Calendar toc = Calendar.getInstance ();
        to.setText(Utils.sdfformat (sdf, toc.getTime ()));
        mtoDate.setTime (toc.getTime ().getTime ());
        to.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                new DatePickerDialog (getActivity (),
                        new DatePickerDialog.OnDateSetListener () {

                            public void onDateSet (DatePicker view, int year,
                                                   int monthOfYear, int dayOfMonth) {
                                toc.set (Calendar.YEAR, year);
                                toc.set (Calendar.MONTH, monthOfYear);
                                toc.set (Calendar.DAY_OF_MONTH, dayOfMonth);
                                to.setText (Utils.sdfformat (sdf, toc.getTime ()));
                                mtoDate.setTime (toc.getTime ().getTime ());
                            }
                        }, toc.get (Calendar.YEAR), toc.get (Calendar.MONTH), toc.get (Calendar.DAY_OF_MONTH)).show ();
            }
        });


        // Reloads with whatever dates are currently held, which is how a changed date range gets
        // applied.
        ImageButton refresh = (ImageButton) wrapper.findViewById(R.id.refresh);
        refresh.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                mManageStocklListAdapter.setData ();
            }
        });
        // Initial load: both bounds are the current moment.
        mManageStocklListAdapter.setData ();

        return wrapper;
    }

    /**
     * Stores the chosen status, relabels the button and reloads through refresh.
     */
    void reportStatusUtility () {

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String> (getActivity (), android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add ("ACTIVE");
        arrayAdapter.add ("OBSOLETE");
        arrayAdapter.add ("BOTH");

        AlertListDialog.show (getActivity (), "Report Type", arrayAdapter, new AlertListDialog.OnItemSelectListener () {
            @Override
            public void onItemSelected (String strName) {

                reportStatus = strName;
                btnreportStatus.setText (reportStatus);
                refresh ();
            }
        });
    }

    /**
     * The null check covers calls made before onCreateView has created the adapter.
     */
    public void refresh () {
       if (mManageStocklListAdapter != null) {
           mManageStocklListAdapter.setData ();
       }
    }

    @Override
    public void onDetach () {
        super.onDetach ();
    }

    /**
     * Stores the chosen sort key and reloads; unlike refresh it calls the adapter directly, and it
     * is reached only from btnSort, which exists once the view is built.
     */
    void sortUtility () {

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String> (getActivity (), android.R.layout.select_dialog_singlechoice);

        arrayAdapter.add ("DATE");
        arrayAdapter.add ("COST");
        arrayAdapter.add ("NAME");

        AlertListDialog.show (getActivity (), "Sort by", arrayAdapter, new AlertListDialog.OnItemSelectListener () {
            @Override
            public void onItemSelected (String strName) {

                mSortyType = strName;
                btnSort.setText ("Sort by " + mSortyType);
                mManageStocklListAdapter.setData ();
            }
        });
    }


    /**
     * Inner (non-static) class, so it reads and writes the fragment's mData and filter fields
     * directly.
     */
    class ManageStocklListAdapter extends BaseAdapter {
        private final static String TAG = "ManageStocklListAdapter";
        private LayoutInflater inflater=null;
        private Activity activity;


        public ManageStocklListAdapter (Activity a) {
            activity     = a;
            inflater     = (LayoutInflater) activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount () {
            return (mData != null) ? (mData.size ()) : 0;
        }


        /**
         * Returns the position, not the record; getView reads records from mData itself.
         */
        @Override
        public Object getItem (int i) {
            return i;
        }

        @Override
        public long getItemId (int i) {
            return i;
        }


        /**
         * Reuses convertView when given; text and click listener are rebound on every call, so a
         * recycled row never keeps another record's listener.
         */
        @Override
        public View getView (final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            if (convertView == null)
                vi = inflater.inflate (R.layout.list_manage_report, parent, false);

            PharmacyStockPurchaseLedger pharmacyStockPurchaseLedger = mData.get (position);
            TextView title = (TextView)vi.findViewById (R.id.title); // title
            title.setText (pharmacyStockPurchaseLedger.getSupplierName ());

            TextView amount         = (TextView)vi.findViewById (R.id.details);

            // "%.0f" rounds to whole units, e.g. 1249.6 shows as "1250".
            String ret              = "Invoice : " +  pharmacyStockPurchaseLedger.getPurchaseInvoiceNumber ()
                                     + "\nPurchase Date : " + Utils.sdfformat (sdf, pharmacyStockPurchaseLedger.getPurchaseDate ())
                                     + "\nCost : " + String.format("%.0f", pharmacyStockPurchaseLedger.getTotalPurchaseCost ())
                                     + "\nPayment : " + String.format("%.0f", pharmacyStockPurchaseLedger.getTotalPaymentDone ());

            ret += "\nStatus : " + pharmacyStockPurchaseLedger.getReportStatus ();
            amount.setText (ret);

            Button action = (Button)vi.findViewById (R.id.action);
            // The button shows the opposite action: ACTIVE rows show DEACTIVATE, and any other
            // status shows ACTIVATE.
            String btnAction = pharmacyStockPurchaseLedger.getReportStatus ();
            if (btnAction.equals ("ACTIVE")) {
                btnAction = "DEACTIVATE";
            }
            else {
                btnAction = "ACTIVATE";
            }
            action.setText (btnAction);
            action.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {

                    // The new status is worked out from mData at click time; ACTIVE becomes
                    // OBSOLETE and anything else becomes ACTIVE.
                    String report_status = (mData.get (position).getReportStatus ().equals ("ACTIVE")) ? "OBSOLETE" : "ACTIVE";
                    // The progress dialog is dismissed in both onResponse and onError.
                    Utils.showProgressDialog (getActivity (), "Updating",  "Updating the report Status");
                    PharmaManager.getInstance ().modifyStockReportStatus (mData.get (position).getStockTransactionId (), "PURCHASE", report_status, new IAsyncResponse () {
                        @Override
                        public void onResponse (Object result) {
                            Utils.dismissProgressDialog ();

                            // Reloads the whole list, so with the ACTIVE filter a row just set to
                            // OBSOLETE drops out.
                            setData ();
                        }

                        @Override
                        public void onError (int errorCode, String errMessage) {
                            Utils.dismissProgressDialog ();
                            // Shows the error code and message passed to onError.
                            Toast.makeText (activity, "Status update failed (" + errorCode + "): " + errMessage, Toast.LENGTH_LONG).show ();
                        }
                    });
                }
            });

            return vi;
        }


        /**
         * Fetches records between mfromDate and mtoDate, sorts them, then copies the ones matching
         * reportStatus into mData; sorting before filtering means mData keeps the sorted order.
         */
        public void setData () {
            List<PharmacyStockPurchaseLedger> list =  PharmaDb.getInstance().getPharmaStockList(null, null, mfromDate, mtoDate, false, true);
            mData.clear ();
            sortList (list);

            for (PharmacyStockPurchaseLedger e : list) {
                // For example, statuses ACTIVE, OBSOLETE, ACTIVE with filter ACTIVE give two rows,
                // and with BOTH give three.
                if (reportStatus.equals ("BOTH")) {
                    mData.add (e);
                }
                else if (e.getReportStatus ().equals (reportStatus)) {
                    mData.add (e);
                }
            }

            // Makes the ListView ask again for getCount and getView with the new mData.
            notifyDataSetChanged ();
        }
    }

    /**
     * Sorts the given list in place according to mSortyType.
     */
    void sortList (List<PharmacyStockPurchaseLedger> result) {

        switch (mSortyType) {
            case "COST":
                // Highest cost first, e.g. 500 before 200; Collections.sort is stable, so equal
                // costs keep the order the database returned.
                Collections.sort (result, new Comparator<PharmacyStockPurchaseLedger> () {
                    @Override
                    public int compare (PharmacyStockPurchaseLedger o1, PharmacyStockPurchaseLedger o2) {

                        if (o1.getTotalPurchaseCost () > o2.getTotalPurchaseCost ()) {
                            return -1;
                        }
                        if (o1.getTotalPurchaseCost () < o2.getTotalPurchaseCost ()) {
                            return 1;
                        }
                        return 0;
                    }
                });
                break;
            case "DATE":
                // Oldest purchase date first.
                Collections.sort (result, new Comparator<PharmacyStockPurchaseLedger>() {
                    @Override
                    public int compare (PharmacyStockPurchaseLedger o1, PharmacyStockPurchaseLedger o2) {
                        return o1.getPurchaseDate ().compareTo (o2.getPurchaseDate ());
                    }
                });
                break;
            case "NAME":
                Collections.sort (result, new Comparator<PharmacyStockPurchaseLedger>() {
                    @Override
                    public int compare (PharmacyStockPurchaseLedger o1, PharmacyStockPurchaseLedger o2) {
                        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                        return o1.getSupplierName ().compareTo (o2.getSupplierName ());
                    }
                });
                break;
            // A value outside the three offered choices falls back to date order, same as DATE.
            default:
                Collections.sort (result, new Comparator<PharmacyStockPurchaseLedger>() {
                    @Override
                    public int compare (PharmacyStockPurchaseLedger o1, PharmacyStockPurchaseLedger o2) {
                        return o1.getPurchaseDate ().compareTo (o2.getPurchaseDate ());
                    }
                });
                break;
        }
    }
}
