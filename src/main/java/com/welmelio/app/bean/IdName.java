package com.welmelio.app.bean;

/**
 * An id with its display name, as used for shops, menus, categories and pick lists. A new item
 * holds id -1, the "nothing picked" value.
 */
public class IdName {
    int id = -1;
    String name;
    /**
     * Only the pick-list state, separate from id and name; false for a new item.
     */
    boolean selected;

    public IdName() {
    }

    /**
     * Any id is kept as given; only -1 means nothing picked.
     */
    public IdName(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
