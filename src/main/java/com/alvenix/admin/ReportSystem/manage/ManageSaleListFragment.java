/*
 * Shows pharmacy sale ledger entries between two picked dates in a list. The list is filtered by
 * report status and sorted by cost, name or date. The user can flip one entry's status, bulk-mark
 * a date range, or regenerate bill IDs for a month. The date pickers and the status and sort
 * buttons only change fragment fields (mfromDate, mtoDate, reportStatus, mSortyType); the inner
 * adapter's setData reads all of them, queries the local database, sorts, filters into mData and
 * redraws. Server-side changes go through PharmaManager, and their IAsyncResponse callbacks
 * dismiss the progress dialog and then either call setData or request a sync through
 * refreshBillPatList.
 */
package com.alvenix.admin.ReportSystem.manage;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.admin.AlertInputDialog;
import com.alvenix.admin.AlertListDialog;
import com.alvenix.admin.ConfirmDialog;
import com.alvenix.admin.Pharmacy.data.PharmaManager;
import com.alvenix.admin.Pharmacy.data.PharmacyPatientPurchaseLedger;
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

public class ManageSaleListFragment extends Fragment{

    /**
     * Rows currently shown by the adapter; setData clears and refills this same list object rather
     * than replacing it.
     */
    private List<PharmacyPatientPurchaseLedger> mData = new ArrayList<PharmacyPatientPurchaseLedger>();
    private ListView                            PharmaStockList;
    private ManageStocklListAdapter mManageStocklListAdapter;

    /**
     * Shared day-level format used for the two date buttons and for each row's purchase date.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Mutated in place with setTime by the pickers, so the adapter and the dialogs read the latest
     * range without reassignment; onCreateView resets both to the current time.
     */
    private Date mfromDate = new Date();
    private Date mtoDate = new Date();
    private Button btnreportStatus;
    /**
     * One of ACTIVE, OBSOLETE or BOTH; BOTH turns off the status filter in setData.
     */
    private String reportStatus = "ACTIVE";
    private Button btnSort;
    /**
     * COST, NAME or DATE; sortList treats any other value as DATE.
     */
    private String mSortyType = "COST";

