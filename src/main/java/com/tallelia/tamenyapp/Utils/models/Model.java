package com.tallelia.tamenyapp.Utils.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

/**
 * Base entry of the feeds and bookmarks: a type tag ("q", "p", "v", "t", "a"), an id, a
 * "yyyyMMddHHmmss" date and the server time under the key "serverDate".
 */
public class Model {
    private String type, id, date;
    private Object serverDate;

    public Model() {
    }

    public Model(String type, String id, String date) {
        this.type = type;
        this.id = id;
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * A new entry is written with Firebase's server-time placeholder; one read back keeps its time.
     */
    public Object getServerDate() {
        return serverDate != null ? serverDate : ServerValue.TIMESTAMP;
    }

    public void setServerDate(Object serverDate) {
        this.serverDate = serverDate;
    }

    @Exclude
    public Long getServerDateLong() {
        if (serverDate instanceof Long)
            return (Long) serverDate;
        else
            return null;
    }
}
