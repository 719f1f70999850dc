/*
 * Gson model of the login reply: a list of user entries under data, plus a settings block with
 * fields, key, message and success, all kept as strings. @Expose only matters if the Gson instance
 * is configured to require it.
 */
package rendato.apis;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LoginResponseModel {

    @Expose
    @SerializedName("data")
    public List<Data> data;
    @Expose
    @SerializedName("settings")
    public Settings settings;

    public static class Settings {
        @Expose
        @SerializedName("fields")
        public List<String> fields;
        @Expose
        @SerializedName("key")
        public String key;
        @Expose
        @SerializedName("message")
        public String message;
        /**
         * Kept as text, so callers compare strings rather than booleans.
         */
        @Expose
        @SerializedName("success")
        public String success;
    }

    public static class Data {
        @Expose
        @SerializedName("email")
        public String email;
        @Expose
        @SerializedName("name")
        public String name;
        @Expose
        @SerializedName("parent_user_id")
        public String parentUserId;
        @Expose
        @SerializedName("push_notification")
        public String pushNotification;
        @Expose
        @SerializedName("status")
        public String status;
    }
}