    /**
     * Factory method for this fragment class.
     */
    public static ManageSaleListFragment newInstance() {
        ManageSaleListFragment fragment = new ManageSaleListFragment();
        return fragment;
    }
    public ManageSaleListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires fragment_manage_report to have a FrameLayout root.
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_manage_report, container, false);

        Button from = view.findViewById(R.id.from);
        Button to = view.findViewById(R.id.to);
        PharmaStockList = view.findViewById(R.id.details);
        mManageStocklListAdapter = new ManageStocklListAdapter(getActivity());
        PharmaStockList.setAdapter(mManageStocklListAdapter);

        btnreportStatus = view.findViewById(R.id.option);
        btnreportStatus.setText(reportStatus);
        btnreportStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportStatusUtility();
            }
        });
        btnSort = view.findViewById(R.id.sort);
        btnSort.setText("Sort by " + mSortyType);
        btnSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortUtility();
            }
        });

        // The Calendar is captured by the picker listener, so reopening the picker starts on the
        // last chosen day. Only year, month and day are changed on a pick, so the time of day from
        // view creation stays: picking 5 March on a view created at 14:30 gives 5 March 14:30.
        final Calendar fromc = Calendar.getInstance();
        from.setText(Utils.sdfformat(sdf, fromc.getTime()));
        // Copies milliseconds into the existing Date object instead of assigning a new one,
        // keeping the field shared with the listener.
        mfromDate.setTime(fromc.getTime().getTime());

        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        fromc.set(Calendar.YEAR, year);
                        fromc.set(Calendar.MONTH, month);
                        fromc.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        from.setText(Utils.sdfformat(sdf, fromc.getTime()));
                        mfromDate.setTime(fromc.getTime().getTime());
                    }
                }, fromc.get(Calendar.YEAR), fromc.get(Calendar.MONTH), fromc.get(Calendar.DAY_OF_MONTH)).show();

            }
        });
        // Same pattern as the from-date: the captured Calendar keeps the last picked day and the
        // current time of day.
        final Calendar toc = Calendar.getInstance();
        to.setText(Utils.sdfformat(sdf, toc.getTime()));
        mtoDate.setTime(toc.getTime().getTime());

        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        toc.set(Calendar.YEAR, year);
                        toc.set(Calendar.MONTH, month);
                        toc.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        to.setText(Utils.sdfformat(sdf, toc.getTime()));
                        mtoDate.setTime(toc.getTime().getTime());
                    }
                }, toc.get(Calendar.YEAR), toc.get(Calendar.MONTH), toc.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        ImageButton refresh = view.findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads only from the local database with the current range, filter and sort; no
                // server sync is requested.
                mManageStocklListAdapter.setData();
            }
        });
        Button regenerate = view.findViewById(R.id.regenerate);
        regenerate.setVisibility(View.VISIBLE);
        regenerate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the from-date's year and month are used for regeneration; the to-date has
                // no effect on it.
                SimpleDateFormat mf = new SimpleDateFormat("yyyy-MM");
                String mon = mf.format(mfromDate);
                ConfirmDialog.show(getActivity(),"Regenerate Bill ID?" ,
                        "This will regenrate Bill ID for Month " + mon + "? \n" +
                                "If you need for a different Month, Change the from Date picker",
                        false, new ConfirmDialog.OnConfirmationListener() {
                            @Override
                            public void onConfirmed() {
                                regenerateBillId(mfromDate);
                            }

                            @Override
                            public void onConfirmedAll() {

                            }
                        });
            }
        });

        Button bulkChange = view.findViewById(R.id.bulkChange);
        bulkChange.setVisibility(View.VISIBLE);
        bulkChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entered text reaches onItemInput as a String and is parsed below.
                AlertInputDialog.show(getActivity(), "Enter Amount", 0, new AlertInputDialog.OnInputListener() {
                    @Override
                    public void onItemInput(String item) {
                        // Empty or non-numeric input is ignored, and then no bulk update is sent.
                        int amt;
                        try {
                            amt = Integer.parseInt(item);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        // Sends the whole from/to range, the parsed amount and the target status
                        // OBSOLETE in one request; on success a sync is requested through
                        // refreshBillPatList rather than a local setData.
                        PharmaManager.getInstance().modifyBulkStatus(mfromDate, mtoDate, amt, "OBSOLETE", new IAsyncResponse() {
                            @Override
                            public void onResponse(Object response) {
                                Utils.dismissProgressDialog();
                                refreshBillPatList();
                            }

                            @Override public void onError(int errorcode, String message) {
                                Utils.dismissProgressDialog();
                                // The fragment may be detached by the time the callback runs, so
                                // the Toast needs a non-null Activity.
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(), "Status update failed (" + errorcode + "): " + message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        });
        // First load uses today-to-today as the range, the ACTIVE filter and COST sort from the
        // field defaults.
        mManageStocklListAdapter.setData();

        return view;
    }

    /**
     * Only the year and month of lastSale appear in the dialog text; the whole Date is passed to
     * the static update. On success the dialog is not dismissed here, and refreshBillPatList shows
     * its own progress dialog.
     */
    void regenerateBillId(Date lastSale) {
        SimpleDateFormat mf = new SimpleDateFormat("yyyy-MM");
        String mon = mf.format(lastSale);
        Utils.showProgressDialog(getActivity(), "Bill ID update", "Updating the bill ID for " + mon + " month");
        PharmaManager.updatePatPurchaseBillId(lastSale, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                // Now refresh the purchase list
                refreshBillPatList();
            }

            @Override public void onError(int errorcode, String message) {
                Utils.dismissProgressDialog();
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Bill ID update failed (" + errorcode + "): " + message, Toast.LENGTH_LONG).show();
            }
        } );
    }
    /**
     * A choice is stored, shown on the button and applied through refresh, which reloads from the
     * database with the new filter.
     */
    void reportStatusUtility() {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add("ACTIVE");
        arrayAdapter.add("OBSOLETE");
        arrayAdapter.add("BOTH");
        AlertListDialog.show(getActivity(), "Report Type", arrayAdapter, new AlertListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(String name) {
                reportStatus = name;
                btnreportStatus.setText(reportStatus);
                refresh();
            }
        });
    }
    /**
     * Before onCreateView runs the adapter is null, so calling this early does nothing instead of
     * failing.
     */
    public void refresh() {
        if (mManageStocklListAdapter != null) {
            mManageStocklListAdapter.setData();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Picking a sort key reloads through setData, which always sorts, so the new order applies to
     * freshly queried data.
     */
    void sortUtility() {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add("DATE");
        arrayAdapter.add("COST");
        arrayAdapter.add("NAME");
        AlertListDialog.show(getActivity(), "Sort by", arrayAdapter, new AlertListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(String name) {
                mSortyType = name;
                btnSort.setText("Sort by " + mSortyType);
                mManageStocklListAdapter.setData();
            }
        });
    }
    /**
     * Sorts the given list in place. COST is descending: amounts 50, 200, 120 become 200, 120, 50.
     * NAME uses String.compareTo, so it is case-sensitive and "Zed" sorts before "bob". DATE, and
     * any unknown key, puts the oldest purchase first.
     */
    void sortList(List<PharmacyPatientPurchaseLedger> data) {
        switch (mSortyType) {
            case "COST":
                Collections.sort(data, new Comparator<PharmacyPatientPurchaseLedger>() {
                    @Override
                    public int compare(PharmacyPatientPurchaseLedger o1, PharmacyPatientPurchaseLedger o2) {
                        // Explicit comparisons avoid turning a fractional difference into an int:
                        // a difference of 0.4 would truncate to 0 and look equal.
                        if (o1.getTotalBillAmount() > o2.getTotalBillAmount()) return -1;
                        else if (o1.getTotalBillAmount() < o2.getTotalBillAmount()) return 1;
                        else return 0;
                    }
                });
                break;
            case "NAME":
                Collections.sort(data, new Comparator<PharmacyPatientPurchaseLedger>() {
                    @Override
                    public int compare(PharmacyPatientPurchaseLedger o1, PharmacyPatientPurchaseLedger o2) {
                        return o1.getPatName().compareTo(o2.getPatName());
                    }
                });
                break;
            case "DATE":
            default:
                Collections.sort(data, new Comparator<PharmacyPatientPurchaseLedger>() {
                    @Override
                    public int compare(PharmacyPatientPurchaseLedger o1, PharmacyPatientPurchaseLedger o2) {
                        return o1.getPurchaseDate().compareTo(o2.getPurchaseDate());
                    }
                });
                break;
        }
    }


    /**
     * Asks PharmaManager to sync purchases for the Activity; this method does not call setData
     * itself.
     */
    void refreshBillPatList() {
        Utils.showProgressDialog(getActivity(), "Updating  list", "Sync in Progress");
        PharmaManager.getInstance().getPharmaPatPurchase(getActivity());
    }



    /**
     * Reads and writes the outer fragment's fields (mData, the date range, reportStatus, sdf)
     * directly instead of keeping its own copy.
     */
    class ManageStocklListAdapter extends BaseAdapter {
        private static final String TAG = "ManageStocklListAdapter";
        private LayoutInflater inflater = null;
        private Activity activity;

        public ManageStocklListAdapter(Activity activity) {
            super();
            this.activity = activity;
            // The inflater comes from the Activity passed in at construction, which onCreateView
            // takes from getActivity.
            inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            // Returns the position, not the ledger entry; code needing the entry must index mData
            // itself.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reused row views keep old text and listeners, so every field and the click listener
            // below are set again on each bind.
            View view = convertView;
            if(view == null) {
                view = inflater.inflate(R.layout.list_manage_report, parent, false);
            }

            PharmacyPatientPurchaseLedger info = mData.get(position);
            TextView name = view.findViewById(R.id.title);
            name.setText(info.getPatName());
            TextView det = view.findViewById(R.id.details);
            String id = "Invoice : " + info.getBillId();

            String date = "\nPurchase Date : " + Utils.sdfformat(sdf,info.getPurchaseDate());
            // "%.0f" rounds to a whole number in the default locale, e.g. 149.6 shows as "150".
            String docfee = "\nCost : " + String.format("%.0f", info.getTotalBillAmount());
            String status = info.getReportStatus();
            String type = "\nStatus : " + status;

            det.setText(id + date + docfee + type);

            Button action = view.findViewById(R.id.action);
            // Any status other than exactly ACTIVE shows ACTIVATE.
            if(status.equals("ACTIVE"))
                action.setText("DEACTIVATE");
            else
                action.setText("ACTIVATE");
            action.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Status is read again at click time through the position captured at bind, so
                    // after a reload it refers to whichever entry now sits at that index.
                    String curStatus = mData.get(position).getReportStatus();
                    String newStatus = "ACTIVE";
                    // Toggle rule: ACTIVE becomes OBSOLETE, and any other status becomes ACTIVE.
                    if(curStatus.equals("ACTIVE")) newStatus = "OBSOLETE";
                    Utils.showProgressDialog(getActivity(), "Updating", "Updating the report Status");
                    // The transaction id is sent together with the fixed type tag "SALE" and the
                    // new status.
                    PharmaManager.getInstance().modifySaleReportStatus(mData.get(position).getPatPurTxnId(),
                            "SALE", newStatus, new IAsyncResponse() {
                                @Override public void onResponse(Object response) {
                                    Utils.dismissProgressDialog();
                                    // Reload from the database; under the ACTIVE or OBSOLETE
                                    // filter the flipped row drops out of the list.
                                    setData();
                                }

                                @Override public void onError(int errorcode, String message) {
                                    Utils.dismissProgressDialog();
                                    // Uses the Activity captured at construction rather than
                                    // getActivity, so this does not depend on the fragment still
                                    // being attached.
                                    Toast.makeText(activity, "Status update failed (" + errorcode + "): " + message, Toast.LENGTH_LONG).show();
                                }
                            });
                }
            });

            return view;
        }

        public void setData() {
            // The query result is a separate list; mData is cleared only after it returns, then
            // filled from the sorted result, so filtering keeps the sort order.
            List<PharmacyPatientPurchaseLedger> list = PharmaDb.getInstance().getPharmaPurchaseListByDate(mfromDate, mtoDate);
            mData.clear();
            sortList(list);
            for(PharmacyPatientPurchaseLedger info : list) {
                // BOTH keeps every entry; otherwise only an exact, case-sensitive status match is
                // kept.
                if(reportStatus.equals("BOTH")|| info.getReportStatus().equals(reportStatus))
                    mData.add(info);
            }

            // Needed so the ListView redraws after mData is refilled in place.
            notifyDataSetChanged();
        }
    }
}
