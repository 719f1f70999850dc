package rendato.acattsandroidsdkdemo;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.boot.download.BootDownload;
import com.boot.download.UserDetails;
import com.example.bootloadertestf.BootCallback;
import com.google.gson.Gson;
import com.rendato.arya.comm.utils.Log;
import com.rendato.arya.comm.utils.mikoProperties;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import rendato.interaction.interaction.ExpressionMsg;
import rendato.interaction.interaction.SocialInteraction_SpeechChat;

/**
 * The centre between Unity and the program. Unity hands its events to getEvent, which passes each
 * to the social interaction, the stats or the downloader; the program answers Unity through
 * sendEvent. Expressions are played here frame by frame.
 */
public class AndroidUnityInterface implements BootCallback {

    private static String TAG = "AndroidUnityInterface";

    public static final int ROBOT_CONNECT = 0x00000001;
    public static final int ROBOT_DISCONNECT = 0x00000002;
    public static final int ROBOT_REPLY = 0x00000003;
    public static final int ROBOT_STATS = 0x00000004;
    public static final int FIND_ROBOTS = 0x00000005;
    public static final int A2DP_CONNECT = 0x00000006;
    public static final int A2DP_DISCONNECT = 0x00000007;
    public static final int INIT_TTS = 0x00000008;
    public static final int SPEAK_TTS = 0x00000009;
    public static final int SHUTDOWN_TTS = 0x0000000A;
    public static final int TTS_START = 0x0000000B;
    public static final int INIT_SPEECK_RECO = 0x0000000C;
    public static final int RUN_SPEECH_RECO = 0x0000000D;
    public static final int STOP_SPEECH_RECO = 0x0000000E;
    public static final int PAUSE_SPEECH_RECO = 0x0000000F;
    public static final int SPEECH_RECO_ERROR = 0x00000010;
    public static final int SEND_KEYWORD_STATS = 0x00000011;
    public static final int PLAY_AUDIO = 0x00000012;
    public static final int PLAY_EXPRESSION = 0x00000013;
    public static final int MOTION_PLAY = 0x00000014;
    public static final int MOTION_PLAY2 = 0x00000015;
    public static final int USER_DETAILS = 0x00000016;
    public static final int START_GRAPH = 0x00000017;
    public static final int START_POPUP = 0x00000018;
    public static final int END_POPUP = 0x00000019;
    public static final int COMPLETE_POPUP = 0x0000001A;
    public static final int SEND_UNITY_END_GRAPH_EVENT = 0x0000001B;
    public static final int UPDATE_LOCATION = 0x0000001C;
    public static final int INTERNET_LOSS = 0x0000001D;
    public static final int SOCKET_CONNECTION_FAIL = 0x0000001E;
    public static final int ONBOARD_SCREEN = 0x0000001F;
    public static final int CHECK_UPDATE = 0x00000020;
    public static final int START_UPDATE = 0x00000021;
    public static final int DOWNLOAD_STATUS = 0x00000022;
    public static final int START_STATS = 0x00000023;
    public static final int BATTERY_LEVEL = 0x00000024;
    public static final int SPEED_TEST = 0x00000025;
    public static final int STOP_ALL = 0x00000026;
    public static final int LEARN_MODE = 0x00000027;
    public static final int MINI_GAME = 0x00000028;
    public static final int PAUSE_TTS = 0x00000029;
    public static final int LOGOUT = 0x0000002A;
    public static final int AUTO_TRIGGER = 0x0000002B;
    public static final int RECOMMENDATION = 0x0000002C;
    public static final int START_NOTIFICATION = 0x0000002D;
    public static final int UI_POPUPS = 0x0000002E;
    public static final int WATERMARK = 0x0000002F;

