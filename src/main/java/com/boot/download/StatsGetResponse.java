/*
 * Gson model for a robot statistics reply: a message, a status and one nested Records object.
 * Records holds battery, motor time, temperature, total and extra fields as strings, all
 * package-private and without accessors.
 */
package com.boot.download;

import com.google.gson.annotations.SerializedName;

public class StatsGetResponse {

    /**
     * Its fields have no getters, so only code in this package can read them.
     */
    public class Records {

        @SerializedName("extra1")
        String extra1;

        @SerializedName("extra2")
        String extra2;

        @SerializedName("extra3")
        String extra3;

        @SerializedName("extra4")
        String extra4;

        @SerializedName("battery")
        String battery;

        /**
         * The JSON key "rMotorTime" fills the field named motorTime.
         */
        @SerializedName("rMotorTime")
        String motorTime;

        @SerializedName("status")
        String status;

        @SerializedName("temperature")
        String temperature;

        @SerializedName("total")
        String total;

    }

    @SerializedName("message")
    String message;

    /**
     * Has a getter but no setter; it is filled only from the JSON key "records".
     */
    @SerializedName("records")
    Records robotStatsRecord;

    @SerializedName("status")
    String status;

    public String getMessage() {
        return message;
    }

    public Records getRobotStatsRecord() {
        return robotStatsRecord;
    }

    public String getStatus() {
        return status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
