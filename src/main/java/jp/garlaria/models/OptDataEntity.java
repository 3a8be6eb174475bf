/*
 * Gson-mapped option data: a Result flag, an Error with code and message, and Data holding the
 * facility and game names that fill the store search checklists.
 */
package jp.garlaria.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OptDataEntity {

    @SerializedName("Result")
    public boolean result;

    @SerializedName("Error")
    public Error error;

    @SerializedName("Data")
    public Data data;

    public class Error {
        public String ErrorCode;
        public String ErrorMessage;
    }

    /**
     * A list whose key is missing from the JSON stays null after parsing.
     */
    public class Data {

        @SerializedName("facility")
        public ArrayList<FacilityName> facilityNames;

        @SerializedName("game")
        public ArrayList<GameName> gameNames;
    }

    public class FacilityName {
        public String facility_name;
    }

    public class GameName {
        public String game_name;
    }
}
