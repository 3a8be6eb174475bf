/*
 * Gson-mapped favorites response: an integer result code, error strings, and a data list in which
 * each entry describes one favorited shop.
 */
package jp.garlaria.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FavoriteEntity {

    @SerializedName("result")
    public int result;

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

    /**
     * Gson leaves this list null when the JSON has no "data" key.
     */
    @SerializedName("data")
    public ArrayList<Data> data;

    public ArrayList<Data> getData() {
        return data;
    }

    public void setData(ArrayList<Data> data) {
        this.data = data;
    }

    /**
     * One favorite row: its ids, the shop's name, address and phone, and the registration date,
     * all held as strings.
     */
    public class Data {
        public String favorite_id;
        public String user_id;
        public String shop_id;
        public String shop_name;
        public String regist_date;
        public String zip;
        public String pref;
        public String city;
        public String address1;
        public String address2;
        public String tel;
    }
}
