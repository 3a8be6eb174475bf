/*
 * Gson model of a reply with lowercase keys: an int result, error_code, error_message and
 * data.jiqoo_id, not built on DeviceEntity.
 */
package jp.garlaria.models;

import com.google.gson.annotations.SerializedName;

public class LoginJiqooEntity {

    @SerializedName("result")
    public int result;

    public int getResult() {
        return result;
    }

    @SerializedName("error_code")
    public String error_code;

    public String getErrorCode() {
        return error_code;
    }

    @SerializedName("error_message")
    public String error_message;

    @SerializedName("data")
    public Data data;

    public class Data {
        public String jiqoo_id;
    }
}
