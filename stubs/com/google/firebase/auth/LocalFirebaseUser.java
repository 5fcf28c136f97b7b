// Stand-in support for com.google.firebase.auth (unserved firebase-auth library): the FirebaseUser of
// the local sign-in service; reads and changes the account stored by FirebaseAuth.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class LocalFirebaseUser extends FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid;

    LocalFirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    private Object field(String name) {
        Map<String, Object> record = auth.record(uid);
        return record != null ? record.get(name) : null;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    @Override
    public String getEmail() {
        Object email = field("email");
        return email instanceof String ? (String) email : null;
    }

    @Override
    public String getDisplayName() {
        Object name = field("displayName");
        return name instanceof String ? (String) name : null;
    }

    @Override
    public Uri getPhotoUrl() {
        Object url = field("photoUrl");
        return url instanceof String ? Uri.parse((String) url) : null;
    }

    @Override
    public boolean isAnonymous() {
        return Boolean.TRUE.equals(field("anonymous"));
    }

    @Override
    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> list = new ArrayList<>();
        list.add(this);
        Object providers = field("providers");
        if (providers instanceof Map) {
            for (Object key : ((Map<?, ?>) providers).keySet()) {
                final String providerId = String.valueOf(key);
                list.add(new UserInfo() {
                    @Override
                    public String getProviderId() {
                        return providerId;
                    }
                });
            }
        }
        return list;
    }

    @Override
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // The forceRefresh argument is ignored in this stub, whereas the SDK's FirebaseUser
        // fetches a new token from the server when it is true.
        return auth.getIdToken(uid);
    }

    @Override
    public Task<Void> updatePassword(String password) {
        return auth.updatePassword(uid, password);
    }

    @Override
    public Task<Void> updateEmail(String email) {
        return auth.updateEmail(uid, email);
    }

    @Override
    public Task<Void> reauthenticate(AuthCredential credential) {
        return auth.reauthenticate(uid, credential);
    }

    @Override
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return auth.updateProfile(uid, request);
    }

    @Override
    public Task<Void> delete() {
        return auth.delete(uid);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalFirebaseUser && ((LocalFirebaseUser) o).uid.equals(uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }
}
