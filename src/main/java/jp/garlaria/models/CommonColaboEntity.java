/*
 * Gson-mapped response with an integer result code plus error code and message strings.
 */
package jp.garlaria.models;

import com.google.gson.annotations.SerializedName;

public class CommonColaboEntity {

    @SerializedName("result")
    public int result;

    /**
     * Returns the parsed int code unchanged, not a boolean.
     */
    public int isResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    @SerializedName("error_code")
    public String error_code;

    @SerializedName("error_message")
    public String error_message;

}
