// Stand-in for Firebase Auth (com.google.firebase.auth), not the real SDK: a sign-in provider's credential.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider, token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    public String getProvider() {
        return provider;
    }
}
