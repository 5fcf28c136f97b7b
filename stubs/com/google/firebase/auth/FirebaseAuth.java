// Stand-in for com.google.firebase.auth.FirebaseAuth of the unserved firebase-auth library: a plain
// local sign-in service that lets the app run without Google's servers.
// - There is no user until one is created (createUserWithEmailAndPassword) or seeded (seed section
//   "auth": {"users": [{"uid", "email", "password", "displayName", "photoUrl", "claims": {...}}]}, see
//   com.google.firebase.local.LocalFirebase for the seed file).
// - Email users sign in with their password; a wrong password fails with FirebaseAuthException
//   "ERROR_WRONG_PASSWORD", an unknown email with "ERROR_USER_NOT_FOUND" (other codes as the SDK's).
// - signInAnonymously gives an anonymous user; signInWithCustomToken takes the "uid" and "claims" of the
//   token's JWT payload; a Google/Facebook credential signs in the account linked to the token's
//   subject ("sub" of a JWT ID token, else the token itself), creating it on first use. Tokens cannot be
//   checked with the providers here.
// - Accounts (password as salted SHA-256) and the signed-in uid are kept in
//   <files dir>/firebase-local/auth.json. No email is ever sent.
// - Auth-state listeners are called on the main thread when added and whenever the signed-in user
//   changes. Results are completed Tasks of the served play-services-tasks.
package com.google.firebase.auth;

import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.local.LocalFirebase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Keeps every account and the signed-in uid in one JSON map. state() loads that map lazily and
 * reloads it when the data directory changes, and save() rewrites it whole after each change. Each
 * public call, and each uid-taking account method, runs synchronously under this object's lock
 * inside task(). There a FirebaseException becomes a failed Task, and any other exception becomes
 * a FirebaseAuthException with ERROR_INTERNAL_ERROR. signIn() stores the uid through
 * setCurrentUid(), which posts the listener calls only when the uid really changes.
 */
public class FirebaseAuth {

    private static final String TAG = "FirebaseAuth";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static FirebaseAuth instance;

    private final List<AuthStateListener> authStateListeners = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private Map<String, Object> state;
    private File file;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private interface Action<T> {
        T run() throws Exception;
    }

