package jp.garlaria.models;

import com.google.gson.annotations.SerializedName;

public class CouponCheckEntity {

    @SerializedName("Result")
    public boolean result;

    public boolean isResult() {
        return result;
    }

    @SerializedName("Error")
    public Error error;

    @SerializedName("Data")
    public Data data;

    public class Error {
        public String ErrorCode;
        public String ErrorMessage;
    }

    public class Data {
        public String notification_id;
        public String ribon_title;
    }
}
