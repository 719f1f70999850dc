/*
 * Sends requests to the backend through Retrofit services built by ApiClient, whose host is set
 * with init. The two analytics entry points start a new thread for each event, and that thread
 * calls a worker that blocks on call.execute(). Login and parameter lookups run on the caller's
 * thread and return the parsed body or null. The synchronized static methods all lock the APIS
 * class, so their requests run one at a time and a slow call holds up the others.
 */
package rendato.apis;

import com.boot.download.ApiClient;
import com.rendato.arya.comm.utils.Log;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class APIS {

    private static String TAG = "APIS";

    /**
     * Returns at once because the request runs on a new thread; a burst of events gets one thread
     * each, and those threads then queue on the class lock in analytics_thread.
     */
    public static void analytics_api(final String username, final String game, final String event) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                analytics_thread(username, game, event);
            }
        }).start();
    }

    /**
     * Always sends total as "0" and value as "1". Any exception, including a network failure, is
     * logged and dropped with no retry, so callers never learn the outcome.
     */
    synchronized public static void analytics_thread(String username, String game, String event) {

        try {
            Call<String> call = ApiClient.createService(AnalyticsAPI.class)
                    .analytics_api(username, game, event, "0", "1");

            Log.e(TAG, "starting executing call for " + username + ":" + game + ":" + event);

            //synchronously execute.
            Response<String> response = call.execute();

            // body() is null when the server answers with a non-success status, so this log can
            // show null.
            Log.e(TAG, "Completed executing API analytics call " + response.body());

        } catch (Exception e) {
            e.printStackTrace();

            Log.e(TAG, "error in executing the api analytics calll "+e.getMessage());

        }
    }

    public static void dynamic_analytics_api(final String username, final String game, final String event, final String value) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                dynamic_analytics_thread(username, game, event, value);
            }
        }).start();
    }


    /**
     * Same request as analytics_thread, except that value comes from the caller instead of the
     * fixed "1".
     */
    synchronized public static void dynamic_analytics_thread(String username, String game, String event, String value) {

        try {
            Call<String> call = ApiClient.createService(AnalyticsAPI.class)
                    .analytics_api(username, game, event, "0", value);

            Log.e(TAG, "starting executing call for " + username + ":" + game + ":" + event);

            //synchronously execute.
            Response<String> response = call.execute();

            Log.e(TAG, "Completed executing API analytics call " + response.body());

        } catch (Exception e) {
            e.printStackTrace();

            Log.e(TAG, "error in executing the api analytics calll");

        }
    }


    public static void init(String host) {
        ApiClient.setHost(host);
    }

    /**
     * Blocks until the server answers. Returns null when the call throws or the response has no
     * body, so callers must check for null before reading fields.
     */
    synchronized public static LoginResponseModel loginAPI(String username, String pass_word, String token, String loginflag) {

        try {
            Call<LoginResponseModel> call = ApiClient.createService(mikoAPIInterface.class).loginAPI(username, pass_word, token, loginflag);

            Response<LoginResponseModel> response = call.execute();

            return response.body();

        } catch (Exception e) {
            Log.e(TAG, "error in the login call");
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Returns the records list, or null when the call throws, the body is null, or the JSON has no
     * records key.
     */
    synchronized public static ArrayList<ParameterAPIResponse.Record> parameter_api(String emailid, String robotid) {

        try {
            Call<ParameterAPIResponse> call = ApiClient.createService(ParameterAPI.class).get_parameter(emailid, robotid);

            Log.e(TAG, "starting executing api parameter call for " + emailid + ":" + emailid + ":" + robotid);

            //synchronously execute.
            Response<ParameterAPIResponse> response = call.execute();

            //get the response record
            ParameterAPIResponse parameters = response.body();

            if (parameters != null) {

                Log.e(TAG, "found records");
                return parameters.getRecords();
            } else {
                Log.e(TAG, "error in call execution response is null");
            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.e(TAG, "error in executing the parameter api calll " + e.getMessage());

        }

        return null;
    }

    synchronized public void getAppConfiguration(String email, String apikey){
        Call<Object> call = ApiClient.createService(mikoAPIInterface.class)
                .appConfiguration(email, apikey);
    }
}
