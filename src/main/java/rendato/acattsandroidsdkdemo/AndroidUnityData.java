package rendato.acattsandroidsdkdemo;

import com.google.gson.annotations.SerializedName;

/**
 * One event between Unity and the program: an event code, its text, a flag and, for frames to the
 * robot, the bytes to send. AndroidUnityInterface.sendEvent hands it to Unity as Gson JSON.
 */
public class AndroidUnityData {

    @SerializedName("code")
    int code;

    @SerializedName("text")
    String text = "";

    @SerializedName("flag")
    boolean flag;

    @SerializedName("bdata")
    byte[] bdata;

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    public boolean getFlag() {
        return flag;
    }

    public byte[] getBdata() {
        return bdata;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setBdata(byte[] bdata) {
        this.bdata = bdata;
    }
}
