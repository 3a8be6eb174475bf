/*
 * Realm-persisted memo with an integer primary key, a title, a body, an image URL and a save time,
 * accessed through plain getters and setters.
 */
package jp.garlaria.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class Memo extends RealmObject {

    @PrimaryKey
    private Integer id;
    private String title;
    private String body;
    private String imageUrl;
    private Date savedAt;

    /**
     * No-argument constructor that Realm needs in order to create instances.
     */
    public Memo() {

    }

    /**
     * Sets all five fields. The id must differ from every stored memo's id because it is the
     * primary key.
     */
    public Memo(Integer id, String title, String body, String imageUrl, Date savedAt) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.imageUrl = imageUrl;
        this.savedAt = savedAt;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Realm rejects changing the primary key of an object it already manages, so set the id only
     * before the first save.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Date getSavedAt() {
        return savedAt;
    }

    public void setSavedAt(Date savedAt) {
        this.savedAt = savedAt;
    }
}
