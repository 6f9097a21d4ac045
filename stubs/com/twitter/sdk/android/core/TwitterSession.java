// Stand-in for Twitter Kit (com.twitter.sdk.android.core), not the real SDK: a signed-in Twitter account
// and its OAuth token.
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final AuthToken authToken;
    private final long userId;
    private final String userName;

    public TwitterSession(AuthToken authToken, long userId, String userName) {
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
    }

    public AuthToken getAuthToken() {
        return authToken;
    }

    @Override
    public String toString() {
        return "TwitterSession{" + userId + ", @" + userName + "}";
    }

    public static class AuthToken {
        public final String token, secret;

        public AuthToken(String token, String secret) {
            this.token = token;
            this.secret = secret;
        }
    }
}
