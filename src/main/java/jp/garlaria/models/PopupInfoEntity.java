package jp.garlaria.models;

import com.google.gson.annotations.SerializedName;

/**
 * Result and Error as in setDevice's reply, with this call's Data.
 */
public class PopupInfoEntity extends DeviceEntity {

    @SerializedName("Data")
    public Data data;

    public class Data {
        public String popup_schedule_id;
        public String url;
        public String title;
        public String message;
    }
}
