package com.boot.download;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a robot record update reply.
 */
public class RobotRecordGameInsertResponse {

    @SerializedName("status")
    String status;

    public String getStatus() {
        return status;
    }
}
