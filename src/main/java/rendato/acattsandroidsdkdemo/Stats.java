/*
 * Polls a robot for status on a repeating timer, parses its text reply and uploads a summary to a
 * web service. startEnquiry builds a fixed query, stores it in statsData and starts a Timer whose
 * ticks are posted to a Handler. Each tick can send the query through
 * AndroidUnityInterface.getEvent, and every STATS_UPLOAD_TIME ticks it calls updateStats. Replies
 * come back through updateParams, which reads fixed-position digit fields into charger state, a
 * smoothed battery level and percentage, low-battery state, motor runtimes and temperature, and
 * sends events through the same interface. setActivity must be called before an upload runs,
 * because the network check reads the activity.
 */
package rendato.acattsandroidsdkdemo;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.boot.download.ApiClient;
import com.boot.download.StatsUpdate;
import com.boot.download.StatsUpdateResponse;
import com.rendato.arya.comm.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Stats {
    private static String TAG = "STATS";
    byte[] statsByteData;

    int stats_send_count;
    boolean success_flag;

    Activity act;

    /**
     * Offsets index into the reply after it has been cut to begin at "STAT". The largest end
     * index, 61 + 1 = 62, stays inside the minimum accepted length of 63.
     */
    private final int charger_info_offset = 59;
    private final int charger_info_len = 1;

    private final int batt_info_offset = 5;
    private final int batt_info_len = 3;

    private final int batt_level_low_info_offset = 61;
    private final int batt_level_low_info_len = 1;

    private final int motor_iruntime_info_offset = 37;
    private final int motor_uruntime_info_offset = 43;
    private final int motor_runtime_info_len = 5;

    private final int temp_offset = 56;
    private final int temp_info_len = 2;

    /**
     * Timer period in seconds, used by startEnquiry.
     */
    private final int DEFAULT_STATS_ENQUIRY_PERIOD = 10;

    /**
     * Raw battery reading that maps to 0 percent.
     */
    private final int LOW_BATTERY_THRESHOLD = 360;

    private final int STATS_QUERY_LENGTH = 63;

    /**
     * Raw span above the threshold that maps to 100 percent, so a reading of 412 counts as full
     * while charging and 400 counts as full while not.
     */
    private final double CHARGER_CONNECT_BATTERY_RANGE = 52.0;
    private final double CHARGER_DISCONNECT_BATTERY_RANGE = 40.0;

    String robot_name = "";

    private static String UPDATE_SUCCESS_STATUS = "success";


    int battLevel;
    /**
     * currentBattLevel is the smoothed value used for the percentage, while battLevel is the last
     * raw reading and is the value uploaded.
     */
    int currentBattLevel;
    int battLevelPercent;
    int iMotorRunTime;
    int uMotorRunTime;
    int botTemp;
    int battery_level_low_int;

    boolean chargerStatus;
    int chargerStatusInt;
    /**
     * Counted in timer ticks, not seconds.
     */
    int STATS_UPLOAD_TIME;

    boolean battLevelNotInitialized;
    boolean statsInitFlag;
    boolean params_not_updated = true;
    boolean trigger_stats = false;
    boolean low_battery_flag;
    boolean ack_flag = false;

    Timer timer;
    TimerTask doAsynchronousTask;

    /**
     * Created on the constructing thread, so it posts tick work to that thread's Looper. The
     * constructor must therefore run on a thread that has one.
     */
    final Handler handler = new Handler();
    int time;

    AndroidUnityInterface uinterface = null;
    AndroidUnityData statsData;


    public Stats(){
        super();
        statsData = new AndroidUnityData();
        STATS_UPLOAD_TIME = 90;
        battLevel = 0;
        currentBattLevel = 0;
        battLevelPercent = 0;
        time = 1;
        iMotorRunTime = 0;
        uMotorRunTime = 0;
        battery_level_low_int = 0;
        chargerStatus = false;
        battLevelNotInitialized = true;
        stats_send_count = 0;
        low_battery_flag = false;
        statsInitFlag = true;
        chargerStatusInt = 0;




        // The Timer thread only hands the work to the handler, so the tick logic below runs on the
        // handler's thread.
        doAsynchronousTask = new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // time starts at 1 and is raised before the checks. With a 10 second
                            // period, the run at 10k seconds sees time = k + 2, so time first
                            // reaches 90 at k = 88. The first upload therefore comes 880 seconds
                            // after the start and then every 900 seconds.
                            time += 1;

                            // After startEnquiry or triggerStats(true), one tick blocks the
                            // handler's thread for a second and then turns sending on; later ticks
                            // skip this step.
                            if (statsInitFlag) {
                                Log.e(TAG,
                                        "Starting stats enquiry in 1 second...");
                                Thread.sleep(1000);
                                statsInitFlag = false;
                                trigger_stats = true;
                            }

                            if (trigger_stats) {
                                Log.e(TAG, "Timer STATS event " + time);
                                // uinterface is set only by startEnquiry. Before that, this call
                                // throws a NullPointerException, which the catch below logs.
                                uinterface.getEvent(statsData);
                            }

                            if (time % STATS_UPLOAD_TIME == 0) {
                                Log.e("STATS_UPLOAD","update Stats being called");
                                updateStats();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error in stats enquiry or upload: " + e);
                        }

                    }
                });
            }
        };

    }

    public void battLevelLowTriggerCallBack(boolean battery_low){
        uinterface.sendEvent(AndroidUnityInterface.BATTERY_LEVEL, "Battery level", battery_low);
    }

    public String generateBattString(){
        return Integer.toString(battLevelPercent);
    }

    /**
     * Builds a 100-byte request: the five bytes of "GETST" followed by 95 'X' bytes.
     */
    public void generateStatsQueryByteMsg(){
        byte[] prefix = "GETST".getBytes();
        byte[] query = new byte[100];
        System.arraycopy(prefix, 0, query, 0, prefix.length);
        for(int i = prefix.length; i < 100; i++)
            query[i] = "X".getBytes()[0];

        statsByteData = query;
    }

    public boolean getChargerStatus(){
        return chargerStatus;
    }

    /**
     * True when any network whose type name is WIFI or MOBILE is connected. act must be set
     * through setActivity first, or getSystemService is called on null.
     */
    public boolean haveNetworkConnection() {
        Log.e(TAG, "Checking for network connection...");
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(act.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        Log.e("TT","checking network connection "+haveConnectedWifi+":"+haveConnectedMobile);
        return haveConnectedWifi || haveConnectedMobile;
    }

    public void reScheduleTimer(int period) {
        Log.e("zz","reschedule Timer");
        // A fresh Timer is made on every call, after the last one is cancelled, and each schedules
        // a fresh TimerTask that runs doAsynchronousTask, as a TimerTask can be scheduled only once.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();

        if (timer != null) {
            Log.e(TAG, "Timer event created!");
            // The first run starts at once, then repeats every period seconds, converted here to
            // milliseconds.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    doAsynchronousTask.run();
                }
            }, 0, period * 1000);
        }
    }

    public void setActivity(Activity activity) {
        act = activity;
    }

    public void setBotName(String bot_name) {
        robot_name = bot_name;
    }

    public void setSuccessFlag(boolean flag) {
        success_flag = flag;
    }

    public void startEnquiry(){
        Log.e("zz","Start Enquiry");
        uinterface = AndroidUnityInterface.getInstance();
        statsData.setCode(AndroidUnityInterface.ROBOT_STATS);
        Log.e("zz","generate stats query bt msg");
        generateStatsQueryByteMsg();
        statsData.setBdata(statsByteData);
        Log.e(TAG, "Starting enquiry of stats inside STATS");
        reScheduleTimer(DEFAULT_STATS_ENQUIRY_PERIOD);
    }

    /**
     * Leaves the flags unchanged, so a later startEnquiry or reScheduleTimer resumes with whatever
     * state they hold.
     */
    public void stopEnquiry(){
        if (timer != null) {
            Log.e(TAG, "Ceasing the stats enquiry process...");
            timer.cancel();
        }
    }

    /**
     * true arms the one-second start on the next tick. false stops the getEvent requests, but
     * ticks and periodic uploads go on.
     */
    public void triggerStats(boolean trigger){
        if(trigger) {
            statsInitFlag = true;
        }
        else{
            trigger_stats = false;
            statsInitFlag = false;
        }
    }

    /**
     * Drops any text before the first "STAT". If "STAT" is absent, indexOf gives -1 and substring
     * throws StringIndexOutOfBoundsException. Each field is read with Integer.parseInt, which
     * throws NumberFormatException on non-digit text.
     */
    public void updateParams(String stats_str){
        //reset counter
        stats_send_count = 0;
        ack_flag = false;

        Log.e(TAG, "Stats string: " + stats_str);

        stats_str = stats_str.substring(stats_str.indexOf("STAT"), stats_str.length());

        if (stats_str.length() < STATS_QUERY_LENGTH) {
            Log.e(TAG,"Error in data! Ceasing stats enquiry...");
            stopEnquiry();
            // generateBattString will then report "-1".
            battLevelPercent = -1;
        }
        else{

            //                Charger status
            chargerStatusInt = Integer.parseInt(stats_str.substring(charger_info_offset, charger_info_offset+charger_info_len));

            // Any non-zero digit means the charger is connected. Every reply with it connected
            // sends "CPL=1" and clears two_wheel_flag, not only the first such reply.
            if(chargerStatusInt != 0) {
                chargerStatus = true;

                uinterface.sendEvent(AndroidUnityInterface.MOTION_PLAY, "CPL=1", false);
                uinterface.two_wheel_flag = false;

            }
            else{
                chargerStatus = false;
            }
            Log.e(TAG, "Charger status: " + chargerStatus);

            //                    Battery percentage
            battLevel = Integer.parseInt(stats_str.substring(batt_info_offset, batt_info_offset+batt_info_len));
            Log.e(TAG, "Raw battery level: " + battLevel);

            // The first reading seeds the smoothed level, whatever its value.
            if(battLevelNotInitialized) {
                battLevelNotInitialized = false;
                currentBattLevel = battLevel;
            }

            // Only rises are taken while charging and only drops while discharging, except that a
            // rise is also taken when the smoothed level is below 300. For example, with smoothed
            // 380 and not charging, a reading of 385 is ignored and 375 is kept.
            if(battLevel >= currentBattLevel) {
                if(chargerStatus || currentBattLevel < 300) {
                    currentBattLevel = battLevel;
                }
            }
            else{
                if(!chargerStatus){
                    currentBattLevel = battLevel;
                }
            }
            Log.e(TAG, "Battery Level = " + currentBattLevel);

            // An integer difference is divided by a double range. Smoothed 380 gives (20 / 40) *
            // 100 = 50 percent off the charger, and (20 / 52) * 100 = 38.46, cast to 38, on it.
            if(chargerStatus){
                battLevelPercent = (int) (((currentBattLevel - LOW_BATTERY_THRESHOLD) / CHARGER_CONNECT_BATTERY_RANGE) * 100);
            }
            else {
                battLevelPercent = (int) (((currentBattLevel - LOW_BATTERY_THRESHOLD) / CHARGER_DISCONNECT_BATTERY_RANGE) * 100);
            }

            if(battLevelPercent > 100) {
                battLevelPercent = 100;
            }
            else if(battLevelPercent < 0){
                battLevelPercent = 0;
            }

            //Low battery status

            battery_level_low_int = Integer.parseInt(stats_str.substring(batt_level_low_info_offset,
                    batt_level_low_info_offset+batt_level_low_info_len));

            // low_battery_flag makes the alert fire once per discharge. It is cleared, with a
            // matching false callback, only when the charger is seen connected.
            if(!chargerStatus && battery_level_low_int == 1 && !low_battery_flag){
                low_battery_flag = true;
                uinterface.sendEvent(AndroidUnityInterface.MOTION_PLAY, "CPL=1", false);
                uinterface.two_wheel_flag = false;
                battLevelLowTriggerCallBack(true);
            }
            if(chargerStatus && low_battery_flag){
                low_battery_flag = false;
                battLevelLowTriggerCallBack(false);
            }

            Log.e(TAG,"Battery Level Percentage: " + battLevelPercent);


//                    Motor Intentional & Unintentional Runtime
            iMotorRunTime = Integer.parseInt(stats_str.substring(motor_iruntime_info_offset, motor_iruntime_info_offset+motor_runtime_info_len));
            uMotorRunTime = Integer.parseInt(stats_str.substring(motor_uruntime_info_offset, motor_uruntime_info_offset+motor_runtime_info_len));

            Log.e(TAG,"Motor intentional and unintentional runtimes: " + iMotorRunTime + " : " + uMotorRunTime);

//                    Temperature
            botTemp = Integer.parseInt(stats_str.substring(temp_offset, temp_offset+temp_info_len));

            Log.e(TAG,"Bot temperature (in Celsius): " + botTemp);
        }
    }

    /**
     * Uploads the robot name, intentional motor runtime, raw battery level and temperature.
     * enqueue returns at once and the callbacks set success_flag when the response arrives, which
     * can be after this method returns. Only an exception inside the try leads to another attempt.
     * Exceptions while building the call escape to the caller.
     */
    public boolean updateStats(){
        int attempts = 3;
        while(attempts > 0) {
            success_flag = false;

            StatsUpdate statsUpdate = ApiClient.createService(StatsUpdate.class);

            Log.e("zz", robot_name + ":" + Integer.toString(iMotorRunTime) + ": " + Integer.toString(battLevel) + ":" + Integer.toString(botTemp));
            Call<StatsUpdateResponse> call = statsUpdate.update(robot_name, Integer.toString(iMotorRunTime), Integer.toString(battLevel), Integer.toString(botTemp), "1", "0", "0","0","0");

            try {
                // Without a connection, the attempt returns false with no retry.
                if(haveNetworkConnection()) {
                    Log.e(TAG,"starting executing call");
                    call.enqueue(new Callback<StatsUpdateResponse>() {
                        @Override
                        public void onResponse(Call<StatsUpdateResponse> call, Response<StatsUpdateResponse> response) {
                            // On an unsuccessful HTTP status, the status code is logged instead of
                            // the body.
                            Log.e("zz", "Update Stats Status :" + (response.isSuccessful() ? response.body().getStatus() : response.code()));
                            setSuccessFlag(response.isSuccessful());
                        }

                        @Override
                        public void onFailure(Call<StatsUpdateResponse> call, Throwable t) {
                            Log.e("zz", "Update Stats Error :" + t.getMessage());
                            setSuccessFlag(false);
                        }
                    });
                }
                else {
                    success_flag = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error in executing api call");
                attempts--;
                continue;
            }
            return success_flag;
        }
        // Reached only after three exceptions, and reports failure.
        return false;
    }

}
