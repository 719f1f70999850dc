package rendato.acattsandroidsdkdemo;

import com.google.gson.annotations.SerializedName;

/**
 * One frame of an RGBMsg: light pattern, rate, colour and time.
 */
public class RGBFrame {

    @SerializedName("pattern")
    int pattern;

    @SerializedName("rate")
    int rate;

    @SerializedName("color")
    int color;

    @SerializedName("time")
    int time;

    public int getPattern() {
        return pattern;
    }

    public int getRate() {
        return rate;
    }

    public int getColor() {
        return color;
    }

    public int getTime() {
        return time;
    }
}
