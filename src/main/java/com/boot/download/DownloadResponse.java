/*
 * Gson model for one downloadable game item: identifiers, version and hash, name, description,
 * location, size and type, plus a local download_flag. The no-argument constructor, which Gson
 * uses when deserializing, sets status to the string "false". That default stays in place whenever
 * the JSON has no status key. getAll joins the main fields into one tab-separated line.
 */
package com.boot.download;

import com.google.gson.annotations.SerializedName;

public class DownloadResponse {

    /**
     * An int, so it is 0 when the JSON lacks this key.
     */
    @SerializedName("GameRangeMin")
    public int GameRangeMin;

    /**
     * Read from key "iVersion", kept apart from Version, which comes from key "Version".
     */
    @SerializedName("iVersion")
    private String iVersion;

    @SerializedName("Hash_code")
    private String Hash_code;

    @SerializedName("Version")
    private String Version;

    @SerializedName("iGameId")
    private String iGameId;

    @SerializedName("vName")
    private String vName;

    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private String message;

    @SerializedName("response")
    private String response;


    @SerializedName("Location")
    private String Location;


    @SerializedName("vDescription")
    private String vDescription;

    /**
     * Numeric, unlike the text fields around it; 0 when the key is absent.
     */
    @SerializedName("vImage")
    public int vImage;

    @SerializedName("size")
    private int size;

    /**
     * The Java name is lower-case, but it maps to the JSON key "Type".
     */
    @SerializedName("Type")
    private String type;


    /**
     * Has no SerializedName, so Gson matches it by the field name "download_flag".
     */
    public boolean download_flag = false;

    /**
     * Status is the text "false", not a boolean.
     */
    public DownloadResponse() {
        this.status = "false";
       this.download_flag = false ;

    }


    /**
     * Leaves GameRangeMin, vImage and size at 0, iVersion and type null, and download_flag false.
     */
    public DownloadResponse(String igameId,
                            String vName, String hash_code, String version, String response, String status, String message, String vDescription, String location
                           ) {

        this.iGameId = igameId;
        this.vName = vName;
        this.Hash_code = hash_code;
        this.Version = version;
        this.response = response;
        this.status = status;
        this.message = message;
        this.vDescription = vDescription;
        this.Location = location;

    }

    /**
     * Null fields appear as the text "null". Example: "iGameID:7\tvName:null\t…Location:null".
     */
    public String getAll() {

        return "iGameID:" + this.getiGameId() +"\t"+"vName:" + this.getvName()+"\t" +"Hash_Code:" + this.getHash_code()+"\t" +"Version:" + this.getVersion()+"\t" +"response:" + this.getResponse()+"\t" +"status:" + this.getStatus()+"\t"+"message:" + this.getMessage() +"\t"+ "Description:"+this.getDescription() + "\t"+"Location:"+Location;
    }


    /**
     * Returns the field loaded from the JSON key "vDescription".
     */
    public String getDescription() {
        return vDescription;
    }

    public int getGameRangeMin() {
        return GameRangeMin;
    }



    public String getHash_code() {
        return Hash_code;
    }

    public String getLocation() {
        return Location;
    }

    public String getMessage() {
        return message;
    }

    public String getResponse() {
        return response;
    }

    /**
     * Stays 0 if the JSON omits "size".
     */
    public int getSize() {
        return size;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getVersion() {
        return Version;
    }

    public String getiGameId() {
        return iGameId;
    }

    public String getiVersion() {
        return iVersion;
    }

    public int getvImage() {
        return vImage;
    }

    public String getvName() {
        return vName;
    }

    /**
     * Writes vDescription, which getAll prints as Description.
     */
    public void setDescription(String description) {
        this.vDescription = description;
    }

    public void setGameRangeMin(int gameRangeMin) {
        this.GameRangeMin = gameRangeMin;
    }



    public void setHash_code(String hash_code) {
        this.Hash_code = hash_code;
    }

    public void setLocation(String location) {
        this.Location = location;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVersion(String version) {
        this.Version = version;
    }

    public void setiGameId(String iGameId) {
        this.iGameId = iGameId;
    }

    public void setiVersion(String iVersion) {
        this.iVersion = iVersion;
    }

    public void setvImage(int vImage) {
        this.vImage = vImage;
    }

    public void setvName(String vName) {
        this.vName = vName;
    }
}
