// Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks), not the real SDK: builds links
// locally; an intent whose data is a dynamic link (a URI with a "link" parameter) gives its
// PendingDynamicLinkData, any other intent gives null.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        boolean isDynamicLink = data != null && data.isHierarchical() && data.getQueryParameter("link") != null;
        return Tasks.forResult(isDynamicLink ? new PendingDynamicLinkData(data) : null);
    }
}
