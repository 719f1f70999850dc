/*
 * Holds the public static settings and shared state that Log reads, and declares empty logging
 * methods that Log hides with its own static methods. Because the fields are mutable, any caller
 * can change behaviour; for example, setting emailId equal to emailIdFirebase turns on file
 * logging in Log.e.
 */
package com.rendato.arya.comm.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Logger {


    /**
     * Gives Log its shared preferences, package name and openFileOutput. It must be non-null
     * before Log.e logs to a file.
     */
    public static Context contextMiko;

    public static Calendar calendar;

    public static int ASSERT = 5;
    public static int DEBUG = 1;
    public static int INFO = 2;
    public static int VERBOSE = 0;
    public static int WARN = 3;
    public static String emailId= "emailId";
    public static String emailIdFirebase = "emailIdFirebase";

    /**
     * 24-hour clock time placed at the start of each line written to the file.
     */
    public static SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");


    /**
     * Log.e clears this on its first file-logging call, so the session setup runs once per
     * process.
     */
    public static boolean firstTime = true;
    public static SharedPreferences fileUploadSharedPreference;
    public static SharedPreferences.Editor fileUploadEditor;
    public static String Encryption= "false";




    public Logger() {
    }

    public static void a(String tag, String msg) {
    }

    public static void d(String tag, String msg) {
    }

    public static void e(String tag, String msg) {
    }

    public static void i(String tag, String msg) {
    }

    public static void v(String tag, String msg) {
    }

    public static void w(String tag, String msg) {
    }
    public static int ERROR = 4;


}
