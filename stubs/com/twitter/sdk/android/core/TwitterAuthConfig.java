// Stand-in for Twitter Kit (com.twitter.sdk.android.core), not the real SDK: the app's consumer key and
// secret (no Twitter server is asked).
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
