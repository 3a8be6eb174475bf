package jp.garlaria.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Result and Error as in setDevice's reply, with this call's Data.
 */
public class ShopEntity extends DeviceEntity {

    @SerializedName("Data")
    public ArrayList<Data> data;

    public ArrayList<Data> getData() {
        return data;
    }

    public void setData(ArrayList<Data> data) {
        this.data = data;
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
