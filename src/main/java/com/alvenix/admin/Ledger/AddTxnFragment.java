/*
 * Builds a screen for entering one ledger transaction made of several rows, each with a category,
 * details and an amount, plus a date, an income/expense type and remarks. The rows live in mData,
 * which the inner adapter renders and which add, delete and save also hand to mTxnLedger; a row's
 * typed amount is written back to mData only when its field loses focus. Category and details come
 * from SearchDialog lists filled from LedgerDb, and choosing "{ADD NEW}" opens an input dialog
 * whose value is also sent to the server as common data. Save copies type, rows and remarks into
 * mTxnLedger, passes it to LedgerManager and, on success, notifies the host activity through
 * OnTxnListener. A past transaction of the current type can be loaded as a template by carrying
 * its JSON in the search item's id.
 */
package com.alvenix.admin.Ledger;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvenix.admin.AlertInputDialogGeneral;
import com.alvenix.admin.Ledger.data.LedgerManager;
import com.alvenix.admin.Ledger.data.LedgerTxn;
import com.alvenix.admin.Ledger.db.LedgerDb;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.AppointmentManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.CommonData;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.util.LogUtils;
import com.alvenix.admin.engine.util.SearchDialog;
import com.alvenix.admin.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The hosting activity must implement OnTxnListener, because onAttach casts it and save reports
 * success through it.
 */
public class AddTxnFragment extends Fragment {

    /**
     * Popup kinds passed to SearchDialog and handed back to getData and OnItemSelected; they pick
     * which list is built and what a chosen item changes.
     */
    private static final int POPUP_CATEGORY_NAME = 1;
    private static final int POPUP_DETAILS_NAME = 2;
    private static final int POPUP_ADD_FROM_HISTORY = 3;

    private ListView ledgerList;
    private ledgerListAdapter mLedgerAdapter;
    private List<LedgerTxn.Txn> mData;
    private EditText mRemarks;
    private TextView totalBill;
    private Button txCategoryButton,txDetails;
    /**
     * 0 means income and 1 means expense; it also filters the history list offered by the load
     * button.
     */
    private int mTxnType = 0;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    /**
     * The transaction being built; its date is set as soon as the view is created, and type, rows
     * and remarks are set in saveTxn.
     */
    private LedgerTxn mTxnLedger = new LedgerTxn();
    private OnTxnListener mCallback;
    /**
     * The same Gson writes history entries into the search item id and parses them back in
     * addfromHistory, so both sides share this date format.
     */
    private Gson gson = new GsonBuilder().
            setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

    public interface OnTxnListener{
        public void onTxnAdded();
    }

