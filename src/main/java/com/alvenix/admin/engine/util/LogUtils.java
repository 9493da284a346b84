/*
 * Thin wrappers over android.util.Log that write at each level only while the public, mutable
 * DEBUG flag is true. The callers pass their own tag, and none of these methods read TAG.
 */
package com.alvenix.admin.engine.util;

import android.util.Log;

public class LogUtils
{
    public static String TAG = "AlveNix Admin";
    /**
     * Clearing this turns off all logging through this class at once.
     */
    public static boolean DEBUG = true;

    public static void i(String tag, String s)
    {
        if (DEBUG)
        { 
            Log.i(tag, s);
        }
    }

    public static void e(String tag, String s)
    {
        if (DEBUG)
        {
            Log.e(tag, s);
        }
    }

    public static void d(String tag, String s)
    {

        if (DEBUG)
        {
            Log.d(tag, s);
        }
    }

    public static void v(String tag, String s)
    {

        if (DEBUG)
        {
            Log.v(tag, s);
        }
    }

    public static void w(String tag, String s)
    {

        if (DEBUG)
        {
            Log.w(tag, s);
        }
    }
}
