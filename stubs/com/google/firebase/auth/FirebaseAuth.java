// Stand-in for Firebase Auth (com.google.firebase.auth), not the real SDK: accounts in memory for the
// process (e-mail/password, and one account per provider credential); results arrive as Tasks on the
// main thread.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /**
     * Unlike Firebase Auth, there is no check of password strength or e-mail format; only an
     * address already in use is refused.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = "password:" + email.toLowerCase();
        if (accounts.containsKey(key))
            return Tasks.forException(new FirebaseException("The email address is already in use by another account."));
        accounts.put(key, new FirebaseUser(email.toLowerCase(), password, null, false));
        return signIn(key);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get("password:" + email.toLowerCase());
        if (user == null)
            return Tasks.forException(new FirebaseException("There is no user record corresponding to this identifier. The user may have been deleted."));
        if (!user.password.equals(password))
            return Tasks.forException(new FirebaseException("The password is invalid or the user does not have a password."));
        return signIn("password:" + email.toLowerCase());
    }

    /** Signs in the account of that identity, made on its first sign-in (named after the provider, no e-mail). */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Keyed by the raw token: a new access token makes a new account, where Firebase keys by
        // the provider's user id.
        String key = credential.provider + ":" + credential.token;
        if (!accounts.containsKey(key)) {
            String name = credential.provider.substring(0, 1).toUpperCase() + credential.provider.substring(1, credential.provider.indexOf('.'));
            accounts.put(key, new FirebaseUser(null, null, name + " user", true));
        }
        return signIn(key);
    }

    private Task<AuthResult> signIn(String key) {
        FirebaseUser user = currentUser = accounts.get(key);
        return Tasks.forResult(() -> user);
    }
}
