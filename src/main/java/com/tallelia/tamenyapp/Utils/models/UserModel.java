/*
 * Holds one user's profile, presence and settings. That covers contact fields, display name,
 * language, text size, dark mode, points and a doctor flag. It also covers on/off switches with
 * text prices for private asking, private chat, video calls and voice calls. Each value is a plain
 * field reached through its own getter and setter, with no checks, so prices stay strings and are
 * never parsed here. serialize turns the whole object into JSON with Gson, and deSerialize reads
 * such JSON back into a User rather than a UserModel.
 */
package com.tallelia.tamenyapp.Utils.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * User profile and settings. Gson turns its fields into JSON, so each field name is also a JSON
 * key, except dark, which is written as "isDark".
 */
public class UserModel {

    private String email;
    private String photourl;
    private String lastOnline;
    private boolean state;
    private String mobilenumber;
    private String displayname;

    private String chatdate;


    /**
     * Gson uses these field names exactly, capitals and underscores included, so a JSON key reads
     * "Private_Ask". Renaming a getter or setter leaves the JSON unchanged; renaming a field
     * changes its key.
     */
    private boolean Private_Ask;
    private String Private_Ask_price;
    private boolean Private_Chat;
    private String Private_Chat_price;
    private String Private_Chat_30_price;
    private String Private_Chat_7_price;
    private boolean VideoCallTimes;
    private String VideoCallTimes_price;
    private boolean VoiceCallTimes;
    private String VoiceCallTimes_price;

    private String lang;
    /**
     * serialize writes it like any other field, but toString leaves it out.
     */
    private String token;

    /**
     * Defaults to 0 when never set; no range is checked.
     */
    private int txtsz;

    /**
     * Set to false explicitly; this is the same as Java's default for a boolean. Written under the
     * key "isDark", the name User reads it by.
     */
    @SerializedName("isDark")
    private boolean dark = false;
    /**
     * Stored as a long; nothing here adds to it, and only setPoints replaces it.
     */
    private long points;
    //doctor or not
    private boolean doctor;


    /**
     * Leaves every string null and every boolean and number at false or 0.
     */
    public UserModel() {

    }

    public UserModel(String email) {
        this.email = email;
    }

    /**
     * Sets only email and doctor; every setting keeps its default.
     */
    public UserModel(String email, boolean doctor) {
        this.email = email;
        this.doctor = doctor;
    }

    public int getTxtsz() {
        return txtsz;
    }

    public void setTxtsz(int txtsz) {
        this.txtsz = txtsz;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getChatdate() {
        return chatdate;
    }

    public void setChatdate(String chatdate) {
        this.chatdate = chatdate;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhotourl() {
        return photourl;
    }

    public void setPhotourl(String photourl) {
        this.photourl = photourl;
    }

    public String getLastOnline() {
        return lastOnline;
    }

    public void setLastOnline(String lastOnline) {
        this.lastOnline = lastOnline;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public String getMobilenumber() {
        return mobilenumber;
    }

    public void setMobilenumber(String mobilenumber) {
        this.mobilenumber = mobilenumber;
    }

    public boolean isPrivate_Ask() {
        return Private_Ask;
    }

    public void setPrivate_Ask(boolean private_Ask) {
        Private_Ask = private_Ask;
    }

    public String getPrivate_Ask_price() {
        return Private_Ask_price;
    }

    public void setPrivate_Ask_price(String private_Ask_price) {
        Private_Ask_price = private_Ask_price;
    }

    public boolean isPrivate_Chat() {
        return Private_Chat;
    }

    public void setPrivate_Chat(boolean private_Chat) {
        Private_Chat = private_Chat;
    }

    public String getPrivate_Chat_price() {
        return Private_Chat_price;
    }

    public void setPrivate_Chat_price(String private_Chat_price) {
        Private_Chat_price = private_Chat_price;
    }

    public boolean isVideoCallTimes() {
        return VideoCallTimes;
    }

    public void setVideoCallTimes(boolean videoCallTimes) {
        VideoCallTimes = videoCallTimes;
    }

    public String getVideoCallTimes_price() {
        return VideoCallTimes_price;
    }

    public void setVideoCallTimes_price(String videoCallTimes_price) {
        VideoCallTimes_price = videoCallTimes_price;
    }

    public boolean isVoiceCallTimes() {
        return VoiceCallTimes;
    }

    public void setVoiceCallTimes(boolean voiceCallTimes) {
        VoiceCallTimes = voiceCallTimes;
    }

    public String getVoiceCallTimes_price() {
        return VoiceCallTimes_price;
    }

    public void setVoiceCallTimes_price(String voiceCallTimes_price) {
        VoiceCallTimes_price = voiceCallTimes_price;
    }

    public boolean isDark() {
        return dark;
    }

    public void setDark(boolean dark) {
        this.dark = dark;
    }

    public long getPoints() {
        return points;
    }

    public void setPoints(long points) {
        this.points = points;
    }

    public String getPrivate_Chat_30_price() {
        return Private_Chat_30_price;
    }

    public void setPrivate_Chat_30_price(String private_Chat_30_price) {
        Private_Chat_30_price = private_Chat_30_price;
    }

    public String getPrivate_Chat_7_price() {
        return Private_Chat_7_price;
    }

    public void setPrivate_Chat_7_price(String private_Chat_7_price) {
        Private_Chat_7_price = private_Chat_7_price;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Covers most fields but leaves out lang, token, txtsz and the Private_Chat prices ending in
     * 30 and 7. It labels the output User and prints dark under "dark", not under its JSON key.
     */
    @Override
    public String toString() {
        return "User{" +
                "email='" + email + '\'' +
                ", photourl='" + photourl + '\'' +
                ", lastOnline='" + lastOnline + '\'' +
                ", state=" + state +
                ", mobilenumber='" + mobilenumber + '\'' +
                ", displayname='" + displayname + '\'' +
                ", chatdate='" + chatdate + '\'' +
                ", Private_Ask=" + Private_Ask +
                ", Private_Ask_price='" + Private_Ask_price + '\'' +
                ", Private_Chat=" + Private_Chat +
                ", Private_Chat_price='" + Private_Chat_price + '\'' +
                ", VideoCallTimes=" + VideoCallTimes +
                ", VideoCallTimes_price='" + VideoCallTimes_price + '\'' +
                ", VoiceCallTimes=" + VoiceCallTimes +
                ", VoiceCallTimes_price='" + VoiceCallTimes_price + '\'' +
                ", dark=" + dark +
                ", points=" + points +
                ", doctor=" + doctor +
                '}';
    }

    /**
     * Makes a new Gson on each call and returns compact JSON. By default Gson skips null fields
     * but always writes primitives. A model built from an email alone therefore gives the email,
     * false for each flag, and 0 for txtsz and points.
     */
    public String serialize() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Parses with the class User, not UserModel, so the result carries User's fields. Gson returns
     * null for null input and throws JsonSyntaxException for malformed JSON.
     */
    public static User deSerialize(String serialized) {
        Gson gson = new Gson();
        return gson.fromJson(serialized, User.class);
    }

    public boolean isDoctor() {
        return doctor;
    }

    public void setDoctor(boolean doctor) {
        this.doctor = doctor;
    }
}
