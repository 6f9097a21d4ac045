/*
 * Bean for a time slot: an id, start and end as strings, and seven day flags, each with a getter
 * and setter.
 */
package com.tallelia.tamenyapp.Utils.models;

/**
 * A weekly time slot ("HH:mm" in GMT, from-to) with the days of the week it applies to.
 */
public class TimeModel {
    private String id, from, to;
    /**
     * All seven day flags are false until set, so a newly built slot applies to no day.
     */
    private boolean sat, sun, mon, tue, wed, thr, fri;

    public TimeModel() {
    }

    /**
     * Sets no day; the caller sets each day it wants, e.g. all seven for a daily slot.
     */
    public TimeModel(String id, String from, String to) {
        this.id = id;
        // The times are stored as given, e.g. "09:00" and "09:59".
        this.from = from;
        this.to = to;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public boolean isSat() {
        return sat;
    }

    public void setSat(boolean sat) {
        this.sat = sat;
    }

    public boolean isSun() {
        return sun;
    }

    public void setSun(boolean sun) {
        this.sun = sun;
    }

    public boolean isMon() {
        return mon;
    }

    public void setMon(boolean mon) {
        this.mon = mon;
    }

    public boolean isTue() {
        return tue;
    }

    public void setTue(boolean tue) {
        this.tue = tue;
    }

    public boolean isWed() {
        return wed;
    }

    public void setWed(boolean wed) {
        this.wed = wed;
    }

    public boolean isThr() {
        return thr;
    }

    public void setThr(boolean thr) {
        this.thr = thr;
    }

    public boolean isFri() {
        return fri;
    }

    public void setFri(boolean fri) {
        this.fri = fri;
    }
}
