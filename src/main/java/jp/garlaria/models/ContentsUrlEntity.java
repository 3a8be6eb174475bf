package jp.garlaria.models;

import com.google.gson.annotations.SerializedName;

/**
 * Result and Error as in setDevice's reply, with this call's Data.
 */
public class ContentsUrlEntity extends DeviceEntity {

    @SerializedName("Data")
    public Data data;

    public class Data {
        /**
         * The full download URL of the contents zip.
         */
        public String content_file;
    }
}
