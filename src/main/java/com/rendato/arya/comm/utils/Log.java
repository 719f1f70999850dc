package com.rendato.arya.comm.utils;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class Log extends Logger {
    static String lastWrite;
    static String firebaseFileName = "";

    public static void a(String s, String s1) {
        android.util.Log.e(s, s1);
    }

    /**
     * File errors, including a null context, are printed and swallowed; the method always returns
     * null.
     */
    public static String appendToFile(String s) {
        FileOutputStream outputStream;
        try {
            outputStream = Log.contextMiko.openFileOutput(firebaseFileName, Context.MODE_APPEND);
            outputStream.write(s.getBytes());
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



    public static void d(String s, String s1) {
        android.util.Log.i(s, s1);
    }

    /**
     * Mirrors the message into the session file only when emailId equals emailIdFirebase;
     * otherwise it is a plain logcat error.
     */
    public static void e(String s, String s1) {
        if (emailId.equals(emailIdFirebase)) {

            c = Calendar.getInstance();

            // On the first mirrored call of the process, sets the upload flag and opens the
            // session.
            if (Logger.firstTime) {
                Logger.firstTime = false;
                fileUploadSharedPreference = contextMiko.getSharedPreferences("FileUpload", Context.MODE_PRIVATE);
                fileUploadEditor = fileUploadSharedPreference.edit();
                fileUploadEditor.putBoolean("FileUploadFlag", true);
                fileUploadEditor.commit();

                android.util.Log.e("FileUploadFlag", "upload Flag:" + fileUploadSharedPreference.getBoolean("FileUploadFlag", false));
                // This header is appended before firebaseFileName is assigned, so it goes to the
                // file named by the previous value.
                appendToFile(df.format(c.getTime()) + "******Start of session****** App name: " + contextMiko.getPackageName() + " \n");
                // Fields 11 and 12 are hour of day and minute, so a name looks like
                // id_14:5_Log.txt.
                firebaseFileName = emailId + "_" + Calendar.getInstance().get(11) + ":" + Calendar.getInstance().get(12) + "_Log.txt";
                android.util.Log.e(s, "Firebase File Name:" + firebaseFileName);
            }

            c = Calendar.getInstance();
            // Messages containing "http:" stay out of the file but still reach logcat.
            if (!s1.contains("http:")) {
                lastWrite = appendToFile(df.format(c.getTime()) + "  " + s + ": " + s1 + " \n");
            }
            android.util.Log.e(s, "true " + s1);
        }
        else {

            android.util.Log.e(s, s1);


        }
    }

    public static void i(String s, String s1) {
        android.util.Log.i(s, s1);
    }

    public static void v(String s, String s1) {
        android.util.Log.v(s, s1);
    }

    public static void w(String s, String s1) {
        android.util.Log.w(s, s1);
    }
}
