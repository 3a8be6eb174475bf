package jp.garlaria.models;

import com.google.gson.annotations.SerializedName;

/**
 * Result and Error as in setDevice's reply, with this call's Data.
 */
public class AppStatusEntity extends DeviceEntity {

    @SerializedName("Data")
    public Data data;

    public class Data {
        public String maintenance;
        public String current_version;
        public String message;
        public String store_url;
    }
}
