/*
 * Gson model for a version-check reply that holds a result, a status and a version string.
 */
package com.boot.download;

import com.google.gson.annotations.SerializedName;

public class AppVersionReponse {
    @SerializedName("result")
    String result;

    @SerializedName("status")
    String status;

    @SerializedName("version")
    String version;

    /**
     * Reads the JSON "result" field; setMessage writes that same field.
     */
    public String getMessage() {
        return result;
    }

    public String getStatus() {
        return status;
    }

    public String getVersion() {
        return version;
    }

    public void setMessage(String message) {
        this.result = message;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