    /**
     * Needs no FirebaseApp here, unlike Firebase, whose getInstance() throws IllegalStateException
     * when the default app was never initialised.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    FirebaseAuth() {
    }

    public synchronized FirebaseUser getCurrentUser() {
        Object uid = state().get("currentUid");
        if (uid instanceof String && users().containsKey(uid)) {
            return new LocalFirebaseUser(this, (String) uid);
        }
        return null;
    }

    public void addAuthStateListener(final AuthStateListener listener) {
        authStateListeners.add(listener);
        LocalFirebase.post(new Runnable() {
            @Override
            public void run() {
                if (authStateListeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    public synchronized void signOut() {
        try {
            setCurrentUid(null);
        } catch (IOException e) {
            Log.e(TAG, "signOut: " + e.getMessage());
        }
    }

    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        return task(new Action<AuthResult>() {
            @Override
            public AuthResult run() throws Exception {
                checkEmail(email);
                checkPassword(password);
                if (findByEmail(email) != null) {
                    throw error("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
                }
                Map<String, Object> user = newUser(newUid());
                user.put("email", email);
                setPassword(user, password);
                return signIn(user);
            }
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        return task(new Action<AuthResult>() {
            @Override
            public AuthResult run() throws Exception {
                return signIn(checkEmailPassword(email, password));
            }
        });
    }

    public Task<AuthResult> signInWithCredential(final AuthCredential credential) {
        return task(new Action<AuthResult>() {
            @Override
            public AuthResult run() throws Exception {
                if (EmailAuthProvider.PROVIDER_ID.equals(credential.provider)) {
                    return signIn(checkEmailPassword(credential.identifier, credential.secret));
                }
                String subject = subjectOf(credential);
                for (Map<String, Object> user : userList()) {
                    if (subject.equals(providers(user).get(credential.provider))) {
                        checkEnabled(user);
                        return signIn(user);
                    }
                }
                Map<String, Object> payload = decodeJwt(credential.identifier);
                String email = payload != null && payload.get("email") instanceof String ? (String) payload.get("email") : null;
                if (email != null && findByEmail(email) != null) {
                    throw error("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL",
                            "An account already exists with the same email address but different sign-in credentials.");
                }
                Map<String, Object> user = newUser(newUid());
                user.put("email", email);
                if (payload != null) {
                    user.put("displayName", payload.get("name") instanceof String ? payload.get("name") : null);
                    user.put("photoUrl", payload.get("picture") instanceof String ? payload.get("picture") : null);
                }
                providers(user).put(credential.provider, subject);
                return signIn(user);
            }
        });
    }

    public Task<AuthResult> signInAnonymously() {
        return task(new Action<AuthResult>() {
            @Override
            public AuthResult run() throws Exception {
                FirebaseUser current = getCurrentUser();
                if (current != null && current.isAnonymous()) {
                    return result(current);
                }
                Map<String, Object> user = newUser(newUid());
                user.put("anonymous", true);
                return signIn(user);
            }
        });
    }

    public Task<AuthResult> signInWithCustomToken(final String token) {
        return task(new Action<AuthResult>() {
            @Override
            public AuthResult run() throws Exception {
                // Only the payload is decoded and the signature part is never verified, whereas
                // Firebase accepts a custom token only after checking its signature on its
                // servers.
                Map<String, Object> payload = decodeJwt(token);
                if (payload == null || !(payload.get("uid") instanceof String) || ((String) payload.get("uid")).isEmpty()) {
                    throw error("ERROR_INVALID_CUSTOM_TOKEN", "The custom token format is incorrect. Please check the documentation.");
                }
                String uid = (String) payload.get("uid");
                Map<String, Object> user = users().containsKey(uid) ? LocalFirebase.asMap(users().get(uid)) : newUser(uid);
                checkEnabled(user);
                if (payload.get("claims") instanceof Map) {
                    user.put("claims", payload.get("claims"));
                }
                return signIn(user);
            }
        });
    }

    public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(final String email) {
        return task(new Action<SignInMethodQueryResult>() {
            @Override
            public SignInMethodQueryResult run() throws Exception {
                checkEmail(email);
                final List<String> methods = new ArrayList<>();
                Map<String, Object> user = findByEmail(email);
                if (user != null) {
                    if (user.get("passwordHash") != null) {
                        methods.add(EmailAuthProvider.PROVIDER_ID);
                    }
                    for (String provider : providers(user).keySet()) {
                        if (!methods.contains(provider)) {
                            methods.add(provider);
                        }
                    }
                }
                return new SignInMethodQueryResult() {
                    @Override
                    public List<String> getSignInMethods() {
                        return methods;
                    }
                };
            }
        });
    }

    public Task<Void> sendPasswordResetEmail(final String email) {
        return task(new Action<Void>() {
            @Override
            public Void run() throws Exception {
                checkEmail(email);
                if (findByEmail(email) == null) {
                    throw userNotFound();
                }
                Log.i(TAG, "Password reset requested for " + email + " (the local sign-in service sends no email)");
                return null;
            }
        });
    }

    // Account operations of LocalFirebaseUser

    synchronized Map<String, Object> record(String uid) {
        Object user = users().get(uid);
        return user instanceof Map ? LocalFirebase.asMap(user) : null;
    }

    Task<GetTokenResult> getIdToken(final String uid) {
        return task(new Action<GetTokenResult>() {
            @Override
            public GetTokenResult run() throws Exception {
                Map<String, Object> user = existing(uid);
                Object claims = user.get("claims");
                return new GetTokenResult(claims instanceof Map ? LocalFirebase.asMap(LocalFirebase.deepCopy(claims))
                        : new LinkedHashMap<String, Object>());
            }
        });
    }

    Task<Void> updatePassword(final String uid, final String password) {
        return task(new Action<Void>() {
            @Override
            public Void run() throws Exception {
                Map<String, Object> user = existing(uid);
                checkPassword(password);
                setPassword(user, password);
                save();
                return null;
            }
        });
    }

    Task<Void> updateEmail(final String uid, final String email) {
        return task(new Action<Void>() {
            @Override
            public Void run() throws Exception {
                Map<String, Object> user = existing(uid);
                checkEmail(email);
                Map<String, Object> other = findByEmail(email);
                if (other != null && other != user) {
                    throw error("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
                }
                user.put("email", email);
                if (providers(user).containsKey(EmailAuthProvider.PROVIDER_ID)) {
                    providers(user).put(EmailAuthProvider.PROVIDER_ID, email);
                }
                save();
                return null;
            }
        });
    }

    Task<Void> reauthenticate(final String uid, final AuthCredential credential) {
        return task(new Action<Void>() {
            @Override
            public Void run() throws Exception {
                Map<String, Object> user = existing(uid);
                Map<String, Object> signedIn;
                if (EmailAuthProvider.PROVIDER_ID.equals(credential.provider)) {
                    signedIn = checkEmailPassword(credential.identifier, credential.secret);
                } else {
                    signedIn = user;
                    if (!subjectOf(credential).equals(providers(user).get(credential.provider))) {
                        signedIn = null;
                    }
                }
                if (signedIn != user) {
                    throw error("ERROR_USER_MISMATCH", "The supplied credentials do not correspond to the previously signed in user.");
                }
                return null;
            }
        });
    }

    Task<Void> updateProfile(final String uid, final UserProfileChangeRequest request) {
        return task(new Action<Void>() {
            @Override
            public Void run() throws Exception {
                Map<String, Object> user = existing(uid);
                if (request.displayNameSet) {
                    user.put("displayName", request.displayName);
                }
                if (request.photoUriSet) {
                    user.put("photoUrl", request.photoUri != null ? request.photoUri.toString() : null);
                }
                save();
                return null;
            }
        });
    }

    /**
     * Deletion, like updatePassword and updateEmail, never asks for a recent sign-in here, unlike
     * Firebase, which fails such calls with ERROR_REQUIRES_RECENT_LOGIN when the last sign-in is
     * too old.
     */
    Task<Void> delete(final String uid) {
        return task(new Action<Void>() {
            @Override
            public Void run() throws Exception {
                existing(uid);
                users().remove(uid);
                if (uid.equals(state().get("currentUid"))) {
                    setCurrentUid(null);
                } else {
                    save();
                }
                return null;
            }
        });
    }

