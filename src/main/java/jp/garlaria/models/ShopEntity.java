package jp.garlaria.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ShopEntity {

    @SerializedName("Result")
    public boolean result;

    public boolean isResult() {
        return result;
    }

    @SerializedName("Error")
    public Error error;

    @SerializedName("Data")
    public ArrayList<Data> data;

    public ArrayList<Data> getData() {
        return data;
    }

    public void setData(ArrayList<Data> data) {
        this.data = data;
    }

    public class Error {
        public String ErrorCode;
        public String ErrorMessage;
    }

    /**
     * lat and lng arrive as decimal strings. distance is filled in by the app after a search.
     */
    public class Data {
        public String shop_id;
        public String shop_name;
        public String zip;
        public String pref;
        public String city;
        public String address1;
        public String address2;
        public String tel;
        public String lat;
        public String lng;
        public String distance;
        public String is_favorite_shop;
    }
}
