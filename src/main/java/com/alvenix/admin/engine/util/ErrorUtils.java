/*
 * Maps a numeric error code to user feedback: code 8100 asks the user to upgrade the app through a
 * confirmation dialog, other codes of 8000 and above show the server's message, and lower codes
 * show the site message, each in a long toast.
 */
package com.alvenix.admin.engine.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.alvenix.admin.ConfirmDialog;

public class ErrorUtils
{
    public static String TAG = "ErrorUtils";

    public static void handleError(final Context context, int code, String serverMessage,
            String siteMessage)
    {
        if (code == 8100)
        {
            ConfirmDialog.show(context, "App upgrade",
                    "Application must be upgraded to continue. \nUpgrade now?", false,
                    new ConfirmDialog.OnConfirmationListener()
                    {
                        @Override
                        public void onConfirmed()
                        {
                            try
                            {
                                // The market scheme URI opens the app's store page. The new-task
                                // flag lets startActivity work when the given context is not an
                                // Activity.
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.alvenix.admin"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException anfe)
                            {
                                Toast.makeText(context, "Open Google playstore and upgrade app!",
                                        Toast.LENGTH_LONG).show();
                            }

                        }

                        @Override
                        public void onConfirmedAll()
                        {
                        }
                    });
        } else if (code >= 8000)
        {
            Toast.makeText(context, serverMessage, Toast.LENGTH_LONG).show();
        } else
        {
            Toast.makeText(context, siteMessage, Toast.LENGTH_LONG).show();
        }
    }
}
