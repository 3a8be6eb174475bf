package jp.garlaria.models;

import com.google.gson.annotations.SerializedName;

public class AppLogEntity {

    @SerializedName("Result")
    public boolean result;

    public boolean isResult() {
        return result;
    }

    @SerializedName("Error")
    public Error error;

    public class Error {
        public String ErrorCode;
        public String ErrorMessage;
    }
}
