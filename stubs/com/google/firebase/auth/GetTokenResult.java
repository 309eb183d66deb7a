package com.google.firebase.auth;

/** Stand-in for Firebase's ID token result (see FirebaseAuth). */
public final class GetTokenResult {
    private final String token;

    public GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
