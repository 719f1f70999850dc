package com.boot.download;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a robot record insert reply.
 */
public class RobotInsertResponse {

    @SerializedName("status")
    String status;

    public String getStatus() {
        return status;
    }
}
