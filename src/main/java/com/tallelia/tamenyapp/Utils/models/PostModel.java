/*
 * Holds a post's text, author, topic id, picture id, heading and like count, on top of the date
 * and type kept by Model. The four-argument constructor fills the text, date, author and topic,
 * and tags the object with type "p". The empty constructor leaves every field at its default, for
 * code that fills the object through setters.
 */
package com.tallelia.tamenyapp.Utils.models;

public class PostModel extends Model {
    private String post;
    private String picId;
    private String user;
    /**
     * Starts at 0; nothing here adds to it, and only setLks replaces it.
     */
    private int lks;
    private String topicId;

    private String head;

    public PostModel() {
    }

    public PostModel(String post, String date,String user,String topicId) {
        this.post = post;
        this.setDate(date);
        this.user = user;
        this.topicId = topicId;
        // "p" marks this as a post, where QModel uses "q" for a question.
        this.setType("p");
    }

    public String getPost() {
        return post;
    }

    public void setPost(String post) {
        this.post = post;
    }

    public String getPicId() {
        return picId;
    }

    public void setPicId(String picId) {
        this.picId = picId;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public int getLks() {
        return lks;
    }

    public void setLks(int lks) {
        this.lks = lks;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }
}
