/*
 * Holds one attribution frame's fields for Gson, which reads and writes each field under the JSON
 * key in its SerializedName annotation. AttributionMsg packs time, data, data_dsp and attribution
 * into bytes, and fills length, time and data when it parses bytes.
 */
package com.lansalix.message;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class AttributionFrame {

    @SerializedName("length")
    int length;

    @SerializedName("time")
    int time;

    @SerializedName("data")
    String data;

    @SerializedName("id")
    int id;

    @SerializedName("attribution")
    String attribution;

    @SerializedName("data_dsp")
    String data_dsp;

    @SerializedName("dsp_size")
    int dsp_size;

    public String getAttribution() {
        return attribution;
    }

    public String getData() {
        return data;
    }

    public String getData_dsp() {
        return data_dsp;
    }

    public int getId() {
        return id;
    }

    public int getLength() {
        return length;
    }

    public int getTime() {
        return time;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    /**
     * Throws NullPointerException on null data, because length is read from it. length becomes the
     * char count, not the byte count, so the two differ once a character needs more than one byte.
     */
    public void setData(String data) {
        this.data = data;
        this.setLength(data.length());
    }

    public void setData_dsp(String data_dsp) {
        this.data_dsp = data_dsp;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * A direct call can leave length out of step with data. packbytes counts data's bytes when
     * it sizes the payload.
     */
    public void setLength(int length) {
        this.length = length;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