    public static AddTxnFragment newInstance() {

        AddTxnFragment addLedgerFragment = new AddTxnFragment();
        return addLedgerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Failing here names the activity at attach time instead of failing later when a save
            // completes.
            mCallback = (OnTxnListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTxnListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.fragment_add_ledger,
                container, false);

        ledgerList = (ListView)rootView.findViewById(R.id.ledgerlist);
        mLedgerAdapter = new ledgerListAdapter(getActivity());
        ledgerList.setAdapter(mLedgerAdapter);
        // setData must run before any row is drawn, since it gives mData a non-null list taken
        // from mTxnLedger or newly created.
        mLedgerAdapter.setData();
        mLedgerAdapter.notifyDataSetChanged();

        mRemarks = (EditText)rootView.findViewById(R.id.remarks);
        totalBill = (TextView)rootView.findViewById(R.id.totalBill);
        RadioGroup txnGroup = (RadioGroup)rootView.findViewById(R.id.txnType);

        // Restores the radio choice from mTxnType, so a recreated view keeps the type picked
        // earlier.
        if(mTxnType == 0)
            txnGroup.check(R.id.income);
        else
            txnGroup.check(R.id.expense);
        txnGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch(checkedId){
                    case R.id.income:
                        mTxnType = 0;
                        break;
                    case R.id.expense:
                        mTxnType = 1;
                        break;
                    default:
                        // Any id other than the two buttons falls back to income.
                        mTxnType = 0;

                }

            }
        });

        ImageButton  save = (ImageButton) rootView.findViewById(R.id.save);
        ImageButton  load = (ImageButton) rootView.findViewById(R.id.load);

        load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position argument is not used for history; OnItemSelected only indexes mData
                // for category and details.
                selectSearchSpinner("Select Invoice", POPUP_ADD_FROM_HISTORY,0);
            }
        });

        final Button purDate = (Button) rootView.findViewById(R.id.date);
        Calendar purC = Calendar.getInstance();

        purDate.setText(Utils.sdfformat(sdf,purC.getTime()));
        // Today's date is stored at once, so a save without opening the picker still carries a
        // date.
        mTxnLedger.setTxDate(purC.getTime());


        purDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens on today's date each time, and because only year, month and day
                // are replaced, the stored date keeps the time of day at which the picker was
                // opened.
                final Calendar purC = Calendar.getInstance();
                DatePickerDialog purDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        purC.set(Calendar.YEAR,year);
                        purC.set(Calendar.MONTH,monthOfYear);
                        purC.set(Calendar.DAY_OF_MONTH,dayOfMonth);
                        purDate.setText(Utils.sdfformat(sdf,purC.getTime()));
                        mTxnLedger.setTxDate(purC.getTime());
                    }
                }, purC.get(Calendar.YEAR), purC.get(Calendar.MONTH), purC.get(Calendar.DAY_OF_MONTH));
                purDatePicker.show();

            }
        });


        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTotalBill();
                // Moving focus to the remarks field takes it from any amount field, whose focus
                // listener then writes the typed value into mData.
                mRemarks.requestFocus();
                mLedgerAdapter.notifyDataSetChanged();
                saveTxn();
            }
        });

        ImageButton  add = (ImageButton) rootView.findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRemarks.requestFocus();
                updateTotalBill();
                LedgerTxn.Txn txn = new LedgerTxn.Txn();

                // A new blank row goes in at index 0, so existing rows each shift down by one
                // position.
                mData.add(0,txn);
                mTxnLedger.setTxn(mData);
                mLedgerAdapter.notifyDataSetChanged();
            }
        });

        ImageButton  refresh = (ImageButton) rootView.findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus leaves the amount field first, so the total computed next includes the
                // value just typed.
                mRemarks.requestFocus();
                updateTotalBill();
                mLedgerAdapter.notifyDataSetChanged();
            }
        });

        return rootView;
    }

    /**
     * Takes only the rows of the loaded transaction, not its type, date or remarks, and appends
     * them after the current rows, unlike the add button which inserts at the top.
     */
    void addfromHistory(String json){

        LedgerTxn exTxn = gson.fromJson(json,new TypeToken<LedgerTxn>(){}.getType());
        // Reset the amounts of the loaded entries to zero
        List<LedgerTxn.Txn> addList = exTxn.getTxn();
        // Because each appended amount is zero, the total recomputed below stays what it was
        // before the load.
        Iterator addit = addList.iterator();
        while (addit.hasNext()){

            LedgerTxn.Txn addtxn = (LedgerTxn.Txn) addit.next();
            addtxn.setTxAmount(0);
            mData.add(addtxn);
            LogUtils.d("TxnDebug3",addtxn.getTxDetails() + " added");
        }

        mLedgerAdapter.notifyDataSetChanged();
        updateTotalBill();

    }

    /**
     * Focus moves to the remarks field before copying rows, so a pending amount edit is committed
     * to mData first.
     */
    void saveTxn(){

        mRemarks.requestFocus();
        mTxnLedger.setTxType(mTxnType);
        // mData is the list the adapter shows, so the ledger is saved with the rows exactly as
        // they are on screen.
        mTxnLedger.setTxn(mData);
        mTxnLedger.setTxRemarks(mRemarks.getText().toString());

        Utils.showProgressDialog(getActivity(),"Adding Transaction","Updation in progress");
        LedgerManager.getInstance().addNewTxn(mTxnLedger, 0, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {

                // A successful save notifies the activity through onTxnAdded. On error the
                // progress dialog is closed and the message shown, so the entered rows remain on screen.
                Utils.dismissProgressDialog();
                // The fragment is left as it is after a save; what happens next is up to the
                // activity's onTxnAdded.
                mLedgerAdapter.notifyDataSetChanged();
                mCallback.onTxnAdded();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Utils.dismissProgressDialog();
                if (getActivity() != null)
                    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();

            }
        });

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * position indexes mData and matters only for the category and details kinds; SearchDialog
     * fetches its entries through getData, which forwards the typed key.
     */
    public void selectSearchSpinner(String title,int SearchType,int position) {

        SearchDialog.show(getActivity(), title, SearchType, new SearchDialog.OnSearchListener() {

            @Override
            public void onCancelled() {
                //Do nothing
            }

            @Override
            public void OnItemSelected(SearchDialog.SpinnerData data) {
                // The name is upper-cased before comparing, so "{add new}" in any case opens the
                // input dialog, and chosen categories and details are stored in upper case.
                String selectedTxt = data.getName().toUpperCase();
                if(selectedTxt.equals("{ADD NEW}")){
                    getCustomData(SearchType,position);
                    return;
                }

                if(SearchType == POPUP_CATEGORY_NAME ){
                    mData.get(position).setTxCategory(selectedTxt);
                } else if(SearchType == POPUP_DETAILS_NAME){
                    mData.get(position).setTxDetails(selectedTxt);
                }else if(SearchType == POPUP_ADD_FROM_HISTORY){
                    // For history entries the id holds the whole serialized LedgerTxn, not a key.
                    addfromHistory(data.getId());
                }

                mLedgerAdapter.notifyDataSetChanged();
            }

            @Override
            public List<SearchDialog.SpinnerData> getData(String key,int searchType) {
                return getDataFromSearchSpinner(key,searchType);
            }
            @Override
            public void onSearchRefresh() {

            }


        });
    }

    /**
     * Sends a new name to the server under the given datatype, tagged with the hospital id from
     * LocalStorage; the progress dialog closes on either outcome and the row already holds the new
     * value before this call.
     */
    void addCommonData(String datatype,String name){

        CommonData data = new CommonData();
        data.setDatatype(datatype);
        data.setUserId(LocalStorage.getInstance().getHospital().getHospId());
        data.setGeneric1(Utils.ToUpperCase(name));

        Utils.showProgressDialog(getActivity(), "Adding to server..", "please wait...");
        AppointmentManager.getInstance().addCommonData(data, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();

            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Utils.dismissProgressDialog();

            }
        });
    }

    //Ask for a new category or description when {ADD NEW} is selected.

    void getCustomData(int SearchType,int position){

        // Copied into finals so the anonymous input listener can read them.
        final int searchType = SearchType;
        final int index = position;
        // Only category and details reach here from OnItemSelected, so "NA" is only a fallback
        // title.
        String title = "NA";
        if(SearchType == POPUP_CATEGORY_NAME)
            title = "Create new Category";
        else if(SearchType == POPUP_DETAILS_NAME)
            title = "Create new Income/Expense Descreption";

        AlertInputDialogGeneral.show(getActivity(),  title, new AlertInputDialogGeneral.OnInputListener() {

            @Override
            public void onItemInput(String item) {

                // The input is stored upper-cased in the row, like a value picked from the list,
                // and sent as an ET_CATEGORY entry so later searches can offer it.
                if(searchType == POPUP_CATEGORY_NAME){
                    mData.get(index).setTxCategory(item.toUpperCase());
                    addCommonData("ET_CATEGORY",item);
                } else if(searchType == POPUP_DETAILS_NAME){
                    // Details follow the same path as categories but are sent as ET_SUBCATEGORY.
                    mData.get(index).setTxDetails(item.toUpperCase());
                    addCommonData("ET_SUBCATEGORY",item);
                }

                mLedgerAdapter.notifyDataSetChanged();
            }

        });
    }

    /**
     * Sums row amounts as floats and shows two decimals; for rows of 12.5 and 7.25 it shows
     * "19.75", and an empty list shows "0.00".
     */
    void updateTotalBill(){

        if(mData == null)
            return;
        float total = 0;
        for (LedgerTxn.Txn currentEntry : mData){
            total = total + currentEntry.getTxAmount();
        }

        totalBill.setText(String.format("%.2f",total));
    }
    /**
     * Reads and edits the fragment's mData directly, one list row per Txn.
     */
    class ledgerListAdapter extends BaseAdapter {
        private static final String TAG = "IPServiceListAdapter";
        private Activity activity;
        private LayoutInflater inflater = null;

        public ledgerListAdapter(Activity a) {
            activity = a;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // mData is null only until setData runs, so the guard shows zero rows meanwhile.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the Txn; callers needing the row index
            // mData.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            EditText vhamount;
            int index;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder viewHolder;
            // A recycled row keeps its holder in the view tag, so the amount field is looked up
            // only once per view.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_ledger, parent, false);
                viewHolder = new ViewHolder();
                LogUtils.d("TxnDebug44", " Creating view holder:" + position);

                viewHolder.vhamount = (EditText) convertView.findViewById(R.id.txAmount);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.index = position;

            // The button fields are reassigned on every bind, so they always refer to the most
            // recently bound row's buttons.
            txCategoryButton = (Button)convertView.findViewById(R.id.txCategoryButton);
            String category = mData.get(position).getTxCategory();
            // An empty or null category shows "CLICK" as a prompt, while the row's value stays
            // empty.
            if(category == null || category.isEmpty()){
                category = "CLICK";
            }

            txCategoryButton.setText(category);
            txCategoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSearchSpinner("Select Category", POPUP_CATEGORY_NAME,position);

                }
            });

            txDetails= (Button)convertView.findViewById(R.id.txDetails);
            String details = mData.get(position).getTxDetails();
            if(details == null || details.isEmpty()){
                details = "CLICK";
            }
            txDetails.setText(details);

            txDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    selectSearchSpinner("Select Details", POPUP_DETAILS_NAME,position);
                }
            });

            float amount = mData.get(position).getTxAmount();
            // A zero amount shows an empty field instead of "0.00"; 7.5 shows "7.50", and
            // Locale.US keeps a dot separator that Float.parseFloat can read back.
            String sAmount = "";
            if(amount != 0)
                sAmount = String.format(Locale.US,"%.2f",amount);

            viewHolder.vhamount.setText(sAmount);
            // The amount is written to mData only when focus leaves the field; empty or unparsable
            // text such as "" or "abc" stores 0.
            viewHolder.vhamount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (!hasFocus) {
                        float amount = 0;
                        try{
                            amount = Float.parseFloat(viewHolder.vhamount.getText().toString());
                        }catch(NumberFormatException e){

                        }
                        mData.get(position).setTxAmount(amount);
                    }
                }
            });


            ImageButton  delete = (ImageButton) convertView.findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the row at the position this view was bound with, then reassigns the
                    // list to the ledger and redraws all rows.
                    mData.remove(position);
                    mTxnLedger.setTxn(mData);
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

        public void setData() {

            // mData may be the very list held by mTxnLedger, so editing it changes the ledger's
            // rows as well.
            mData = mTxnLedger.getTxn();
            if (mData == null) {
                mData = new ArrayList<>();
            }
            notifyDataSetChanged();
        }


    }

    /**
     * Builds the entries SearchDialog shows for a popup kind, filtered by the typed key for
     * category and details.
     */
    List<SearchDialog.SpinnerData> getDataFromSearchSpinner(String key,int searchType){

        List<SearchDialog.SpinnerData> dataList = new ArrayList<>();

        // The list always starts with an "{ADD NEW}" entry, so an empty database still offers a
        // way to create a category.
        if(searchType == POPUP_CATEGORY_NAME){

            //----------- Add New Entry option
            SearchDialog.SpinnerData newData = new SearchDialog.SpinnerData();
            newData.setName("{ADD NEW}");
            newData.setId("NA");
            dataList.add(newData);
            //------------------------------

            List<String> cList = LedgerDb.getInstance().getCategoryList(key);
            if(cList == null || cList.size() == 0)
                return dataList;

            for(String textname : cList){
                SearchDialog.SpinnerData data = new SearchDialog.SpinnerData();
                data.setName(textname);
                dataList.add(data);
            }
            return dataList;

        }else if(searchType == POPUP_DETAILS_NAME){

            //----------- Add New Entry option
            SearchDialog.SpinnerData newData = new SearchDialog.SpinnerData();
            newData.setName("{ADD NEW}");
            newData.setId("NA");
            dataList.add(newData);
            //------------------------------

            List<String> cList = LedgerDb.getInstance().getDescriptionList(key);
            if(cList == null)
                return dataList;

            for(String textname : cList){
                SearchDialog.SpinnerData data = new SearchDialog.SpinnerData();
                data.setName(textname);
                data.setId("NA");
                dataList.add(data);
            }
            return dataList;


        }else if(searchType == POPUP_ADD_FROM_HISTORY){

            List<String>modelList = new ArrayList<String>();
            // Offers past ledgers of the currently selected type only, so switching income/expense
            // changes what can be loaded.
            List<LedgerTxn> cList = LedgerDb.getInstance().getLedgerTxnListByDate("",null,null,mTxnType,10);

            for(LedgerTxn data : cList){
                StringBuilder sb = new StringBuilder();
                List<LedgerTxn.Txn> txnlist = data.getTxn();
                int index = 0;
                while (index < txnlist.size()){
                    sb.append(txnlist.get(index).getTxCategory()+" : "+
                            txnlist.get(index).getTxDetails()+"\n");
                    index++;
                }
                // Labels a ledger by type and its rows, for example an expense with rows
                // FOOD/LUNCH and TRAVEL/BUS gives "EXPENSE", a rule line, "FOOD : LUNCH" and
                // "TRAVEL : BUS" on separate lines.
                String eName = data.getTxType() == 1 ? "EXPENSE" : "INCOME";
                String name = eName+"\n===========\n" + sb.toString();

                //To Avoid duplicates.
                if(modelList.contains(name))
                    continue;

                // Only the first ledger with a given label is kept, so ledgers with the same rows
                // appear once.
                modelList.add(name);
                SearchDialog.SpinnerData newData = new SearchDialog.SpinnerData();
                newData.setName(name);
                newData.setId(gson.toJson(data)); //Send Entire structure as ID
                dataList.add(newData);

            }

            return dataList;
        }

        // Any other search type yields null rather than an empty list.
        return null;
    }

    public void refresh(){


    }

}
