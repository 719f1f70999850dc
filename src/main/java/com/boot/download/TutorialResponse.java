package com.boot.download;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a tutorial reply: the status and the user's tutorial flag ("1" when done).
 */
public class TutorialResponse {

    @SerializedName("status")
    String status;

    @SerializedName("flag")
    String flag;

    public String getFlag() {
        return flag;
    }

    public String getStatus() {
        return status;
    }
}
