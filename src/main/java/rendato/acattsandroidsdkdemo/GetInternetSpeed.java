/*
 * Measures download speed, ping time and upload speed against a server whose base URL comes from
 * mikoProperties, and reports each result to an analytics API. The constructor fills the static ip
 * and URL fields, so getInstance must run before get_speed, which otherwise uses empty URLs.
 * get_speed starts one background thread that runs the three tests in turn. Each test catches its
 * I/O errors and returns 0 for the transfers or -1 for the ping.
 */
package rendato.acattsandroidsdkdemo;

import android.app.Activity;

import com.rendato.arya.comm.utils.Log;
import com.rendato.arya.comm.utils.mikoProperties;

import rendato.apis.APIS;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class GetInternetSpeed {
    /**
     * Base server URL, also the host that executeCommand pings; set by the constructor.
     */
    public static String ip = "";
    static String TAG = "GetInternetSpeed";
    public static String upload_url = "";
    public static String download_url = "";
    public static GetInternetSpeed instance = null;

    Activity act;
    mikoProperties p = mikoProperties.getInstance(act);

    public GetInternetSpeed() {
        super();
        ip = p.getNetURL();
        upload_url = ip + "/speed_test/upload.php";
        download_url = ip + "/speed_test/download/";
        Log.e(TAG, "The download url is " + download_url);
        Log.e(TAG, "The upload url is " + upload_url);
    }

    /**
     * Runs one ping to the host and returns its round-trip time in milliseconds, or -1 when the
     * output has no time or the command cannot run.
     */
    private static double executeCommand(String ip) {

        String pingUrl = ip;
        pingUrl = pingUrl.replace("http://", "");
        // Removes "https://" as well, so ping gets the bare host for http and https URLs.
        pingUrl = pingUrl.replace("https://", "");

        String pingResult = "  ";
        Runtime runtime = Runtime.getRuntime();
        double time = -1;
        try {
            Process ipProcess = runtime.exec(new String[]{"ping", "-c 1" , pingUrl });
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(ipProcess.getInputStream()));
            String s = "";
            while ((s = stdInput.readLine()) != null) {
                pingResult += s + "\n";

            }
            stdInput.close();
            Log.e(TAG, "The ping result is " + pingResult);
            // pingResult starts with two spaces, so element 0 is the first ping line and element 1
            // the first reply; for a reply ending "time=12.3 ms" the split gives "12.3 ms", "ms"
            // is removed and parseDouble trims the space, giving 12.3.
            String[] output = pingResult.split("\n");
            Log.e(TAG, Arrays.toString(output));
            if (output.length > 1) {
                String[] time_values = output[1].split("time=");
                if (time_values.length > 1) {
                    time = Double.parseDouble(time_values[1].replace("ms", ""));
                }
                Log.e(TAG, "The ping milliseconds is " + Arrays.toString(time_values));
            }
            return time;
        } catch (
                IOException e) {

            return -1;

        }
    }

    public static GetInternetSpeed getInstance() {
        if (instance == null) {
            instance = new GetInternetSpeed();
        }
        return instance;
    }

    /**
     * Downloads the same file four times from url and returns total bytes divided by elapsed
     * milliseconds, divided again by 1024.
     */
    public static double get_download_speed(String url) {
        try {

            String[] files = new String[] {"random750x750.jpg"};
            ArrayList<String> list_url = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                for (int j = 0; j < 4; j++) {
                    list_url.add(url.concat(files[i]));
                }
            }
            int size = 0;
            // The clock runs over all four requests, including connection setup and non-OK
            // responses, which add time but no bytes.
            double time = System.currentTimeMillis();
            for (int i = 0; i < list_url.size(); i++) {
                URL fileUrl = new URL(list_url.get(i));
                HttpURLConnection httpConn = (HttpURLConnection) fileUrl.openConnection();
                httpConn.setRequestProperty("Cache-Control", "no-cache");
                int responseCode = httpConn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String disposition = httpConn.getHeaderField("Content-Disposition");
                    String contentType = httpConn.getContentType();
                    int contentLength = httpConn.getContentLength();
                    // A missing length adds -1 to the total. The body is read in full below, so
                    // the time covers its download.
                    size += contentLength;


                    String fileName = "";
                    if (disposition != null) {
                        // extracts file name from header field
                        int index = disposition.indexOf("filename=");
                        if (index > 0) {
                            fileName = disposition.substring(index + 10,
                                    disposition.length() - 1);
                        }
                    } else {
                        // extracts file name from URL
                        fileName = url.substring(url.lastIndexOf("/") + 1,
                                url.length());
                    }

                    // opens input stream from the HTTP connection
                    InputStream inputStream = httpConn.getInputStream();
                    byte[] buffer = new byte[4096];
                    while (inputStream.read(buffer) != -1) {
                    }
                    inputStream.close();
                } else {
                    System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                }
                httpConn.disconnect();
            }
            double time_diff = System.currentTimeMillis() - time;
            // Example: four 100,000-byte bodies in 2,000 ms give 200 bytes per ms, returned as
            // about 0.195. Zero elapsed time yields a non-finite double rather than an exception.
            double download_speed = (double) size / time_diff;
            return download_speed / 1024;
        } catch (MalformedURLException e) {
            Log.e(TAG, "Malformed URl Exception" + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException Exception" + e.getMessage());
        }
        return 0;

    }

    /**
     * Returns at once; the thread runs download, ping and upload in that order and sends each
     * value, as a string, under its own event name.
     */
    public static void get_speed(final String username) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                double download_speed = get_download_speed(download_url);
                String speed = Double.toString(download_speed);
                Log.e(TAG, "the download speed is " + download_speed);
                APIS.dynamic_analytics_api(username, "MyMikoApp", "Download_Internet_Speed", speed);

                double ping_speed = executeCommand(ip);
                speed = Double.toString(ping_speed);
                Log.e(TAG, "The ping speed is " + ping_speed);
                APIS.dynamic_analytics_api(username, "MyMikoApp", "Ping_Speed", speed);


                double upload_speed = get_upload_speed(upload_url);
                speed = Double.toString(upload_speed);
                Log.e(TAG, "The upload speed is " + upload_speed);
                APIS.dynamic_analytics_api(username, "MyMikoApp", "Upload_Internet_Speed", speed);

            }
        }).start();
    }

    /**
     * Returns size / 36 copies of a 36-character string, so the length is rounded down to a
     * multiple of 36: 1,048,576 gives 29,127 copies and 1,048,572 characters.
     */
    public static String get_upload_data(int size) {
        String return_string = "";
        for (int i = 0; i < size / 36; i++) {
            return_string = return_string.concat("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
        return return_string;
    }

    public static double get_upload_speed(String upload_url) {
        try {
            int[] size = new int[]{1048576};
            ArrayList<String> list_url = new ArrayList<>();
            for (int i = 0; i < size.length; i++) {
                String content = get_upload_data(size[i]);
                // The whole string, URL and query included, becomes the POST body below; the
                // request itself goes to upload_url.
                list_url.add(upload_url.concat("?content=").concat(content));
            }
            double time_diff = 0;
            int size_bytes = 0;
            for (int i = 0; i < list_url.size(); i++) {
                byte[] out = list_url.get(i).getBytes(StandardCharsets.UTF_8);
                int length = out.length;
                // The byte count is the UTF-8 length of that whole body, so the URL and
                // "?content=" are counted along with the payload.
                size_bytes += out.length;
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(upload_url).openConnection();
                // Timing starts after the body is built and ends when the response code arrives,
                // so it covers connecting, sending and waiting for the reply.
                double time = System.currentTimeMillis();
                urlConnection.setDoOutput(true);
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("Content-Length", Integer.toString(length));
                urlConnection.setUseCaches(false);
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.write(out);
                urlConnection.getResponseCode();
                time_diff += System.currentTimeMillis() - time;
                urlConnection.disconnect();
            }
            System.out.println("The time diff is " + time_diff);
            System.out.println("The content length = " + size_bytes);

            // Same units as the download test: bytes per millisecond divided by 1024.
            double upload_speed = (size_bytes * 1.0) / time_diff;
            return upload_speed / 1024;

        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException Exception" + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException Exception" + e.getMessage());
        }
        return 0;
    }
}
