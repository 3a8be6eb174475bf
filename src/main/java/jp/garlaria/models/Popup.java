/*
 * Realm-persisted record holding only a popup schedule id. The id is also the primary key, so each
 * id is stored at most once.
 */
package jp.garlaria.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Popup extends RealmObject {

    @PrimaryKey
    private String popupScheduleId;

    public Popup() {

    }

    public Popup(String popupScheduleId) {
        this.popupScheduleId = popupScheduleId;
    }

    public String getPopupScheduleId() {
        return popupScheduleId;
    }

    public void setPopupScheduleId(String popupScheduleId) {
        this.popupScheduleId = popupScheduleId;
    }
}
