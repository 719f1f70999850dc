package com.boot.download;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a stats update reply.
 */
public class StatsUpdateResponse {

    @SerializedName("status")
    String status;

    public String getStatus() {
        return status;
    }
}
