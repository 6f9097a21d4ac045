// Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks), not the real SDK: a built link.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();

    interface Suffix {
        int UNGUESSABLE = 1;
        int SHORT = 2;
    }
}
