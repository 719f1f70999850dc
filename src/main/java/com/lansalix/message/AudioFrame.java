package com.lansalix.message;

import com.google.gson.annotations.SerializedName;

/**
 * One frame of a AudioMsg: its data, the data's length and a time.
 */
public class AudioFrame {

    @SerializedName("length")
    int length;

    @SerializedName("time")
    int time;

    @SerializedName("data")
    String data;

    public String getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public int getTime() {
        return time;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
