// Stand-in for Firebase Auth (com.google.firebase.auth), not the real SDK: makes Google credentials.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken);
    }
}
