package com.tallelia.tamenyapp.Utils.models;

/**
 * One private-chat plan at Chat_Sessiens/<channel>/<push>; the chat stays open until endDate
 * (server time in ms).
 */
public class SessionModel {
    private long endDate;

    public SessionModel() {
    }

    public SessionModel(long endDate) {
        this.endDate = endDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    @Override
    public String toString() {
        return "SessionModel{endDate=" + endDate + '}';
    }
}
