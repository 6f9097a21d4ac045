package com.tallelia.tamenyapp.Utils.models;

/**
 * An ad card read from CHTS/Ad/<id>: a text and an image.
 */
public class AdModel extends Model {
    private String text, imageUrl;

    public AdModel() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
