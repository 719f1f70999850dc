/*
 * Gson model for user credentials and bot names, with each JSON key bound to a plain string field
 * and matching getters and setters.
 */
package com.boot.download;

import com.google.gson.annotations.SerializedName;

public class UserDetails {
    @SerializedName("botname")
    String botname;
    /**
     * The JSON key "nbotname" fills this field, which is reached through getNBotname and
     * setNBotname.
     */
    @SerializedName("nbotname")
    String Nbotname;

    @SerializedName("password")
    String password;

    @SerializedName("username")
    String username;

    public String getBotname() {
        return botname;
    }

    /**
     * Returns the value from key "nbotname", not the one from "botname".
     */
    public String getNBotname() {
        return Nbotname;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public void setBotname(String botname) {
        this.botname = botname;
    }

    public void setNBotname(String nbotname) {
        this.Nbotname = nbotname;
    }


    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
