/*
 * Gson model of a reply with only an int result, error_code and error_message.
 */
package jp.garlaria.models;

import com.google.gson.annotations.SerializedName;

public class WithdrawalEntity {

    @SerializedName("result")
    public int result;

    public int getResult() {
        return result;
    }

    @SerializedName("error_code")
    public String error_code;

    @SerializedName("error_message")
    public String error_message;
}
