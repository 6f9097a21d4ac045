// Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks), not the real SDK: the deep link
// a dynamic link carries (its "link" parameter), and its invitation id if any.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
    private final Uri dynamicLink;

    PendingDynamicLinkData(Uri dynamicLink) {
        this.dynamicLink = dynamicLink;
    }

    public Uri getLink() {
        return Uri.parse(dynamicLink.getQueryParameter("link"));
    }

    public String getInvitationId() {
        return dynamicLink.getQueryParameter("invitation_id");
    }
}