    // Internals

    private synchronized <T> Task<T> task(Action<T> action) {
        try {
            return Tasks.forResult(action.run());
        } catch (FirebaseException e) {
            return Tasks.forException(e);
        } catch (Exception e) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INTERNAL_ERROR", String.valueOf(e.getMessage())));
        }
    }

    private Map<String, Object> state() {
        File current = new File(LocalFirebase.dataDir(), "auth.json");
        if (state == null || !current.equals(file)) {
            file = current;
            state = null;
            try {
                Object stored = LocalFirebase.readJsonFile(file);
                if (stored instanceof Map) {
                    state = LocalFirebase.asMap(stored);
                }
            } catch (Exception e) {
                Log.e(TAG, "Unreadable " + file + ": " + e.getMessage());
            }
            if (state == null) {
                state = new LinkedHashMap<>();
                state.put("users", new LinkedHashMap<String, Object>());
                state.put("currentUid", null);
                seedUsers();
            }
            if (!(state.get("users") instanceof Map)) {
                state.put("users", new LinkedHashMap<String, Object>());
            }
        }
        return state;
    }

    private void seedUsers() {
        Object seeded = LocalFirebase.seedSection("auth").get("users");
        if (seeded instanceof List) {
            for (Object item : (List<?>) seeded) {
                if (!(item instanceof Map)) {
                    continue;
                }
                Map<String, Object> entry = LocalFirebase.asMap(item);
                String uid = entry.get("uid") instanceof String ? (String) entry.get("uid") : newUid();
                Map<String, Object> user = newUser(uid);
                user.put("email", entry.get("email"));
                user.put("displayName", entry.get("displayName"));
                user.put("photoUrl", entry.get("photoUrl"));
                if (entry.get("claims") instanceof Map) {
                    user.put("claims", entry.get("claims"));
                }
                if (entry.get("password") instanceof String) {
                    setPassword(user, (String) entry.get("password"));
                }
            }
            try {
                save();
            } catch (IOException e) {
                Log.e(TAG, "Cannot write " + file + ": " + e.getMessage());
            }
        }
    }

    private Map<String, Object> users() {
        return LocalFirebase.asMap(state().get("users"));
    }

    private List<Map<String, Object>> userList() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object user : users().values()) {
            if (user instanceof Map) {
                list.add(LocalFirebase.asMap(user));
            }
        }
        return list;
    }

    private Map<String, Object> newUser(String uid) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("uid", uid);
        user.put("email", null);
        user.put("passwordHash", null);
        user.put("displayName", null);
        user.put("photoUrl", null);
        user.put("anonymous", false);
        user.put("disabled", false);
        user.put("providers", new LinkedHashMap<String, Object>());
        user.put("claims", new LinkedHashMap<String, Object>());
        users().put(uid, user);
        return user;
    }

    private Map<String, Object> providers(Map<String, Object> user) {
        if (!(user.get("providers") instanceof Map)) {
            user.put("providers", new LinkedHashMap<String, Object>());
        }
        return LocalFirebase.asMap(user.get("providers"));
    }

    private Map<String, Object> existing(String uid) throws FirebaseAuthException {
        Map<String, Object> user = record(uid);
        if (user == null) {
            throw userNotFound();
        }
        return user;
    }

    private Map<String, Object> findByEmail(String email) {
        for (Map<String, Object> user : userList()) {
            if (user.get("email") instanceof String && ((String) user.get("email")).equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private Map<String, Object> checkEmailPassword(String email, String password) throws FirebaseAuthException {
        checkEmail(email);
        Map<String, Object> user = findByEmail(email);
        if (user == null) {
            throw userNotFound();
        }
        checkEnabled(user);
        Object hash = user.get("passwordHash");
        if (password == null || !(hash instanceof String) || !hash.equals(hash((String) user.get("uid"), password))) {
            throw error("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.");
        }
        return user;
    }

    private void checkEmail(String email) throws FirebaseAuthException {
        if (email == null || !EMAIL.matcher(email).matches()) {
            throw error("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        }
    }

    private void checkPassword(String password) throws FirebaseAuthException {
        if (password == null || password.length() < 6) {
            throw error("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]");
        }
    }

    private void checkEnabled(Map<String, Object> user) throws FirebaseAuthException {
        if (Boolean.TRUE.equals(user.get("disabled"))) {
            throw error("ERROR_USER_DISABLED", "The user account has been disabled by an administrator.");
        }
    }

    private void setPassword(Map<String, Object> user, String password) {
        user.put("passwordHash", hash((String) user.get("uid"), password));
        if (user.get("email") != null) {
            providers(user).put(EmailAuthProvider.PROVIDER_ID, user.get("email"));
        }
    }

    private String subjectOf(AuthCredential credential) throws FirebaseAuthException {
        if (credential.identifier == null || credential.identifier.isEmpty()) {
            throw error("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.");
        }
        Map<String, Object> payload = decodeJwt(credential.identifier);
        if (payload != null && payload.get("sub") != null) {
            return String.valueOf(payload.get("sub"));
        }
        return credential.identifier;
    }

    private AuthResult signIn(Map<String, Object> user) throws IOException {
        String uid = (String) user.get("uid");
        setCurrentUid(uid);
        return result(new LocalFirebaseUser(this, uid));
    }

    private static AuthResult result(final FirebaseUser user) {
        return new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        };
    }

    private void setCurrentUid(String uid) throws IOException {
        Object previous = state().get("currentUid");
        state().put("currentUid", uid);
        save();
        if (uid == null ? previous != null : !uid.equals(previous)) {
            LocalFirebase.post(new Runnable() {
                @Override
                public void run() {
                    for (AuthStateListener listener : authStateListeners) {
                        listener.onAuthStateChanged(FirebaseAuth.this);
                    }
                }
            });
        }
    }

    private void save() throws IOException {
        LocalFirebase.writeJsonFile(file, state());
    }

    private String newUid() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            sb.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        }
        return sb.toString();
    }

    private static String hash(String uid, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((uid + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The payload of a JWT (header.payload.signature), or null when the text is not one. */
    private static Map<String, Object> decodeJwt(String token) {
        if (token == null) {
            return null;
        }
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            byte[] json = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            Object payload = LocalFirebase.parse(new String(json, StandardCharsets.UTF_8));
            return payload instanceof Map ? LocalFirebase.asMap(payload) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static FirebaseAuthException userNotFound() {
        return error("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    /**
     * Every failure is a plain FirebaseAuthException here, whereas Firebase throws subclasses such
     * as FirebaseAuthInvalidUserException, FirebaseAuthInvalidCredentialsException,
     * FirebaseAuthWeakPasswordException and FirebaseAuthUserCollisionException, so a catch on
     * those types never matches and only the error code tells the cases apart.
     */
    private static FirebaseAuthException error(String code, String message) {
        return new FirebaseAuthException(code, message);
    }
}
