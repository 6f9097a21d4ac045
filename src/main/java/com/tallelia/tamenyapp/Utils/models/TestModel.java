/*
 * Extends Model with a test's author, topic, description and image; type, id and date come from
 * Model's fields.
 */
package com.tallelia.tamenyapp.Utils.models;

/**
 * A test (a set of quizzes) tagged with type "t" in Model, stored at CHTS/QuizsData/Tests.
 */
public class TestModel extends Model {
    private String user, topicID, description, imageUrl;

    public TestModel() {
    }

    /**
     * Tags a new test with type "t". imageUrl stays null here, and the empty constructor sets no
     * type at all, so a test read back keeps its stored type.
     */
    public TestModel(String user, String topicID, String description) {
        this.user = user;
        this.topicID = topicID;
        this.description = description;
        this.setType("t");
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getTopicID() {
        return topicID;
    }

    public void setTopicID(String topicID) {
        this.topicID = topicID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
