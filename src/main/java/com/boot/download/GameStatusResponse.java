/*
 * Gson model for a bot's game-status reply: the bot name, a message, a status and a list of games.
 * Each game entry carries its own "status" object, parsed as a RobotGameRecord with version
 * numbers, an image count and a game range. Both nested types are inner classes, so code outside
 * must create them through an outer instance, as in outer.new GameDetails().
 */
package com.boot.download;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GameStatusResponse {

    /**
     * One element of the "game" array.
     */
    public class GameDetails {
        /**
         * Has no SerializedName, so it maps to a JSON key "r"; it is separate from the status
         * field.
         */
        public RobotGameRecord r;

        /**
         * This game's own GameVersion, read apart from the one inside the status record.
         */
        @SerializedName("GameVersion")
        String GameVersion;



        @SerializedName("flag")
        String flag;

        @SerializedName("gameName")
        String gameName;

        @SerializedName("id")
        String id;

        @SerializedName("iVersion")
        String iVersion;

        /**
         * The JSON "status" key here holds an object, not a string as it does on the outer reply.
         */
        @SerializedName("status")
        RobotGameRecord status;

        public String getFlag() {
            return flag;
        }

        public String getGameName() {
            return gameName;
        }

        public String getGameVersion() {
            return GameVersion;
        }

        public String getId() {
            return id;
        }

        /**
         * Returns the same object as getStatus.
         */
        public RobotGameRecord getRobotStatus() {
            return status;
        }

        public RobotGameRecord getStatus() {
            return this.status;
        }

        public String getiVersion() {
            return iVersion;
        }


        public void setFlag(String flag) {
            this.flag = flag;
        }

        public void setGameName(String gameName) {
            this.gameName = gameName;
        }

        public void setGameVersion(String gameVersion) {
            this.GameVersion = gameVersion;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setStatus(String status) {
        }

        public void setiVersion(String iVersion) {
            this.iVersion = iVersion;
        }

    }

    /**
     * Version and range data for one game, nested under its "status" key.
     */
    public class RobotGameRecord {



        /**
         * Kept as a string even though the key is an image count.
         */
        @SerializedName("No_Images")
        public String No_Images;

        /**
         * An int, so it is 0 when absent; this record has no rule tying it to GameRangeMin.
         */
        @SerializedName("GameRangeMax")
        public int GameRangeMax;

        @SerializedName("GameRangeMin")
        public int GameRangeMin;

        @SerializedName("GameVersion")
        public String GameVersion;

        @SerializedName("iGameId")
        public String iGameId;

        @SerializedName("iVersion")
        public String iVersion;

        public int getGameRangeMax() {
            return GameRangeMax;
        }

        public int getGameRangeMin() {
            return GameRangeMin;
        }

        public String getGameVersion() {
            return GameVersion;
        }

        public String getNo_Images() {
            return No_Images;
        }

        public String getiGameId() {
            return iGameId;
        }

        public String getiVersion() {
            return iVersion;
        }

        public void setGameRangeMax(int gameRangeMax) {
            this.GameRangeMax = gameRangeMax;
        }

        public void setGameRangeMin(int gameRangeMin) {
            this.GameRangeMin = gameRangeMin;
        }

        public void setGameVersion(String gameVersion) {
            this.GameVersion = gameVersion;
        }

        public void setNo_Images(String no_Images) {
            this.No_Images = no_Images;
        }

        public void setiGameId(String iGameId) {
            this.iGameId = iGameId;
        }

        public void setiVersion(String iVersion) {
            this.iVersion = iVersion;
        }
    }


    @SerializedName("botName")
    String botname;

    /**
     * Remains null when the reply has no "game" key, so getGames can return null.
     */
    @SerializedName("game")
    ArrayList<GameDetails> games;

    @SerializedName("message")
    String message;

    @SerializedName("status")
    String status;

    public String getBotname() {
        return botname;
    }

    /**
     * Returns the stored list itself, so changes made by callers show up in this object.
     */
    public ArrayList<GameDetails> getGames() {
        return games;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public void setBotname(String botname) {
        this.botname = botname;
    }

    public void setGames(ArrayList<GameDetails> games) {
        this.games = games;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
