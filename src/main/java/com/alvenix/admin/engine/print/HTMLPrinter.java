/*
 * Sends an HTML string to the Android print framework. print creates an off-screen WebView and
 * loads the HTML with the app's asset folder as base URL, so relative references resolve against
 * bundled assets. When loading finishes, the WebView's print adapter is handed to PrintManager
 * with default attributes, and the user picks the options in the system print dialog.
 * PrintDocumentAdapterWrapper holds another adapter and passes its onFinish call through.
 */
package com.alvenix.admin.engine.print;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HTMLPrinter {
    private WebView mWebView;
    private Activity mActivity;

    public HTMLPrinter(Activity activity) {
        this.mActivity = activity;
    }

    public void print(String html) {
        // A new WebView is made per call; the field keeps it referenced until onPageFinished
        // clears it.
        mWebView = new WebView(mActivity);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load navigated URLs itself instead of handing
                // them elsewhere.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The print job is created only after the page has finished loading, so the
                // adapter renders the complete document.
                createWebPrintJob(view);
                mWebView = null;
            }
        });
        mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/HTML", "UTF-8", null);
    }

    private void createWebPrintJob(WebView webView) {
        PrintManager printManager = (PrintManager) mActivity
                .getSystemService(Context.PRINT_SERVICE);

        PrintDocumentAdapter printAdapter =
                webView.createPrintDocumentAdapter();

        // Every job gets this fixed name, whatever report the HTML holds.
        String jobName = "Prescription";

        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
    }

    /**
     * Only onFinish reaches the delegate; the layout and write callbacks are not passed to it.
     */
    public static  class PrintDocumentAdapterWrapper extends PrintDocumentAdapter {

        private final PrintDocumentAdapter delegate;

        public PrintDocumentAdapterWrapper(PrintDocumentAdapter delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal,
                             LayoutResultCallback callback, Bundle extras) { }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal,
                            WriteResultCallback callback) { }

        @Override
        public void onFinish() {
            delegate.onFinish();
        }
    }
}
