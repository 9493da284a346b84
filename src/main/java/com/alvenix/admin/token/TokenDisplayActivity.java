/*
 * Builds the token list twice: once straight away from the local database, and again after a
 * successful server sync. showTokens groups the cursor rows by doctor id into Token objects and
 * hands them to the adapter.
 */
package com.alvenix.admin.token;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.alvenix.admin.R;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.db.PatientDb;
import com.alvenix.admin.engine.util.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The doctors' current tokens: today's arrived patients of each doctor in queue order, from the
 * stored slots, synced from the server when the screen opens.
 */
public class TokenDisplayActivity extends AppCompatActivity {

    private TokenListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token_display);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Tokens");
        mAdapter = new TokenListAdapter(this);
        ((ListView) findViewById(R.id.lstTokens)).setAdapter(mAdapter);
        // Showing the stored rows first fills the screen before the network replies.
        showTokens();
        Utils.getAllOPDAppointmentsFromServer(this, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                showTokens();
            }

            // A failed sync leaves the stored tokens on screen; nothing is retried or reported.
            @Override
            public void onError(int code, String message) {
            }
        });
    }

    private void showTokens() {
        // LinkedHashMap keeps the doctors in the order in which each one's first row appears in
        // the cursor.
        Map<String, Token> tokens = new LinkedHashMap<>();
        Cursor c = PatientDb.getInstance().getAppoForTokenDisplay();
        while (c.moveToNext()) {
            String docId = c.getString(c.getColumnIndex(PatientDb.KEY_DOC_APPO_SLOT_DOC_ID));
            Token t = tokens.get(docId);
            // A doctor's first row supplies the Token's name and speciality, and later rows only
            // add their slot number. For example, rows A/4, A/7, B/2 give A:[4,7] and B:[2].
            if (t == null) {
                t = new Token(c.getString(c.getColumnIndex(PatientDb.KEY_DOC_APPO_SLOT_DOC_NAME)),
                        c.getString(c.getColumnIndex(PatientDb.KEY_DOC_APPO_SLOT_DOC_SPL)), new ArrayList<String>());
                tokens.put(docId, t);
            }
            t.getTokenNum().add(c.getString(c.getColumnIndex(PatientDb.KEY_DOC_APPO_SLOT_NUM)));
        }
        // The adapter gets a new list of Token objects rather than the cursor, so the cursor can
        // be closed before handing them over.
        c.close();
        mAdapter.setData(new ArrayList<>(tokens.values()));
    }
}
