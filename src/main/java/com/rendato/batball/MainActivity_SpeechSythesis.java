/*
 * Hosts the Unity player and prepares the device for it. onCreate queries a notification content
 * provider right away and posts the remaining setup to run 10 ms later on the main thread. That
 * setup asks for the manifest's permissions, turns Wi‑Fi on when neither Wi‑Fi nor mobile data is
 * connected, sets media volume, and hands this activity to the AndroidUnityInterface singleton.
 * Permission answers come back through onRequestPermissionsResult, which asks again while a
 * rationale is due and otherwise offers the app's settings screen. onDestroy sends shutdown and
 * disconnect events through the same interface, so it relies on the posted setup having run.
 */
package com.rendato.batball;

import android.app.AlertDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.rendato.arya.comm.utils.Log;
import com.unity3d.player.UnityPlayerActivity;

import rendato.acattsandroidsdkdemo.AndroidUnityData;
import rendato.acattsandroidsdkdemo.AndroidUnityInterface;
import rendato.acattsandroidsdkdemo.MainActivityCallback;

@Keep
public class MainActivity_SpeechSythesis extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback, MainActivityCallback {
    /**
     * Singleton obtained in the delayed setup; its act and act_callback fields are pointed back at
     * this activity there.
     */
    AndroidUnityInterface unityInterface;
    /**
     * A single event object reused by onDestroy, which overwrites its code before each getEvent
     * call.
     */
    AndroidUnityData eventData = new AndroidUnityData();
    private static final String TAG = "WIFI_UTIL";

    private static final String PROVIDER_NAME = "com.miko";
    private static String HOST_IP = "";

    int rgb_flag = 0;

    int image_flag = 0;

    /**
     * Content provider URI queried by showNotification; its authority literal is the same as
     * PROVIDER_NAME.
     */
    private static final Uri NOTIFICATION_URI = Uri.parse("content://" + "com.miko" + "/notificationupdate");
    boolean a2dp_flag = false;
    private static final int PERMISSION_CALLBACK_CONSTANT = 100;
    /**
     * Request code sent with every permission request made here; onRequestPermissionsResult logs
     * it but does not branch on it.
     */
    private static final int REQUEST_PERMISSION_SETTING = 101;

    /**
     * Depth-first search that returns the first descendant that is not a ViewGroup. An empty
     * ViewGroup yields null, so the loop moves on to the next sibling. For content →
     * FrameLayout(empty) → SurfaceView, the first child gives null and the SurfaceView is
     * returned. A tree made only of empty groups returns null.
     */
    private View getLeafView(View view) {
        if (!(view instanceof ViewGroup)) {
            return view;
        }
        ViewGroup viewGroup = (ViewGroup) view;
        View leaf = null;
        int i = 0;
        while (i < viewGroup.getChildCount() && (leaf = getLeafView(viewGroup.getChildAt(i))) == null) {
            i++;
        }
        return leaf;
    }

    public MainActivity_SpeechSythesis() {
    }

