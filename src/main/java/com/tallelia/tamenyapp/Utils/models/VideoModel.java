package com.tallelia.tamenyapp.Utils.models;

import com.google.firebase.database.Exclude;

/**
 * A video entry tagged with type "v" in Model. YTID is the YouTube id taken from the url.
 */
public class VideoModel extends Model {
    private String url, user, title, topicID;
    @Exclude
    public String YTID;

    public VideoModel() {
    }

    public VideoModel(String url, String user, String date, String topicID) {
        setUrl(url);
        this.user = user;
        this.topicID = topicID;
        this.setDate(date);
        this.setType("v");
    }

    public String getUrl() {
        return url;
    }

    /**
     * The id follows "=" in a youtube.com link and the first path part in a youtu.be link, as the
     * post screen reads it.
     */
    public void setUrl(String url) {
        this.url = url;
        YTID = null;
        if (url == null) return;
        if (url.toLowerCase().contains("youtube.com") && url.split("=").length > 1)
            YTID = url.split("=")[1].split("&")[0];
        else if (url.toLowerCase().contains("youtu.be") && url.split("//").length > 1 && url.split("//")[1].split("/").length > 1)
            YTID = url.split("//")[1].split("/")[1].split("\\?")[0];
    }

    public String getYTID() {
        return YTID;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTopicID() {
        return topicID;
    }

    public void setTopicID(String topicID) {
        this.topicID = topicID;
    }
}
