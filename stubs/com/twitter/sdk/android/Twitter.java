// Stand-in for Twitter Kit (com.twitter.sdk.android), not the real SDK: the kit given to Fabric.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {
    public Twitter(TwitterAuthConfig authConfig) {
    }
}
