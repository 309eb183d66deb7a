package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Authentication (not served by the registry here; a sign-in service is not
 * rebuilt). Only the members the app calls. Nobody is signed in until a sign-in sets
 * currentUser; signOut clears it. An ID token is the user's uid, prefixed "stand-in:", for the
 * relay account stand-in to read.
 */
public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<GetTokenResult> getAccessToken(FirebaseUser user, boolean forceRefresh) {
        if (user == null || user != currentUser) {
            return Tasks.forException(new IllegalStateException("not signed in"));
        }
        return Tasks.forResult(new GetTokenResult("stand-in:" + user.getUid()));
    }

    public void signOut() {
        currentUser = null;
    }
}