    /**
     * Scans every network the ConnectivityManager reports and returns true if a WIFI or MOBILE
     * network is connected; other network types are not counted.
     */
    private boolean haveNetworkConnection() {
        boolean mobileConnected = false;
        boolean wifiConnected = false;
        for (NetworkInfo networkInfo : ((ConnectivityManager) getSystemService("connectivity")).getAllNetworkInfo()) {
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI") && networkInfo.isConnected()) {
                wifiConnected = true;
            }
            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE") && networkInfo.isConnected()) {
                mobileConnected = true;
            }
        }
        if (wifiConnected || mobileConnected) {
            return true;
        }
        return false;
    }

    /**
     * Returns the permission names this package's manifest requests. Looking up the app's own
     * package is expected to succeed, so NameNotFoundException is rethrown unchecked.
     */
    public static String[] retrievePermissions(Context mainActivity) {
        try {
            return mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException pNFE) {
            pNFE.printStackTrace();
            throw new RuntimeException("This should have never happened.", pNFE);
        }
    }

    /**
     * Requests every manifest permission at once, already granted ones included. The answer
     * arrives asynchronously in onRequestPermissionsResult, so this returns before the user
     * responds.
     */
    public void PromptPermission() {
        String[] permissions = retrievePermissions(MainActivity_SpeechSythesis.this);
        ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_SETTING);
        return;
    }

    /**
     * Returns false at the first permission found denied. Below API 23, permState stays 0, which
     * equals PERMISSION_GRANTED, so every permission counts as granted and the method returns
     * true.
     */
    public boolean checkPermission() {
        String[] permissions = retrievePermissions(MainActivity_SpeechSythesis.this);

        for (String permName : permissions) {
            int permState = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permState = MainActivity_SpeechSythesis.this.checkSelfPermission(permName);
            }
            Log.e(TAG, "checking permission1 " + permName + ":" + permState + ":" + PackageManager.PERMISSION_DENIED + ":");
            if (permState == PackageManager.PERMISSION_DENIED) {
                Log.e(TAG, "permission is denied");
                return false;
            }
        }

        return true;
    }

    @Override
    public void getResponse(String response) {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Created on the main thread, so the posted runnable also runs there, and its 2000 ms
        // sleep blocks that thread.
        final Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The leaf lookup runs inside the posted runnable so the view tree exists by then.
                View leaf = MainActivity_SpeechSythesis.this.getLeafView(((ViewGroup) MainActivity_SpeechSythesis.this.findViewById(android.R.id.content)));
                ViewGroup parent = (ViewGroup) leaf.getParent();
                // The prompt is asynchronous; setup continues without waiting for the user's
                // answer.
                if (!checkPermission()) PromptPermission();
                if (!haveNetworkConnection()) {
                    startWifi();
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int volume_value = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Sets music volume to 90% of its maximum using integer division, so a maximum of
                // 15 gives 135 / 100 = 13.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (volume_value * 90) / 100, 0);

                Log.e("WIFI_UTIL", "running the handler");
                unityInterface = AndroidUnityInterface.getInstance();
                Log.e("WIFI_UTIL", "running the handler1 ");
                unityInterface.act_callback = MainActivity_SpeechSythesis.this;
                Log.e("WIFI_UTIL", "running the handler 2");
                unityInterface.act = MainActivity_SpeechSythesis.this;
                Log.e("WIFI_UTIL", "running the handler 3");
                unityInterface.setBluetooth(true);
                Log.e("WIFI_UTIL", "running the handler 4");
                unityInterface.setInteraction_mode(true);
                Log.e("WIFI_UTIL", "running the handler 5");
                unityInterface.setOffline_mode(false);

                Log.e("WIFI_UTIL", "completed running the handler");
            }
        };
        android.util.Log.e("AAAA", "before calling view");
        // FLAG_KEEP_SCREEN_ON is already set by this call, so the next addFlags leaves the flags
        // unchanged.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.postDelayed(r, 10);
        // Runs synchronously now, before the delayed setup posted above.
        showNotification();
    }

    /**
     * Calls loadInBackground directly, so the provider query runs on the calling thread. The
     * package name, app name and status text are passed as projection entries. The cursor is
     * closed without being read, so only the query reaching the provider matters, and a null
     * cursor is tolerated.
     */
    public void showNotification() {
        Log.e("zz", "show notification");
        String appName = "Miko's Batball";
        String status = "Miko isn't connected";
        String package_name = getPackageName();
        String[] projection = {package_name, appName, status};
        CursorLoader loader = new CursorLoader(
                MainActivity_SpeechSythesis.this,
                NOTIFICATION_URI,
                projection,
                null, null, null);
        Cursor cursor = loader.loadInBackground();
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Checks connectivity again and only asks WifiManager to enable Wi‑Fi; it does not wait for a
     * connection.
     */
    public void startWifi() {
        if (!haveNetworkConnection()) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        // TTS is shut down before the robot is disconnected, and both happen before
        // super.onDestroy. unityInterface is set only by the delayed runnable, so an early destroy
        // would find it null.
        eventData.setCode(AndroidUnityInterface.SHUTDOWN_TTS);
        unityInterface.getEvent(eventData);
        eventData.setCode(AndroidUnityInterface.ROBOT_DISCONNECT);
        unityInterface.getEvent(eventData);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.e(TAG, "prompting for permission " + requestCode);
        // An empty permissions array means the request was interrupted, so nothing is decided.
        if (permissions.length == 0) {
            return;
        }
        Log.e(TAG, "prompting for permission1");
        // This loop only logs each result and stops at the first one not granted; the decision
        // below comes from checkSelfPermission instead.
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                Log.e(TAG, "grant result is " + grantResult);
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
            }
        }
        Log.e(TAG, "prompting for permission2 ");
        boolean someperm = true;
        for (String permission : permissions) {
            Log.e(TAG, "show request");
            // True when the user denied without choosing "never ask again". The whole set is then
            // requested again and the method returns, and the next answer arrives back here. This
            // repeats until no permission needs a rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                // user rejected the permission
                // non selected "Never ask again"
                Log.e("denied", "denied permission for " + permission);
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_SETTING);
                return;

            } else {
                if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                    Log.e("allowed", "allowed permission for" + permission);
                } else {
                    // Denied with no rationale due, which this code treats as a "never ask again"
                    // denial.
                    someperm = false;
                    Log.e("set to never ask again", permission);
                }
            }
        }
        // The dialog cannot be dismissed: Settings opens this app's details page, and Cancel
        // finishes the activity.
        if (!someperm) {
            //User has denied permission with never ask again

            new AlertDialog.Builder(this)
                    .setTitle("Permissions Required")
                    .setMessage("You have forcefully denied some of the required permissions " +
                            "for this action. Please open settings, go to permissions and allow them.")
                    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A package URI for this app selects its own details screen in system
                            // settings.
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
