/*
 * Lets the user edit prescription print settings, which are split between two records. A
 * PrintOptions record holds paper size and header and footer text and is sent to the server; a
 * PrintLocalOptions record holds layout, colors, border and checkbox flags and is only stored on
 * the device. onCreate binds the widgets, fills them through loadPrintOptions and then registers
 * radio listeners that copy each selection into a field. If no PrintOptions are cached, they are
 * fetched from the server and loadPrintOptions runs again on the response. Saving builds new
 * records from the fields and widgets, stores both locally, uploads the PrintOptions and closes
 * the screen.
 */
package com.alvenix.admin;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alvenix.admin.engine.AppointmentManager;
import com.alvenix.admin.engine.LocalStorage;
import com.alvenix.admin.engine.data.Doctor;
import com.alvenix.admin.engine.data.Hospital;
import com.alvenix.admin.engine.data.IAsyncResponse;
import com.alvenix.admin.engine.print.PrintLocalOptions;
import com.alvenix.admin.engine.print.PrintOptions;
import com.alvenix.admin.engine.util.Utils;

public class PrintOptionsActivity  extends AppCompatActivity{
    private Menu mMenu;
    private boolean mIsTwoPane;
    /**
     * Paper size code, kept in step with the paperSize radio group; it is always one of A4, A5 or
     * B5.
     */
    private String mPaper = "A4";
    private EditText headerxC, headerxL, headerxR, layoutMargin, footer, chc, rhc,lhc,footerColor,ppc;
    private EditText waterMark, borderWidth, appoListColCountText;
    private String waterMarkText = "Acme Medical";
    private String layoutMarginText = "10mm 5mm 5mm 10mm";
    private String docNamePosition = "left";
    private String pres_cs_both = "prescription";
    private String borderWidthText = "100%";
    /**
     * Border style, one of None, Plain or Fancy; it is written by the radio listener and the
     * loader and saved exactly as it stands.
     */
    private String borderTypeText = "Plain";
    private RadioGroup borderType;
    private boolean isFooterNeeded = true;
    private boolean isHeaderNeeded = true;
    private boolean isTitleNeeded = false;
    private boolean isLogoNeeded = true;
    private boolean isPurchQtyNeeded = true;
    private RadioGroup paperSize;
    private RadioGroup presc_cs;
    private RadioGroup doctorNamePosition;
    /**
     * Cached local options. The loader reads from this record whenever cached PrintOptions exist,
     * without a null check of its own.
     */
    private PrintLocalOptions plo;
    Doctor mDoctor;
    Hospital mHosp;
    /**
     * Record filled by savePrintOptions and handed to LocalStorage; the loaded plo record is never
     * changed.
     */
    private PrintLocalOptions plo_new = new PrintLocalOptions();
    // Doctor name position: 1 = left, 2 = middle, 3 = right, 4 = none
    private int docNamePos = 2;
    private CheckBox headerCheckBox, footerCheckBox, TitleCheckBox, LogoCheckBox;
    private CheckBox purQtyCheckBox;
    /**
     * 0 means prescription, 1 means case sheet and 2 means both. This matches the presc_cs radio
     * buttons and the value stored through setCaseSheetNeeded.
     */
    private int presc_caseSheet = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_options);

        mDoctor = LocalStorage.getInstance().getDoctor();
        mHosp = LocalStorage.getInstance().getHospital();

        headerxC = (EditText) findViewById(R.id.header_center);
        headerxL = (EditText) findViewById(R.id.header_left);
        headerxR = (EditText) findViewById(R.id.header_right);

        paperSize = (RadioGroup) findViewById(R.id.paperSize);
        presc_cs = (RadioGroup) findViewById(R.id.presc_cs);
        borderType = (RadioGroup) findViewById(R.id.borderType);
        doctorNamePosition = (RadioGroup) findViewById(R.id.doctorNamePosition);

        waterMark = (EditText) findViewById(R.id.waterMark);
        layoutMargin = (EditText) findViewById(R.id.layoutMargin);
        footer = (EditText) findViewById(R.id.footer);
        borderWidth = (EditText) findViewById(R.id.borderWidth);
        headerCheckBox = (CheckBox) findViewById(R.id.headerCheckBox);
        footerCheckBox = (CheckBox) findViewById(R.id.footerCheckBox);
        TitleCheckBox = (CheckBox) findViewById(R.id.TitleCheckBox);
        LogoCheckBox = (CheckBox) findViewById(R.id.LogoCheckBox);
        purQtyCheckBox = (CheckBox) findViewById(R.id.purQty);

        lhc = (EditText) findViewById(R.id.leftHeaderColor);
        chc = (EditText) findViewById(R.id.centerHeaderColor);
        rhc = (EditText) findViewById(R.id.rightHeaderColor);
        ppc = (EditText) findViewById(R.id.patientprofileColor);
        footerColor = (EditText) findViewById(R.id.FooterColor);
        appoListColCountText = (EditText) findViewById(R.id.appoListColCount);
        // Runs before the listeners below are attached, so its check calls don't fire them, and
        // the loader therefore sets the matching fields itself.
        loadPrintOptions();

        presc_cs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any id not listed leaves the previous value in place; for example, clearing the
                // group passes -1 and changes nothing.
                switch (i) {
                    case R.id.prescription:
                        presc_caseSheet = 0;
                        break;
                    case R.id.case_sheet:
                        presc_caseSheet = 1;
                        break;
                    case R.id.presc_cs_both:
                        presc_caseSheet = 2;
                        break;
                }
            }
        });

        paperSize.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.paperA4:
                        mPaper = "A4";
                        break;
                    case R.id.paperA5:
                        mPaper = "A5";
                        break;
                    case R.id.paperB5:
                        mPaper = "B5";
                        break;
                    // Unlike the other listeners, an unknown id here resets the field to A4
                    // instead of keeping the old value.
                    default:
                        mPaper = "A4";
                        break;
                }
            }
        });

        doctorNamePosition.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.left:
                        docNamePos = 1;
                        break;
                    case R.id.middle:
                        docNamePos = 2;
                        break;
                    case R.id.right:
                        docNamePos = 3;
                        break;
                    case R.id.none:
                        docNamePos = 4;
                        break;
                }
            }
        });

        borderType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.borderNone:
                        borderTypeText = "None";
                        break;
                    case R.id.borderPlain:
                        borderTypeText = "Plain";
                        break;
                    case R.id.borderfancy:
                        borderTypeText = "Fancy";
                        break;
                }
            }
        });
        Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_print_options, menu);
        Drawable save = menu.findItem(R.id.save).getIcon();
        save = DrawableCompat.wrap(save);
        // The icon is wrapped before tinting so the white tint goes through the compat drawable.
        DrawableCompat.setTint(save, ContextCompat.getColor(this, R.color.white));
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                savePrintOptions();
                // The upload runs asynchronously, and the screen closes without waiting for its
                // response.
                finish();
                return true;
            case R.id.refresh:
                // Fetches from the server, overwrites the cached PrintOptions and then refills
                // every widget.
                getPrintOptionServer();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void loadPrintOptions() {
        PrintOptions mOptions;
        // Each known stored value checks its radio button, and any unknown value falls back to a
        // default and corrects the field too; for example, a stored paper size of A3 becomes A4.
        mOptions = LocalStorage.getInstance().getPrintOptions();
        plo = LocalStorage.getInstance().getPrintLocalOptions();
        if (mOptions != null) {
            mPaper = mOptions.getPaperSize();
            // A switch on a String throws NullPointerException if the stored paper size is null;
            // the same holds for the border type below.
            switch (mPaper) {
                case "A4":
                    paperSize.check(R.id.paperA4);
                    break;
                case "A5":
                    paperSize.check(R.id.paperA5);
                    break;
                case "B5":
                    paperSize.check(R.id.paperB5);
                    break;
                default:
                    mPaper = "A4";
                    paperSize.check(R.id.paperA4);
                    break;
            }

            // Out-of-range values such as 0 fall back to left (1), even though the field starts at
            // middle (2).
            docNamePos = plo.getDoctorPrintPos();
            switch (docNamePos) {
                case 1:
                    doctorNamePosition.check(R.id.left);
                    break;
                case 2:
                    doctorNamePosition.check(R.id.middle);
                    break;
                case 3:
                    doctorNamePosition.check(R.id.right);
                    break;
                case 4:
                    doctorNamePosition.check(R.id.none);
                    break;
                default:
                    docNamePos = 1;
                    doctorNamePosition.check(R.id.left);
                    break;
            }


            // The stored value is an int from 0 to 2, and any other value resets to prescription
            // only.
            presc_caseSheet = plo.isCaseSheetNeeded();
            switch (presc_caseSheet) {
                case 0:
                    presc_cs.check(R.id.prescription);
                    break;
                case 1:
                    presc_cs.check(R.id.case_sheet);
                    break;
                case 2:
                    presc_cs.check(R.id.presc_cs_both);
                    break;
                default:
                    presc_caseSheet = 0;
                    presc_cs.check(R.id.prescription);
                    break;
            }

            borderTypeText = plo.getBorderType();
            switch (borderTypeText) {
                case "None":
                    borderType.check(R.id.borderNone);
                    break;
                case "Plain":
                    borderType.check(R.id.borderPlain);
                    break;
                case "Fancy":
                    borderType.check(R.id.borderfancy);
                    break;
                default:
                    borderType.check(R.id.borderPlain);
                    borderTypeText = "Plain";
                    break;
            }
            // The text widgets are filled directly; savePrintOptions reads these widgets, not the
            // *Text fields.
            waterMarkText = plo.getWaterMark();
            waterMark.setText(waterMarkText);

            borderWidthText = plo.getWrapperWidth();
            borderWidth.setText(borderWidthText);

            layoutMarginText = plo.getLayoutMargin();
            layoutMargin.setText(layoutMarginText);

            isFooterNeeded = plo.isFooterStatus();
            isHeaderNeeded = plo.isHeaderStatus();
            isTitleNeeded = plo.isTitleStatus();
            isLogoNeeded = plo.isLogoStatus();
            isPurchQtyNeeded = plo.isPurchaseQtyNeeded();

            headerCheckBox.setChecked(isHeaderNeeded);
            footerCheckBox.setChecked(isFooterNeeded);
            TitleCheckBox.setChecked(isTitleNeeded);
            LogoCheckBox.setChecked(isLogoNeeded);
            purQtyCheckBox.setChecked(isPurchQtyNeeded);

            // Header and footer text comes from the server-side record, while the colors below
            // come from the local record.
            footer.setText(mOptions.getFooter());
            headerxC.setText(mOptions.getHeaderCenter());
            headerxL.setText(mOptions.getHeaderLeft());
            headerxR.setText(mOptions.getHeaderRight());

            lhc.setText(plo.getLeftHeaderColor());
            rhc.setText(plo.getRightHeaderColor());
            chc.setText(plo.getCenterHeaderColor());
            ppc.setText(plo.getPatientProfileColor());
            footerColor.setText(plo.getFooterColor());
            int appoCol = plo.getAppointmentListColCount();
            // A count of 0 means the value was never set and is shown as 4; savePrintOptions
            // applies the same rule.
            if (appoCol == 0)
                appoCol = 4;
            appoListColCountText.setText("" + appoCol);
        } else {
            // With nothing cached, the options are fetched from the server. The response callback
            // caches the result and calls this method again, and a non-null result then takes the
            // first branch.
            getPrintOptionServer();
        }
    }

    private void getPrintOptionServer() {
        AppointmentManager.getInstance().getPrintOption(
                mHosp.getHospId(), PrintOptions.PRESC_OPTION,
                new IAsyncResponse() {

                    @Override
                    public void onResponse(Object response) {
                        Utils.dismissProgressDialog();
                        // The response is cast to PrintOptions and cached before the widgets are
                        // reloaded from it.
                        PrintOptions mOptions = (PrintOptions) response;
                        LocalStorage.getInstance().setPrintOptions(mOptions);
                        loadPrintOptions();
                    }

                    @Override
                    public void onError(int errorCode, String exc) {
                        Utils.dismissProgressDialog();
                        Toast.makeText(PrintOptionsActivity.this, "Error getting print option", Toast.LENGTH_LONG).show();
                    }
                });
        Utils.dismissProgressDialog();
        // The dialog stays up until one of the two callbacks dismisses it.
        Utils.showProgressDialog(this, "Loading...",
                "Loading print options...");
    }

    private void savePrintOptionServer(PrintOptions mOptions) {
        // Both callbacks are empty, so the outcome of the upload has no effect on local storage,
        // which already holds the saved values.
        AppointmentManager.getInstance().setPrintOption(
                mOptions, new IAsyncResponse() {

                    @Override
                    public void onResponse(Object response) {
                    }

                    @Override
                    public void onError(int errorCode, String exc) {

                    }
                });
    }

    private void savePrintOptions() {
        // A fresh record is built instead of editing the cached one; the hospital id is stored as
        // its doc id.
        PrintOptions mOptions = new PrintOptions();
        mOptions.setDocId(mHosp.getHospId());
        mOptions.setPaperSize(mPaper);
        mOptions.setOptionFor(PrintOptions.PRESC_OPTION);
        mOptions.setFooter(footer.getText().toString());
        mOptions.setHeaderCenter(headerxC.getText().toString());
        mOptions.setHeaderLeft(headerxL.getText().toString());
        mOptions.setHeaderRight(headerxR.getText().toString());

        // Stored locally before the upload, so reopening this screen shows the new values whatever
        // the server call returns.
        LocalStorage.getInstance().setPrintOptions(mOptions);
        plo_new.setDoctorPrintPos(docNamePos);
        plo_new.setCaseSheetNeeded(presc_caseSheet);
        plo_new.setWaterMark(waterMark.getText().toString());
        plo_new.setLayoutMargin(layoutMargin.getText().toString());
        plo_new.setWrapperWidth(borderWidth.getText().toString());
        plo_new.setFooterStatus(footerCheckBox.isChecked());
        plo_new.setHeaderStatus(headerCheckBox.isChecked());
        plo_new.setTitleStatus(TitleCheckBox.isChecked());
        plo_new.setLogoStatus(LogoCheckBox.isChecked());
        plo_new.setPurchaseQtyNeeded(purQtyCheckBox.isChecked());

        plo_new.setLeftHeaderColor(lhc.getText().toString());
        plo_new.setRightHeaderColor(rhc.getText().toString());
        plo_new.setCenterHeaderColor(chc.getText().toString());
        plo_new.setPatientProfileColor(ppc.getText().toString());
        plo_new.setFooterColor(footerColor.getText().toString());
        plo_new.setBorderType(borderTypeText);
        int appoCol;
        // Empty or non-numeric text falls back to 0, which becomes 4: "" gives 4, "3" stays 3, "0"
        // gives 4, and "-2" is kept as -2.
        try {
            appoCol = Integer.parseInt(appoListColCountText.getText().toString());
        } catch (NumberFormatException e) {
            appoCol = 0;
        }
        if (appoCol == 0)
            appoCol = 4;
        plo_new.setAppointmentListColCount(appoCol);

        LocalStorage.getInstance().setPrintLocalOptions(plo_new);

        // Only the PrintOptions record is uploaded; plo_new stays on the device.
        savePrintOptionServer(mOptions);
    }
}