    /**
     * Fixed expressions, as the Gson JSON of an ExpressionMsg. Rim light colours: 2 green, 3 blue.
     * The delay frame's data is read from its seventh character on as milliseconds.
     */
    public static String const_blue = "{\"rx\":{\"loop\":1,\"seqCount\":1,\"seq\":[{\"pattern\":1,\"rate\":0,\"color\":3,\"time\":0}]}}";
    public static String const_green = "{\"rx\":{\"loop\":1,\"seqCount\":1,\"seq\":[{\"pattern\":1,\"rate\":0,\"color\":2,\"time\":0}]}}";
    public static String const_green_delayed_1_sec = "{\"dx\":{\"loop\":1,\"seqCount\":1,\"seq\":[{\"length\":10,\"time\":0,\"data\":\"DELAY:1000\"}]},"
            + "\"rx\":{\"loop\":1,\"seqCount\":1,\"seq\":[{\"pattern\":1,\"rate\":0,\"color\":2,\"time\":0}]}}";
    public static String motion_stop = "{\"mx2\":{\"type\":21,\"motion_type\":2,\"steer\":5,\"loop\":1,\"seqCount\":0}}";

    private static final Uri NOTIFICATION_URI = Uri.parse("content://" + "com.miko" + "/notificationupdate");

    static AndroidUnityInterface instance = null;
    public static mikoProperties p;

    public static boolean pause_tts_flag = false;
    public static boolean expression_exit = false;
    public static boolean send_stop_expression_flag = false;
    public static boolean delay_complete = false;
    public static boolean state = false;
    public static boolean LOGOUT_FLAG = false;
    public static String TTStext = "";
    public static int internet_loss_count = 0;

    public Activity act;
    public MainActivityCallback act_callback;
    public SocialInteraction_SpeechChat social;
    public BootDownload downloader;
    public Stats stats;
    UserDetails userDetails = new UserDetails();

    public boolean learn_with_miko = false;
    public boolean recommendation_flag = false;
    public boolean recommendation_graph_flag = false;
    public boolean two_wheel_flag = false;
    public boolean internet_pop_up_flag = false;
    public boolean send_remove_internet_popup = false;
    public boolean bluetooth_status = false;
    public boolean bluetooth_flag = false;
    public boolean web_socket_location_send = false;
    public boolean inMiniGame = false;
    public boolean CONVO_START_FLAG = false;

    public int imust = 0;
    public int fallstatus = 0;
    public int mstat = 0;
    public int encoderCountPointer = 0;
    public int[] encoderCount = new int[100];

    public String trigger_value = "0";
    public String mobile_name = Build.MODEL;

    private AndroidUnityInterface() {
        stats = new Stats();
    }

    public static synchronized AndroidUnityInterface getInstance() {
        if (instance == null) {
            instance = new AndroidUnityInterface();
        }
        return instance;
    }

    /**
     * The social interaction and the downloader are made on first need, once act is set.
     */
    SocialInteraction_SpeechChat getSocial() {
        if (social == null && act != null) {
            p = mikoProperties.getInstance(act);
            social = new SocialInteraction_SpeechChat();
            social.setParams(act, "");
            downloader = new BootDownload(act, this);
        }
        return social;
    }

    public static ExpressionMsg loadExpressionString(String s) {
        return new Gson().fromJson(s, ExpressionMsg.class);
    }

    public static String getTimeStamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public void sendEvent(int code, String text, boolean flag) {
        if (code == ROBOT_STATS) {
            stats.updateParams(text);
            text = stats.generateBattString();
        }
        AndroidUnityData data = new AndroidUnityData();
        data.setCode(code);
        data.setText(text);
        data.setFlag(flag);
        UnityPlayer.UnitySendMessage("AndroidUnityInterface", "sendEvent", new Gson().toJson(data));
    }

    public void setBusy(boolean busy) {
        UnityPlayer.UnitySendMessage("AndroidUnityInterface", "setBusy", String.valueOf(busy));
    }

    public void startTutorial(boolean done) {
        UnityPlayer.UnitySendMessage("AndroidUnityInterface", "startTutorial", String.valueOf(done));
    }

