// Stand-in for com.google.firebase.auth.FirebaseUser of the unserved firebase-auth library: an account
// of the local sign-in stand-in (see FirebaseAuth); the methods returning tasks change the stored account.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.List;

public abstract class FirebaseUser implements UserInfo {

    public abstract String getUid();

    public abstract String getEmail();

    public abstract String getDisplayName();

    public abstract Uri getPhotoUrl();

    public abstract boolean isAnonymous();

    public abstract List<? extends UserInfo> getProviderData();

    public abstract Task<GetTokenResult> getIdToken(boolean forceRefresh);

    public abstract Task<Void> updatePassword(String password);

    public abstract Task<Void> updateEmail(String email);

    public abstract Task<Void> reauthenticate(AuthCredential credential);

    public abstract Task<Void> updateProfile(UserProfileChangeRequest request);

    public abstract Task<Void> delete();
}
