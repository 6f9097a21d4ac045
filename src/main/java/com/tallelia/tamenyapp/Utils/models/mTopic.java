package com.tallelia.tamenyapp.Utils.models;

/**
 * A specialty in a topic list: its index in R.array.specialties, its title, its icon (a drawable
 * id) and whether it is picked.
 */
public class mTopic {
    private int id;
    private String title;
    private int picUrl;
    private boolean checked;

    public mTopic(int id, String title, int picUrl) {
        this.id = id;
        this.title = title;
        this.picUrl = picUrl;
    }

    public String getTitle() {
        return title;
    }

    public int getPicUrl() {
        return picUrl;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String toString() {
        return "mTopic{id=" + id + ", title='" + title + "', checked=" + checked + '}';
    }
}