    public void endTutorial() {
        downloader.updateTutorial(userDetails.getUsername());
        UnityPlayer.UnitySendMessage("AndroidUnityInterface", "endTutorial", "");
    }

    public void sendBotListUnity(ArrayList<String> list) {
        UnityPlayer.UnitySendMessage("AndroidUnityInterface", "sendBotListUnity", new Gson().toJson(list));
    }

    public void keyDetection(boolean enable) {
        if (getSocial().speechreco != null) {
            social.speechreco.keywordEnable(enable);
        }
    }

    public void autotriggerEnable(boolean enable) {
        if (getSocial().speechreco != null) {
            social.speechreco.setTrigger(enable);
        }
    }

    public UserDetails getUserData() {
        return userDetails;
    }

    public String getNBotName() {
        return userDetails.getNBotname();
    }

    /**
     * City and time zone from the properties, or null when no city is set.
     */
    public String getLocation() {
        if (p.getCity() == null) {
            return null;
        }
        return p.getCity() + "," + p.getTimeZone();
    }

    /**
     * Publishes the app name and the status through the com.miko content provider by querying it
     * with these strings as the projection, as MainActivity_SpeechSythesis.showNotification does.
     */
    public void updateNotification(String status) {
        Log.e(TAG, "update notification " + status);
        String name = act.getApplicationInfo().loadLabel(act.getPackageManager()).toString();
        String[] projection = {act.getPackageName(), name, status};
        Cursor cursor = act.getContentResolver().query(NOTIFICATION_URI, projection, null, null, null);
        if (cursor != null) {
            cursor.close();
        }
    }

    public void setBluetooth(boolean flag) {
        bluetooth_flag = flag;
        getSocial().setBluetooth(flag);
    }

    public void setInteraction_mode(boolean flag) {
        getSocial().setInteractionMode(flag);
    }

    public void setOffline_mode(boolean flag) {
        getSocial().setOfflineMode(flag);
    }

    @Override
    public void downloadStatus(int total, int current, int progress) {
        sendEvent(DOWNLOAD_STATUS, total + ":" + current + ":" + progress, true);
    }

    @Override
    public void bootCallback(boolean status) {
        sendEvent(START_UPDATE, "", status);
    }

    @Override
    public void sendEventUnity(int code) {
        sendEvent(code, "", true);
    }

    public static boolean playExpression(ExpressionMsg msg) {
        ArrayList<ExpressionMsg> list = new ArrayList<ExpressionMsg>();
        list.add(msg);
        return playExpression(list);
    }

    /**
     * Plays the expressions in turn, each frame of packData by its tag. Returns false when
     * expression_exit stopped the list before its end.
     */
    public static boolean playExpression(ArrayList<ExpressionMsg> list) {
        AndroidUnityInterface ui = getInstance();
        state = true;
        expression_exit = false;
        if (send_stop_expression_flag) {
            send_stop_expression_flag = false;
            ui.play(loadExpressionString(motion_stop));
        }
        boolean played = true;
        for (ExpressionMsg exp : list) {
            if (!ui.play(exp)) {
                played = false;
                break;
            }
        }
        state = false;
        return played;
    }

