package com.tallelia.tamenyapp.Utils.models;

/**
 * A chat channel: Chat_Channels/<channel> holds "active" (a private-chat plan is running), and a
 * contact entry USRS/DATAUSRS/<me>/contacts/<other> holds "email" and "chatdate".
 */
public class ChatChannelModel {
    private boolean active;
    private String email, chatdate;

    public ChatChannelModel() {
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getChatdate() {
        return chatdate;
    }

    public void setChatdate(String chatdate) {
        this.chatdate = chatdate;
    }

    @Override
    public String toString() {
        return "ChatChannelModel{" +
                "active=" + active +
                ", email='" + email + '\'' +
                ", chatdate='" + chatdate + '\'' +
                '}';
    }
}
