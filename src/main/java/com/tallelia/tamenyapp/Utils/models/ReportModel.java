/*
 * Bean for one report with four string fields and a constructor that sets all of them. The four
 * constants are the kinds a report's type names, but setType and the constructor accept any
 * string.
 */
package com.tallelia.tamenyapp.Utils.models;

/**
 * A user's report on an item (question or post) at REPORT/<kind>/<push>, found by "itemId".
 */
public class ReportModel {
    /**
     * These are the strings written into a report's type field.
     */
    public static final String typeOffensive = "offensive";
    public static final String typeDuplicated = "duplicated";
    public static final String typeEmpty = "empty";
    public static final String typeWrong = "wrong";

    private String type, user, date, itemId;

    public ReportModel() {
    }

    /**
     * The arguments are type, user, date and item id, all strings, so the compiler cannot catch
     * them being passed in the wrong order.
     */
    public ReportModel(String type, String user, String date, String itemId) {
        this.type = type;
        this.user = user;
        this.date = date;
        this.itemId = itemId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
