// Stand-in for Firebase Auth (com.google.firebase.auth), not the real SDK: makes Twitter credentials.
package com.google.firebase.auth;

public class TwitterAuthProvider {
    public static AuthCredential getCredential(String token, String secret) {
        return new AuthCredential("twitter.com", token);
    }
}
