package jp.garlaria.models;

import java.io.Serializable;

/**
 * One choice of the shop search form. The id is its position in its list.
 */
public class StoreCheckBox implements Serializable {
    private String name;
    private int id;
    private boolean selected;

    public StoreCheckBox(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
