/*
 * Lists the doctors stored on the logged-in nurse in LocalStorage, one row each, as the name
 * followed by the doctor id in brackets. A tap asks for confirmation and then calls
 * AdminManager.removeDocAccess with the nurse and doctor ids. On success the rows are rebuilt from
 * LocalStorage; on failure a toast shows the message.
 */
package com.alvenix.admin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.alvenix.admin.engine.AdminManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.data.Nurse;
import com.alvenix.admin.engine.util.Utils;

import java.util.List;

/**
 * The admin screen: the doctors the logged-in nurse has access to, a tap removes one
 * (AdminManager.removeDocAccess); the menu opens the hospital's print options.
 */
public class AdminMainActivity extends AppCompatActivity {

    private ArrayAdapter<String> mAdapter;
    /**
     * Kept in the same order as the adapter's rows, so a clicked position indexes the doctor
     * directly; null when the nurse has no doctor list, which leaves the list empty.
     */
    private List<Nurse.Doc> mDocs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.lstDoctors);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Nurse.Doc doc = mDocs.get(position);
                // The dialog is not cancellable, so it closes only through OK or CANCEL, and
                // CANCEL does nothing here.
                ConfirmDialog.show(AdminMainActivity.this, "Remove access",
                        "Remove your access to " + doc.getName() + "?", false, new ConfirmDialog.OnConfirmationListener() {
                            @Override
                            public void onConfirmed() {
                                removeAccess(doc);
                            }

                            // ConfirmDialog.show never calls this, so it stays empty.
                            @Override
                            public void onConfirmedAll() {
                            }
                        });
            }
        });
        showDoctors();
    }

    void showDoctors() {
        // Read again on every call, so after a removal the rows show whatever the stored nurse now
        // holds.
        mDocs = LocalStorage.getInstance().getNurse().getDocs();
        mAdapter.clear();
        if (mDocs != null) {
            for (Nurse.Doc d : mDocs) {
                mAdapter.add(d.getName() + " (" + d.getDocId() + ")");
            }
        }
    }

    void removeAccess(final Nurse.Doc doc) {
        Nurse nurse = LocalStorage.getInstance().getNurse();
        AdminManager.getInstance().removeDocAccess(nurse.getNurId(), doc.getDocId(), new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                Toast.makeText(AdminMainActivity.this, "Access to " + doc.getName() + " removed", Toast.LENGTH_LONG).show();
                showDoctors();
            }

            @Override
            public void onError(int code, String message) {
                Utils.dismissProgressDialog();
                Toast.makeText(AdminMainActivity.this, "Error: " + message, Toast.LENGTH_LONG).show();
            }
        });
        // The progress dialog opens after the request is sent and is closed by either callback.
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(this, "Removing...", "Removing doctor access...");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_admin, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item falls through to the default handling.
        if (item.getItemId() == R.id.printOptions) {
            startActivity(new Intent(this, PrintOptionsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
