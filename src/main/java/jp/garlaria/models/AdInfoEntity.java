package jp.garlaria.models;

import com.google.gson.annotations.SerializedName;

/**
 * Result and Error as in setDevice's reply, with this call's Data.
 */
public class AdInfoEntity extends DeviceEntity {

    @SerializedName("Data")
    public Data data;

    public class Data {
        public String visible;
    }
}
