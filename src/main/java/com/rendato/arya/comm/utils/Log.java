/*
 * Sends tagged messages to android.util.Log, and e also appends timestamped lines to an
 * app-private file when Logger.emailId equals Logger.emailIdFirebase. It relies on static state in
 * Logger: contextMiko must be set before e first logs to a file, and firstTime makes that first
 * call set the "FileUploadFlag" preference, write a session header and build the file name. The a
 * method goes to the error level and d to the info level.
 */
package com.rendato.arya.comm.utils;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class Log extends Logger {
    /**
     * Holds the return value of appendToFile, which is always null.
     */
    static String lastWrite;
    /**
     * Used as the name for openFileOutput and assigned during the session setup in e.
     */
    static String firebaseFileName = "";

    public static void a(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static String appendToFile(String text) {
        FileOutputStream outputStream;
        try {
            // Each call opens the file in append mode, writes, and closes it, so lines build up
            // across calls. File errors and a null context are printed and swallowed, and the
            // method always returns null.
            outputStream = Log.contextMiko.openFileOutput(firebaseFileName, Context.MODE_APPEND);
            outputStream.write(text.getBytes());
            outputStream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return null;
    }



    public static void d(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        // File logging happens only when these two strings are equal; otherwise the message goes
        // to logcat unchanged.
        if (emailId.equals(emailIdFirebase)) {

            calendar = Calendar.getInstance();

            if (Logger.firstTime) {
                Logger.firstTime = false;
                fileUploadSharedPreference = contextMiko.getSharedPreferences("FileUpload", Context.MODE_PRIVATE);
                fileUploadEditor = fileUploadSharedPreference.edit();
                fileUploadEditor.putBoolean("FileUploadFlag", true);
                fileUploadEditor.commit();

                android.util.Log.e("FileUploadFlag", "upload Flag:" + fileUploadSharedPreference.getBoolean("FileUploadFlag", false));
                appendToFile(df.format(calendar.getTime()) + "******Start of session****** App name: " + contextMiko.getPackageName() + " \n");
                // Hour of day and minute, so a name looks like
                // id_14:5_Log.txt.
                firebaseFileName = emailId + "_" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + ":" + Calendar.getInstance().get(Calendar.MINUTE) + "_Log.txt";
                android.util.Log.e(tag, "Firebase File Name:" + firebaseFileName);
            }

            calendar = Calendar.getInstance();
            // Messages that contain "http:" are kept out of the file but are still sent to logcat
            // with a "true " prefix.
            if (!msg.contains("http:")) {
                lastWrite = appendToFile(df.format(calendar.getTime()) + "  " + tag + ": " + msg + " \n");
            }
            android.util.Log.e(tag, "true " + msg);
        }
        else {

            android.util.Log.e(tag, msg);


        }
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }
}
