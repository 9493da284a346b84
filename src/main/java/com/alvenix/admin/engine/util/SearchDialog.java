/*
 * Shows a searchable list dialog whose contents come from a caller-supplied OnSearchListener. The
 * dialog queries the listener with an empty search at first and again with the field's full text
 * on each edit, and it reports a selection, a cancel or a refresh back to the listener. The list,
 * the adapter and the refresh button are kept in static fields, so each show call replaces them,
 * and showwithRefresh depends on show having just set btnRefresh.
 */
package com.alvenix.admin.engine.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.admin.R;

import java.util.List;

public class SearchDialog
{
    
    /**
     * Plain id and name pair; the list shows only the name, and the whole object is passed back on
     * selection.
     */
    public static class SpinnerData
    {
        String id;
        String name;

        public String getId()
        {
            return id;
        }

        public void setId(String id)
        {
            this.id = id;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }
    }
    public static interface OnSearchListener
    {
        /**
         * Called with an empty search for the full list, and with the current field text as the
         * user types.
         */
        List<SpinnerData> getData(String search, int searchType);

        void OnItemSelected(SpinnerData data);

        void onCancelled();
        
        void onSearchRefresh();
    }

    /**
     * Static list shared by the adapter and the item-click handler, so a position in the visible
     * list indexes the same data the click returns.
     */
    private static List<SpinnerData> mData;

    private static ImageButton btnRefresh;

    private static SpinnerAdapater mSearchListAdapter;

    /**
     * Counts the unfiltered entries by querying the listener with an empty search.
     */
    public static int datasize(int SearchType, OnSearchListener listener)
    {
       return listener.getData("", SearchType).size();
    }
    
    public static void show(final Activity activity, String title, final int SearchType,
            final OnSearchListener listener)
    {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View searchBody = inflater.inflate(R.layout.dialog_search, null);
        builder.setView(searchBody);

        final EditText searchitem = (EditText) searchBody.findViewById(R.id.searchitem);
        final ListView searchlista = (ListView) searchBody.findViewById(R.id.searchlst);

        // A new adapter is built on each show call, replacing the static one from any earlier
        // dialog.
        mSearchListAdapter = new SpinnerAdapater(activity);
        searchlista.setAdapter(mSearchListAdapter);
        btnRefresh = (ImageButton) searchBody.findViewById(R.id.btnRefresh);
        
        
        List<SpinnerData> data = listener.getData("", SearchType);
        
        mSearchListAdapter.setData(data);
        
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Cancelling the dialog and then calling onCancelled reports a cancel only for
                // this button; the refresh and item paths cancel without it.
                dialog.cancel();
                listener.onCancelled();

            }
        });
        builder.setTitle(title);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The buttons exist only after show(), so coloring must follow it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.RED);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLUE);
       
        
        btnRefresh.setOnClickListener(new View.OnClickListener() 
        {
           
            @Override
            public void onClick(View v)
            {
               // The listener is told first, then the dialog closes; this path does not call
               // onCancelled.
               listener.onSearchRefresh();
                dialog.cancel();
            }
        });

        searchlista.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position indexes the current, possibly filtered, mData, because every search
                // replaces it through setData.
                listener.OnItemSelected(mData.get(position));

                dialog.cancel();

            }
        });

        searchitem.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The whole field text is re-read instead of the changed range, so each keystroke
                // runs a full new query.
                String search = searchitem.getText().toString();
                List<SpinnerData> matches = listener.getData(search, SearchType);
                mSearchListAdapter.setData(matches);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
    }
    public static void showwithRefresh(final Activity activity, String title, final int SearchType,
            final OnSearchListener listener)
    {
        // show must run first because it assigns btnRefresh, which is then made visible on the
        // dialog it just built.
        show( activity, title, SearchType,
                listener);
      btnRefresh.setVisibility(View.VISIBLE);
       
    }

    static class SpinnerAdapater extends BaseAdapter
    {
        Activity activity;

        SpinnerAdapater(Activity activity)
        {
            this.activity = activity;
        }

        /**
         * Replaces the shared static list and redraws the list view.
         */
        void setData(List<SpinnerData> data)
        {
            mData = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            // A null list shows as empty instead of failing.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Row ids are just positions, because SpinnerData ids are strings.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup)
        {
            TextView textview = null;

            // Reused views can be cast to TextView because this adapter creates only TextViews.
            if (view == null)
                textview = new TextView(activity);
            else
            {
                textview = (TextView) view;
            }

            textview.setText(mData.get(position).getName());
            textview.setTextSize(15);
            textview.setPadding(0, 20, 0, 20);
            textview.setTextColor(Color.BLACK);

            return textview;
        }

    }

}
