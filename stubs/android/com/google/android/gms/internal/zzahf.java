package com.google.android.gms.internal;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for an internal class of Google Play services that the code calls for its one
 * static helper: runs a task on the main thread.
 */
public class zzahf {

    public static void runOnUiThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
