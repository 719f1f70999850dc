/*
 * Gson model for the parameter lookup reply: a status, a message and a list of records, where each
 * record is a set of string properties with getters and setters. The top-level fields are
 * package-private, so outside this package only the records list can be reached, through
 * getRecords.
 */
package rendato.apis;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ParameterAPIResponse {


    @SerializedName("status")
    String status;

    @SerializedName("message")
    String message;

    /**
     * The JSON key is records although the field is named record; the field stays null if the key
     * is absent.
     */
    @SerializedName("records")
    ArrayList<Record> record;

    /**
     * Returns the stored list itself, so changes made by a caller alter this response.
     */
    public ArrayList<Record> getRecords(){
        return record;
    }


    /**
     * Values stay exactly as the strings from the JSON; flags and ID are not parsed into numbers.
     */
    public class Record{

        @SerializedName("parent_mod_flag")
        String parent_mod_flag;
        @SerializedName("ID")
        String ID;
        @SerializedName("executed_before")
        String executed_before;
        @SerializedName("mod_flag")
        String mod_flag;
        @SerializedName("vName")
        String vName;
        @SerializedName("description")
        String description;

        public String getDescription() {
            return description;
        }

        public String getExecuted_before() {
            return executed_before;
        }

        public String getID() {
            return ID;
        }

        public String getMod_flag() {
            return mod_flag;
        }

        public String getParent_mod_flag() {
            return parent_mod_flag;
        }

        public String getvName() {
            return vName;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setExecuted_before(String executed_before) {
            this.executed_before = executed_before;
        }

        public void setID(String ID) {
            this.ID = ID;
        }

        public void setMod_flag(String mod_flag) {
            this.mod_flag = mod_flag;
        }

        public void setParent_mod_flag(String parent_mod_flag) {
            this.parent_mod_flag = parent_mod_flag;
        }

        public void setvName(String vName) {
            this.vName = vName;
        }


    }


}