    boolean play(ExpressionMsg exp) {
        exp.fallstatus = fallstatus;
        exp.chargerStatus = stats.getChargerStatus();
        ArrayList<byte[]> frames = exp.packData();
        for (byte[] frame : frames) {
            if (expression_exit) {
                Log.e(TAG, "expression stopped");
                return false;
            }
            String tag = new String(frame, 0, 4);
            if (tag.equals("TTS=")) {
                social.speak(frame);
            } else if (tag.equals("ATT=")) {
                social.speak(frame, true);
            } else if (tag.equals("DEL=")) {
                delay_complete = false;
                social.delay(frame);
                while (!delay_complete && !expression_exit) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else if (tag.equals("AUD=")) {
                social.audio(frame);
            } else {
                social.SendData(frame, exp.vel2_shape);
            }
        }
        return true;
    }

    /**
     * Unity's events: each code is passed to the job that Unity asks for.
     */
    public void getEvent(AndroidUnityData data) {
        Log.e(TAG, "getEvent " + data.getCode() + ":" + data.getText() + ":" + data.getFlag());
        SocialInteraction_SpeechChat social = getSocial();
        switch (data.getCode()) {
            case ROBOT_CONNECT:
                social.setParams(act, data.getText());
                stats.setBotName(data.getText());
                social.initSocialInteraction();
                break;
            case ROBOT_DISCONNECT:
                stats.stopEnquiry();
                social.doEnd();
                break;
            case FIND_ROBOTS:
                social.findRobots();
                break;
            case A2DP_CONNECT:
                social.initA2DP(data.getText(), data.getFlag() ? 1 : 0);
                break;
            case A2DP_DISCONNECT:
                social.disconnectA2DP(data.getText(), data.getFlag() ? 1 : 0);
                break;
            case INIT_TTS:
                social.initSynthesis();
                social.initAudio();
                break;
            case SPEAK_TTS:
                social.speak(data.getText());
                break;
            case SHUTDOWN_TTS:
                social.shutdownSynthesis();
                break;
            case INIT_SPEECK_RECO:
                social.initSpeechReco();
                break;
            case RUN_SPEECH_RECO:
                social.runSpeechReco();
                break;
            case STOP_SPEECH_RECO:
                social.stopSpeechReco();
                break;
            case PAUSE_SPEECH_RECO:
                social.pauseSpeechReco();
                break;
            case PLAY_AUDIO:
                if (social.audio == null) {
                    social.initAudio();
                }
                social.audio(data.getText());
                break;
            case PLAY_EXPRESSION:
                playExpression(loadExpressionString(data.getText()));
                break;
            case MOTION_PLAY:
            case MOTION_PLAY2:
            case ROBOT_STATS:
                social.SendData(data.getBdata(), data.getCode() == MOTION_PLAY2);
                break;
            case USER_DETAILS:
                userDetails = new Gson().fromJson(data.getText(), UserDetails.class);
                social.setUserData(userDetails);
                break;
            case START_GRAPH:
                social.startGraph(data.getText());
                break;
            case START_POPUP:
                social.startPopup(data.getText());
                break;
            case END_POPUP:
                social.endPopup(data.getText());
                break;
            case COMPLETE_POPUP:
                social.completePopup(data.getText());
                break;
            case UPDATE_LOCATION:
                social.sendUpdatedLocation(data.getText());
                break;
            case INTERNET_LOSS:
                social.retryInternetConnection();
                break;
            case ONBOARD_SCREEN:
                social.startTutorial1();
                break;
            case CHECK_UPDATE:
                sendEvent(CHECK_UPDATE, "", downloader.checkForUpdate(userDetails));
                break;
            case START_UPDATE:
                new Thread(new Runnable() {
                    public void run() {
                        downloader.startUpdateProcess(userDetails.getBotname(), userDetails.getNBotname());
                    }
                }).start();
                break;
            case START_STATS:
                stats.setActivity(act);
                if (data.getFlag()) {
                    stats.startEnquiry();
                } else {
                    stats.stopEnquiry();
                }
                break;
            case SPEED_TEST:
                GetInternetSpeed.getInstance();
                GetInternetSpeed.get_speed(userDetails.getUsername());
                break;
            case STOP_ALL:
                social.stop_all();
                break;
            case LEARN_MODE:
                learn_with_miko = data.getFlag();
                break;
            case MINI_GAME:
                inMiniGame = data.getFlag();
                break;
            case PAUSE_TTS:
                pause_tts_flag = data.getFlag();
                break;
            case LOGOUT:
                LOGOUT_FLAG = data.getFlag();
                break;
            case AUTO_TRIGGER:
                trigger_value = data.getText();
                break;
            default:
                Log.e(TAG, "unknown event " + data.getCode());
        }
    }
}
