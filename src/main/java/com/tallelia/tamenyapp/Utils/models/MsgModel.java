package com.tallelia.tamenyapp.Utils.models;

/**
 * A chat message at CHTS/Chats/<channel>/chat/<push>. The type is one of Const.MSG_TYPE_*; seen is
 * set once the other party has read it.
 */
public class MsgModel extends Model {
    private String text, user;
    private boolean seen;

    public MsgModel() {
    }

    public MsgModel(String text, String date, String user, String type) {
        this.text = text;
        this.user = user;
        this.setDate(date);
        this.setType(type);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }
}
