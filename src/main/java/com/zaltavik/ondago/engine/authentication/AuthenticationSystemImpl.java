/*
 * Keeps a single Firebase-backed record of who is signed in, and offers email/password, Facebook,
 * Google One Tap, anonymous and custom-token sign-in plus account maintenance calls. setup
 * registers one auth-state listener. Whenever Firebase reports a user, that listener rebuilds
 * loggedUser and fills its custom claims. It reads the claims from the ID token when the network
 * check reports usable quality, and otherwise from a Base64 text file stored per UID. Claims
 * fetched online are written back to that file by saveClaimsLocally, and loadLocallySavedClaims
 * must read them in the same field order. Results go to per-call callbacks, and the single
 * AuthenticatedUserLoadedListener is told each time a user's claims are ready.
 */
package com.zaltavik.ondago.engine.authentication;

import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.identity.GetSignInIntentRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.SignInMethodQueryResult;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.authentication.AuthenticationSystem;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.security.UserRole;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.application.authentication.UserLoginActivity;
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity;
import com.zaltavik.shared.mobile.engine.activity.ActivityEx;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton shared by every caller. Its fields are read and replaced from Firebase, Facebook and
 * network callbacks as well as from the public methods, so loggedUser and the pending Google
 * callback always hold the state of the latest flow.
 */
public class AuthenticationSystemImpl implements AuthenticationSystem {

    /**
     * Log tag for the debug and error lines written by the auth-state listener and the Google
     * flows.
     */
    private static final String TAG = "Authentication";

    /**
     * Created lazily by the first getInstance call and then reused for the life of the process.
     */
    private static AuthenticationSystemImpl INSTANCE;

    /**
     * Set by registerUserLoginActivity and cleared by unregisterUserLoginActivity.
     */
    private UserLoginActivity userLoginActivity;
    /**
     * Created once in setupFacebookAuthentication. Activity results passed to
     * handleUserLoginActivityResult go through it, and that is how the Facebook SDK delivers a
     * login outcome to facebookDynamicCallback.
     */
    private CallbackManager facebookCallbackManager;
    /**
     * The one callback registered with LoginManager. Each signInUsingFacebook call swaps in its
     * listener, so only the most recent caller hears the outcome.
     */
    private FacebookDynamicCallback facebookDynamicCallback;
    /**
     * Obtained in setup. Some methods call FirebaseAuth.getInstance() directly instead of using
     * this field.
     */
    private FirebaseAuth auth;
    /**
     * Kept so that the listener object registered in setup stays referenced by this singleton.
     */
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Built from the current activity on each signInUsingGoogle call. completeSignInUsingGoogle
     * reads the returned credential through it, so that call has to come after a signInUsingGoogle
     * that got this far.
     */
    private SignInClient googleOneTapClient;
    /**
     * The current user. It is replaced by the auth-state listener and by several sign-in
     * completions, and set to null on sign-out, on a failed anonymous or custom-token sign-in, or
     * when Firebase reports no user.
     */
    private AuthenticatedUserImpl loggedUser;
    /**
     * Single receiver for "user loaded" notifications. It is set through
     * setAuthenticatedUserLoadedListener, and each call replaces the previous receiver.
     */
    private AuthenticationSystem.AuthenticatedUserLoadedListener userLoadedListener;
    /**
     * Holds the Google sign-in caller between launching the One Tap intent and
     * completeSignInUsingGoogle. It is nulled after a result is delivered, so one result reaches
     * it at most once.
     */
    private AuthenticationSystem.AuthenticationSystemSignInCallback googleSignInCallback;

    /**
     * Guards setup so that the Firebase listener and the Facebook callback are registered only
     * once, even though most public methods call setup again.
     */
    private boolean setupDone;

    // Ensures a singleton pattern
    public static AuthenticationSystemImpl getInstance() {
        // Ensures that an instance always exists
        if (INSTANCE == null) {
            // No instance exists yet, so the private constructor runs here, and with it setup.
            INSTANCE = new AuthenticationSystemImpl();
        }

        return INSTANCE;
    }

    // Prevent the direct instantiation of this object
    private AuthenticationSystemImpl() {

        // Runs the full setup at construction, so Firebase and Facebook are wired before the first
        // public call. Later setup() calls return at once because setupDone is then true.
        setup();
    }

    /**
     * Idempotent initialisation. It registers the auth-state listener, seeds loggedUser from any
     * Firebase session that already exists, and creates the Facebook callback plumbing.
     */
    private void setup() {

        if (!setupDone) {

            auth = FirebaseAuth.getInstance();

            // Rebuilds loggedUser whenever Firebase reports a signed-in account, then starts the
            // claim load, which ends by calling userLoadedListener. When Firebase reports no
            // account, it only clears loggedUser.
            authStateListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {

                    // Null here means no account is signed in, for example right after signOut.
                    FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

                    if (firebaseUser != null) {
                        Log.d(TAG, "User Id: " + firebaseUser.getUid());

                        // A new wrapper replaces the previous one, so claims and any Facebook
                        // photo URL attached to the old object are not carried over. The branches
                        // below load them again.
                        AuthenticatedUserImpl authenticatedUser = new AuthenticatedUserImpl(firebaseUser);
                        loggedUser = authenticatedUser;

                        /*
                        *
                        * This if the main piece of the Offline Authentication System. We first check if the
                        * network quality of the user's device. If no network or bad quality then we use the
                        * saved local claims. Otherwise we query online with firebase.
                        *
                        * */
                        OndagoApplication.sharedInstance().getEngine().networkManager().checkNetworkQuality(5000, new NetworkManager.NetworkQualityCallback() {
                            @Override
                            public void handleSuccess(NetworkManager.NetworkConnectionQuality networkQuality) {

                                // if internet speedis bad, load claims from local cache
                                if (NetworkManager.NetworkConnectionQuality.NONE.equals(networkQuality) || NetworkManager.NetworkConnectionQuality.BAD.equals(networkQuality)) {

                                    // The network check rated the link NONE or BAD, so claims come
                                    // from the per-UID file instead of waiting on a token request.
                                    // loggedUser is read when this callback runs, not when it was
                                    // scheduled.
                                    loadLocallySavedClaims(loggedUser);

                                    // inform the load manager that we are ready to continue
                                    if (userLoadedListener != null) {
                                        // The online branch below does not notify here.
                                        // refreshUserClaims calls the listener itself once the
                                        // token, and for Facebook users the Graph photo request,
                                        // have finished.
                                        userLoadedListener.handleUserLoaded(loggedUser);
                                    }

                                }
                                // internet connection is good enough, load claims from firebase
                                else {
                                    // refresh roles
                                    refreshUserClaims(loggedUser, firebaseAuth);

                                }

                            }


                            @Override
                            public void handleFailure(OndagoError error) {
                                // A failed quality check is treated like a bad connection: cached
                                // claims are applied and loading is reported as finished.
                                loadLocallySavedClaims(loggedUser);

                                // inform the load manager that we are ready to continue
                                if (userLoadedListener != null) {
                                    userLoadedListener.handleUserLoaded(loggedUser);
                                }
                            }
                        });

                    }
                    else {

                        // On sign-out only the reference is cleared. userLoadedListener is not
                        // called for this case.
                        loggedUser = null;

                    }

                }
            };

            // Registering the listener is what ties later Firebase sign-in and sign-out events to
            // loggedUser.
            auth.addAuthStateListener(authStateListener);

            // Seeds loggedUser synchronously from an existing Firebase session, so
            // getAuthenticatedUser returns a user right away. Its claims stay empty until the
            // listener's load finishes.
            FirebaseUser currentFirebaseUser = auth.getCurrentUser();
            if (currentFirebaseUser != null) {
                AuthenticatedUserImpl authenticatedUser = new AuthenticatedUserImpl(currentFirebaseUser);
                loggedUser = authenticatedUser;
            }

            // Facebook wiring is part of the one-time setup, because LoginManager must have a
            // registered callback before any Facebook login starts.
            setupFacebookAuthentication();

            // Set last, so any later call to setup skips all of the registration above.
            setupDone = true;

        }

    }

    /**
     * We use this method to fetch user claims because we get them all in one call
     * and claims only need to get updated in Firebase.
     *
     * The AuthStateListener will trigger the fetching but it needs a kickstart to
     * get things running. In the FirebaseAuth#AddAuthStateListener, when a user is logged
     * in Firebase we call this method.
     *
     */
    private void refreshUserClaims(AuthenticatedUserImpl authenticatedUser, @NonNull FirebaseAuth firebaseAuth) {

        // Passing false lets Firebase return its cached ID token while it is still valid, so newly
        // changed server-side claims may not appear until that token is renewed. A failed fetch
        // falls back to the local file, as shown further down.
        authenticatedUser.user.getIdToken(/*forceReFresh=*/false).addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
            @Override
            public void onSuccess(GetTokenResult getTokenResult) {

                // roles
                List<UserRole> roles = new ArrayList<>();
                // The roles claim is read as a String holding a JSON array. For example
                // ["admin","user"] produces two UserRole entries through UserRole.build. If the
                // array text is malformed, the empty catch keeps whatever roles were parsed before
                // the error.
                String claim = (String)getTokenResult.getClaims().get("roles");
                if(claim != null) {
                    try {
                        JSONArray claimJSONArray = new JSONArray(claim);
                        for(int i=0; i<claimJSONArray.length(); i++) {
                            String strRole = claimJSONArray.getString(i);
                            if(strRole != null) {
                                UserRole role = UserRole.build(strRole);
                                roles.add(role);
                            }
                        }
                    } catch (JSONException exception) {
                    }
                }
                // Set even when the claim is missing, so after an online refresh the roles list is
                // empty rather than null.
                authenticatedUser.setRoles(roles);

                // process the evoualaToken to retrieve the info
                // we want for now, only the UID
                String evoualaAuthToken = (String)getTokenResult.getClaims().get("evoualaToken");
                if(evoualaAuthToken != null) {
                    // Only the text before the first ';' is kept. For example "abc;def" becomes
                    // "abc", and a token with no ';' is kept whole.
                    String[] evoualaTokenSplit = evoualaAuthToken.split(";");
                    evoualaAuthToken = evoualaTokenSplit[0];
                }
                // The cut-down token is both stored on the user and passed to saveClaimsLocally
                // below.
                authenticatedUser.setEvoualaAuthToken(evoualaAuthToken);

                // extra claims parsing
                String evoualaServerNameFromClaim = (String)getTokenResult.getClaims().get("evoualaServerName");
                authenticatedUser.setEvoualaServerName(evoualaServerNameFromClaim);

                String evoualaUsernameFromClaim = (String)getTokenResult.getClaims().get("evoualaUsername");
                authenticatedUser.setEvoualaUsername(evoualaUsernameFromClaim);

                String evoualaPasswordFromClaim = (String)getTokenResult.getClaims().get("evoualaPassword");
                authenticatedUser.setEvoualaPassword(evoualaPasswordFromClaim);

                String evoualaJWTTokenFromClaim = (String)getTokenResult.getClaims().get("evoualaJWTToken");
                authenticatedUser.setEvoualaJWTToken(evoualaJWTTokenFromClaim);

                // Read as an Object and converted with toString, so both a numeric claim (for
                // example 42 becomes "42") and a string claim are accepted.
                Object evoualaUserIdObj = getTokenResult.getClaims().get("evoualaUserId");
                String evoualaUserIdFromClaim = null;
                if (evoualaUserIdObj != null) {
                    evoualaUserIdFromClaim = evoualaUserIdObj.toString();
                }
                authenticatedUser.setEvoualaUserId(evoualaUserIdFromClaim);

                // customAuthUntilFromClaim carries the customAuthUsername claim. It is stored as
                // the custom auth username and saved in the file's username slot.
                String customAuthUntilFromClaim = (String)getTokenResult.getClaims().get("customAuthUsername");
                authenticatedUser.setCustomAuthUsername(customAuthUntilFromClaim);

                String customAuthPasswordFromClaim = (String)getTokenResult.getClaims().get("customAuthPassword");
                authenticatedUser.setCustomAuthPassword(customAuthPasswordFromClaim);

                String customAuthIdTokenFromClaim = (String)getTokenResult.getClaims().get("customAuthIdToken");
                authenticatedUser.setCustomAuthIdToken(customAuthIdTokenFromClaim);

                String customAuthAccessTokenFromClaim = (String)getTokenResult.getClaims().get("customAuthAccessToken");
                authenticatedUser.setCustomAuthAccessToken(customAuthAccessTokenFromClaim);

                String customAuthRefreshTokenFromClaim = (String)getTokenResult.getClaims().get("customAuthRefreshToken");
                authenticatedUser.setCustomAuthRefreshToken(customAuthRefreshTokenFromClaim);

                String customAuthAudienceFromClaim = (String)getTokenResult.getClaims().get("customAuthAudience");
                authenticatedUser.setCustomAuthAudience(customAuthAudienceFromClaim);

                String customAuthSecuredDomainsFromClaim = (String)getTokenResult.getClaims().get("customAuthSecuredDomains");
                // The domain list is comma-separated with no trimming. For example "a.com,b.com"
                // gives [a.com, b.com], while "a.com, b.com" keeps a leading space on the second
                // entry. A missing claim leaves the list null.
                if(customAuthSecuredDomainsFromClaim != null) {
                    String[] customAuthSecuredDomainsList = customAuthSecuredDomainsFromClaim.split(",");
                    List<String> customAuthSecuredDomains = new ArrayList<>();
                    for(String customAuthSecuredDomain : customAuthSecuredDomainsList) {
                        customAuthSecuredDomains.add(customAuthSecuredDomain);
                    }
                    authenticatedUser.setCustomAuthSecuredDomains(customAuthSecuredDomains);
                }

                // save the claims to a local file for offline auth.
                saveClaimsLocally(authenticatedUser.getUID(), claim, evoualaAuthToken, evoualaServerNameFromClaim,
                        evoualaJWTTokenFromClaim, evoualaUserIdFromClaim, customAuthUntilFromClaim, customAuthPasswordFromClaim, evoualaUsernameFromClaim
                , customAuthIdTokenFromClaim, customAuthAccessTokenFromClaim, customAuthAudienceFromClaim, customAuthRefreshTokenFromClaim, customAuthSecuredDomainsFromClaim);

                // we want the photo for display
                boolean isLoggedInUsingFacebook = isLoggedInWithFacebook(firebaseAuth.getCurrentUser());
                // A user whose provider list includes Facebook gets a Graph request for a large
                // picture. The loaded-user notification then waits for that request instead of
                // firing right away.
                if (isLoggedInUsingFacebook) {
                    Bundle params = new Bundle();
                    params.putString("fields", "id,picture.type(large)");
                    GraphRequest pictureRequest = new GraphRequest(
                            AccessToken.getCurrentAccessToken(),
                            "me",
                            params,
                            HttpMethod.GET,
                            new GraphRequest.Callback() {
                                public void onCompleted(GraphResponse response) {
                                    if(response != null){
                                        try {
                                            JSONObject data = response.getJSONObject();
                                            // A response whose body is null, or whose JSON has an
                                            // unexpected shape, throws inside the try. The catch
                                            // leaves the Firebase photo URL in use.
                                            if (data.has("picture")) {
                                                String profilePicUrl = data.getJSONObject("picture").getJSONObject("data").getString("url");
                                                authenticatedUser.setPhotoUrl(profilePicUrl);

                                            }

                                        }
                                        catch(Exception e){
                                            e.printStackTrace();
                                        }

                                        // Runs whether or not the picture could be parsed. It sits
                                        // inside the response != null check, so the notification
                                        // depends on the SDK handing back a response object.
                                        if (userLoadedListener != null) {
                                            userLoadedListener.handleUserLoaded(authenticatedUser);
                                        }
                                    }
                                }
                            });
                    // Asynchronous. The loaded-user notification for Facebook users happens in the
                    // callback above, not after this line.
                    pictureRequest.executeAsync();
                } else {

                    // Users without Facebook are reported as loaded as soon as their claims have
                    // been applied and saved.
                    if (userLoadedListener != null) {
                        userLoadedListener.handleUserLoaded(authenticatedUser);
                    }
                }

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

                // load authentication infos locally
                loadLocallySavedClaims(loggedUser);

                // inform the load manager that we are ready to continue
                if (userLoadedListener != null) {
                    userLoadedListener.handleUserLoaded(loggedUser);
                }
            }
        });

    }

    /**
     * True when any linked provider is "facebook.com". An account that has Facebook linked
     * alongside email or Google therefore also counts as a Facebook login.
     */
    private boolean isLoggedInWithFacebook(FirebaseUser firebaseUser) {

        for (UserInfo userInfo: firebaseUser.getProviderData()) {
            if (userInfo.getProviderId().equals("facebook.com")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Called once from setup. A fresh CallbackManager and the dynamic callback are created and
     * registered together, so later logins only need to swap the listener.
     */
    private void setupFacebookAuthentication() {

        // Create a dummy callback for when we initialize the FB login manager
        facebookDynamicCallback = new FacebookDynamicCallback();

        // Create the facebook callback manager
        facebookCallbackManager = CallbackManager.Factory.create();

        // Hook together the Facebook login manager to the dynamic callback.
        LoginManager.getInstance().registerCallback(facebookCallbackManager, facebookDynamicCallback);

    }

    /**
     * Adapter that LoginManager calls. Success is handed on to the Firebase credential exchange.
     * Cancellation and errors both become authUnexpectedError for whichever listener is set at
     * that moment.
     */
    private class FacebookDynamicCallback implements FacebookCallback<LoginResult> {

        private AuthenticationSystemSignInCallback listener;

        public void setListener(AuthenticationSystemSignInCallback listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            // With no listener set, handleFacebookAccessToken still signs in to Firebase, but the
            // success branch there does nothing further.
            handleFacebookAccessToken(loginResult.getAccessToken(), listener);
        }

        @Override
        public void onCancel() {
            if (listener != null) {
                listener.handleSignInFailed(OndagoErrors.authUnexpectedError());
            }
        }

        @Override
        public void onError(FacebookException exception) {
            if (listener != null) {
                listener.handleSignInFailed(OndagoErrors.authUnexpectedError());
            }
        }

    }

    /**
     * Turns the Facebook access token into a Firebase credential and signs in with it. On success
     * it also fetches a 150 by 150 profile picture before reporting to the listener.
     */
    private void handleFacebookAccessToken(@NonNull AccessToken token, AuthenticationSystemSignInCallback listener) {

        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        auth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            // When a user tries to link a Facebook account to an existing
                            // Firebase user which has the same email address but different
                            // sign-in credentials (which may be another Facebook account, Google
                            // account, or some other non-Facebook provider) we get an exception.
                            // In this case we can inform the final user that an account with
                            // this email already exists.

                            if (listener != null) {
                                // buildError is given processFacebookErrors true, so "account
                                // exists" and "credential in use" codes become
                                // authUserAlreadyExistsFromFacebook instead of the generic
                                // already-exists error.
                                listener.handleSignInFailed(buildError(task.getException(), true));
                            }

                        }
                        else {
                            if (listener != null) {
                                // A new wrapper is stored before the Graph request, so the picture
                                // URL can be attached to the same object that the listener later
                                // receives.
                                loggedUser = new AuthenticatedUserImpl(task.getResult().getUser());
                                Bundle params = new Bundle();
                                params.putString("fields", "picture.width(150).height(150)");
                                GraphRequest request = new GraphRequest(token, "/me/", params, null);
                                request.setCallback(new GraphRequest.Callback() {
                                    public void onCompleted(GraphResponse response) {
                                        if(response!=null){
                                            if(response.getError()==null) {

                                                if (response.getJSONObject() != null) {
                                                    try {
                                                        JSONObject data = response.getJSONObject().getJSONObject("picture").getJSONObject("data");
                                                        final String profilePicUrl = data.getString("url");
                                                        // This override wins over the Firebase photo in
                                                        // AuthenticatedUserImpl.getPhotoUrl.
                                                        loggedUser.setPhotoUrl(profilePicUrl);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }

                                        // Success is reported even when the picture request failed
                                        // or returned no data. Sign-in does not depend on the
                                        // photo.
                                        listener.handleSignInSucceeded(loggedUser);
                                    }
                                });
                                request.executeAsync();
                            }
                        }
                    }
                });
    }

    /**
     * Keeps a reference to the given activity until unregisterUserLoginActivity is called.
     */
    public void registerUserLoginActivity(@NonNull UserLoginActivity userLoginActivity) {
        this.userLoginActivity = userLoginActivity;
    }

    public void unregisterUserLoginActivity(@NonNull UserLoginActivity userLoginActivity) {
        // Clears the field whatever activity is passed in, so it does not check that the same
        // activity is being unregistered.
        this.userLoginActivity = null;
    }

    public void handleUserLoginActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook login completes only when the hosting activity's results are forwarded through
        // here to the callback manager.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Converts Firebase auth error codes into app errors. Non-Firebase exceptions, a null
     * exception and unlisted codes all become authUnexpectedError. For example
     * ERROR_CREDENTIAL_ALREADY_IN_USE becomes authUserAlreadyExistsFromFacebook when
     * processFacebookErrors is true, and authUserAlreadyExists when it is false.
     */
    private OndagoError buildError(Exception exception, boolean processFacebookErrors) {

        if (exception instanceof FirebaseAuthException) {
            FirebaseAuthException firebaseError = (FirebaseAuthException)exception;

            String errorCode = firebaseError.getErrorCode();

            // An invalid credential is reported the same way as an invalid email.
            if ("ERROR_INVALID_CREDENTIAL".equals(errorCode)) {
                return OndagoErrors.authInvalidEmail();
            }
            else if ("ERROR_INVALID_EMAIL".equals(errorCode)) {
                return OndagoErrors.authInvalidEmail();
            }
            else if ("ERROR_WRONG_PASSWORD".equals(errorCode)) {
                return OndagoErrors.authWrongPassword();
            }
            else if ("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL".equals(errorCode)) {

                if(processFacebookErrors) {
                    return OndagoErrors.authUserAlreadyExistsFromFacebook();
                } else {
                    return OndagoErrors.authUserAlreadyExists();
                }
            }
            else if ("ERROR_EMAIL_ALREADY_IN_USE".equals(errorCode)) {

                return OndagoErrors.authEmailAlreadyInUse();
            }
            else if ("ERROR_CREDENTIAL_ALREADY_IN_USE".equals(errorCode)) {

                if(processFacebookErrors) {
                    return OndagoErrors.authUserAlreadyExistsFromFacebook();
                } else {
                    return OndagoErrors.authUserAlreadyExists();
                }
            }
            else if ("ERROR_USER_DISABLED".equals(errorCode)) {
                return OndagoErrors.authAccountDisabled();
            }
            else if ("ERROR_USER_NOT_FOUND".equals(errorCode)) {
                return OndagoErrors.authUserNotFound();
            }
            else if ("ERROR_WEAK_PASSWORD".equals(errorCode)) {
                return OndagoErrors.authWeakPassword();
            }

            return OndagoErrors.authUnexpectedError();
        }

        return OndagoErrors.authUnexpectedError();
    }

    /**
     * Writes thirteen values to the per-UID file, joined by "__;__" and Base64-encoded. The stored
     * order is not the parameter order: evoualaUserId is written seventh, after customAuthUntil
     * and customAuthPassword. loadLocallySavedClaims depends on exactly this order.
     */
    private void saveClaimsLocally(String uid, String claim, String evoualaAuthToken, String evoualaServerName, String evoualaJWTToken, String evoualaUserId,
                                   String customAuthUntil, String customAuthPassword, String evoualaUsername, String customAuthIdToken, String customAuthAccessToken,
                                   String customAuthAudience, String customAuthRefreshToken, String customAuthSecuredDomains) {

        // Each null is concatenated as the literal text "null", which the loader treats as absent.
        // For example, with only a claim of ["admin"] and a server name of s1, the string starts
        // with ["admin"]__;__null__;__s1__;__null.
        String dataString = claim + "__;__" + evoualaAuthToken + "__;__" + evoualaServerName + "__;__" + evoualaJWTToken + "__;__" + customAuthUntil + "__;__" + customAuthPassword
                + "__;__" + evoualaUserId + "__;__" + evoualaUsername + "__;__" + customAuthIdToken + "__;__" + customAuthAccessToken + "__;__" + customAuthAudience
                + "__;__" + customAuthRefreshToken + "__;__" + customAuthSecuredDomains;

        try {
            // Base64.DEFAULT wraps long output with line breaks. The loader decodes with the same
            // flag, which accepts them.
            String dataStringEncoded = Base64.encodeToString(dataString.getBytes("UTF-8"), Base64.DEFAULT);

            // One file per user, named after the claims path plus "_" plus the UID, so claims
            // saved for one account are not loaded for another.
            String claimsPath = OndagoApplication.sharedInstance().getEngine().fileLocator()
                    .authenticationClaimsPath() + "_" + uid;
            OndagoApplication.sharedInstance().getEngine().fileManager()
                    .saveTextFile(claimsPath, dataStringEncoded);
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Applies cached claims to the given user. Nothing changes when the user is null or when
     * loadTextFile returns null. Fields read back as "null" are skipped, so their current values
     * stay.
     */
    private void loadLocallySavedClaims(AuthenticatedUserImpl currentUser) {

        if(currentUser != null) {
            String claimsPath = OndagoApplication.sharedInstance().getEngine().fileLocator()
                    .authenticationClaimsPath() + "_" + currentUser.getUID();
            String claims = OndagoApplication.sharedInstance().getEngine().fileManager()
                    .loadTextFile(claimsPath);

            if(claims != null) {

                byte[] claimsEncoded = Base64.decode(claims, Base64.DEFAULT);
                String claimsDecoded = new String(claimsEncoded);
                // String.split drops trailing empty fields. For example, a file whose final
                // domains field is empty splits into 12 parts, so the domains check below, which
                // needs 13, is skipped.
                String[] claimsSeparated = claimsDecoded.split("__;__");

                // Fields 0 to 2 are read without a length check, so the file is expected to hold
                // at least three fields. Later fields are guarded by length, so shorter files
                // still load.
                if(!claimsSeparated[0].equals("null")) {
                    // roles
                    List<UserRole> roles = new ArrayList<>();
                    String claim = claimsSeparated[0];
                    if(claim != null) {
                        try {
                            JSONArray claimJSONArray = new JSONArray(claim);
                            for(int i=0; i<claimJSONArray.length(); i++) {
                                String strRole = claimJSONArray.getString(i);
                                if(strRole != null) {
                                    UserRole role = UserRole.build(strRole);
                                    roles.add(role);
                                }
                            }
                        } catch (JSONException exception) {
                        }
                    }
                    // Only reached when a roles text was stored. When the slot reads "null", roles
                    // keep their current value, which is null on a freshly built user, whereas the
                    // online path sets an empty list.
                    currentUser.setRoles(roles);
                }

                if(!claimsSeparated[1].equals("null")) {
                    currentUser.setEvoualaAuthToken(claimsSeparated[1]);
                }

                if(!claimsSeparated[2].equals("null")) {
                    currentUser.setEvoualaServerName(claimsSeparated[2]);
                }

                if(claimsSeparated.length >= 4 && !claimsSeparated[3].equals("null")) {
                    currentUser.setEvoualaJWTToken(claimsSeparated[3]);
                }

                // extra claims
                if(claimsSeparated.length >= 6) {
                    if (!claimsSeparated[4].equals("null")) {
                        currentUser.setCustomAuthUsername(claimsSeparated[4]);
                    }

                    if (!claimsSeparated[5].equals("null")) {
                        currentUser.setCustomAuthPassword(claimsSeparated[5]);
                    }

                    if (claimsSeparated.length >= 7 && !claimsSeparated[6].equals("null")) {
                        currentUser.setEvoualaUserId(claimsSeparated[6]);
                    }

                    if (claimsSeparated.length >= 8 && !claimsSeparated[7].equals("null")) {
                        currentUser.setEvoualaUsername(claimsSeparated[7]);
                    }

                    if (claimsSeparated.length >= 9 && !claimsSeparated[8].equals("null")) {
                        currentUser.setCustomAuthIdToken(claimsSeparated[8]);
                    }

                    if (claimsSeparated.length >= 10 && !claimsSeparated[9].equals("null")) {
                        currentUser.setCustomAuthAccessToken(claimsSeparated[9]);
                    }

                    if (claimsSeparated.length >= 11 && !claimsSeparated[10].equals("null")) {
                        currentUser.setCustomAuthAudience(claimsSeparated[10]);
                    }

                    if (claimsSeparated.length >= 12 && !claimsSeparated[11].equals("null")) {
                        currentUser.setCustomAuthRefreshToken(claimsSeparated[11]);
                    }

                    if (claimsSeparated.length >= 13 && !claimsSeparated[12].equals("null")) {
                        // The domains slot is split on commas exactly as when the claim arrives
                        // online, so "a.com,b.com" is restored as two entries.
                        String[] customAuthSecuredDomainsList = claimsSeparated[12].split(",");
                        List<String> customAuthSecuredDomains = new ArrayList<>();
                        for(String customAuthSecuredDomain : customAuthSecuredDomainsList) {
                            customAuthSecuredDomains.add(customAuthSecuredDomain);
                        }

                        currentUser.setCustomAuthSecuredDomains(customAuthSecuredDomains);
                    }

                }

            }
        }

    }

    /**
     * Applies the cached file to the current loggedUser. This is a no-op while no one is signed
     * in.
     */
    @Override
    public void loadUserLocalInfo() {

        loadLocallySavedClaims(loggedUser);
    }

    /**
     * Starts a Facebook login that asks for the email and public_profile permissions. When there
     * is no current activity, nothing is launched and the listener is never called.
     */
    @Override
    public void signInUsingFacebook(AuthenticationSystemSignInCallback listener) {
        // Ensure that firebase is configured for the application.
        setup();

        List<String> permissionNeeded = Arrays.asList("email", "public_profile");
        BaseActivity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (currentActivity != null) {

            // Set the listener on the dynamic callback then login
            facebookDynamicCallback.setListener(listener);
            LoginManager.getInstance().logInWithReadPermissions(currentActivity, permissionNeeded);
        }
    }

    /**
     * Sign-in with Apple is not offered on Android. Any listener is told of the failure at once,
     * with error code "-1".
     */
    @Override
    public void signInUsingApple(AuthenticationSystemSignInCallback listener) {
        if (listener != null) {
            listener.handleSignInFailed(new OndagoError("-1","not supported on Android."));
        }
    }

    // region Google Authentication
    @Override
    public void signInUsingGoogle(AuthenticationSystemSignInCallback listener) {

        // Stored before the activity check. If there is no current activity, the callback stays
        // pending and no result is reported for this call.
        this.googleSignInCallback = listener;

        BaseActivity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (currentActivity != null) {

            // The One Tap client is tied to this activity and kept in a field, so
            // completeSignInUsingGoogle can decode the result.
            this.googleOneTapClient = Identity.getSignInClient(currentActivity);

            // Determine the server client ID required.
            String serverClientID = OndagoApplication.sharedInstance().getString(R.string.google_server_client_id);

            // Start the sign-in flow using One Tap
            GetSignInIntentRequest signInRequest = GetSignInIntentRequest.builder().setServerClientId(serverClientID)
                    .build();
            // The intent is launched with request code ActivityEx.GOOGLE_SIGN_IN. The hosting
            // activity must pass the returned data to completeSignInUsingGoogle for the flow to
            // finish.
            googleOneTapClient.getSignInIntent(signInRequest).addOnSuccessListener(pendingIntent -> {
                try {
                    ActivityCompat.startIntentSenderForResult(currentActivity, pendingIntent.getIntentSender(), ActivityEx.GOOGLE_SIGN_IN, null, 0, 0, 0, null);
                } catch (IntentSender.SendIntentException e) {
                    Log.e(TAG, "Couldn't start One Tap UI: " + e.getLocalizedMessage());
                    // Launching failed, so the pending callback is cleared before this call's
                    // listener is told of the failure, and a later result cannot reach it twice.
                    this.googleSignInCallback = null;
                    if (listener != null) {
                        listener.handleSignInFailed(OndagoErrors.googleSignInUnknownError());
                    }
                }
            }).addOnFailureListener(e -> {

                // No intent was obtained. Clearing the pending callback first means
                // completeSignInUsingGoogle will not report to it afterwards.
                this.googleSignInCallback = null;
                OndagoError error = null;

                // Check for sign-in failures because the user either doesn't have an account on the device
                // or has declined to use their account on this app.
                if (listener != null) {
                    if (e instanceof ApiException) {
                        switch (((ApiException) e).getStatusCode()) {
                            // CANCELED while building the intent is reported as "no Google account
                            // found", not as a user cancellation.
                            case CommonStatusCodes.CANCELED:
                                error = OndagoErrors.googleSignInNoGoogleAccountFound();
                                break;
                            default:
                                // Unknown failure
                                error = OndagoErrors.googleSignInUnknownError();
                                break;
                        }
                    } else {
                        // Unknown failure
                        error = OndagoErrors.googleSignInUnknownError();
                    }

                    listener.handleSignInFailed(error);
                }
            });
        }
    }

    /**
     * Finishes One Tap. An ID token signs in to Firebase, a saved password falls back to
     * email/password login, and data that holds neither leaves the pending callback set with
     * nothing reported. A null intent fails with googleSignInUnknownError.
     */
    public void completeSignInUsingGoogle(Intent data) {

        if (data != null) {
            try {

                // Throws ApiException when the user cancelled or the result cannot be read. The
                // catch below maps the status code to an app error.
                SignInCredential credential = googleOneTapClient.getSignInCredentialFromIntent(data);
                String idToken = credential.getGoogleIdToken();
                String username = credential.getId();
                String password = credential.getPassword();
                if (idToken != null) {
                    // Got an ID token from Google. Use it to authenticate
                    // with Firebase.
                    AuthCredential firebaseCredential = GoogleAuthProvider.getCredential(idToken, null);

                    // Authenticate with Firebase using the credential
                    auth.signInWithCredential(firebaseCredential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {

                            if (task.isSuccessful()) {

                                Log.d(TAG, "signInWithCredential:success");
                                if (googleSignInCallback != null) {

                                    // Unlike the email/password path, loggedUser is not assigned
                                    // here. The auth-state listener registered in setup rebuilds
                                    // it once Firebase reports the sign-in.
                                    FirebaseUser user = auth.getCurrentUser();
                                    if (user != null) {

                                        // Signed in with google
                                        googleSignInCallback.handleSignInSucceeded(new AuthenticatedUserImpl(user));
                                    }

                                }

                            } else {

                                // Because we are using the Google auth provider there is only a
                                // unexpected error that can occur.
                                if (googleSignInCallback != null) {
                                    googleSignInCallback.handleSignInFailed(OndagoErrors.googleSignInUnknownError());
                                }
                            }

                            // Cleared after either outcome, so the next signInUsingGoogle starts
                            // from an empty slot.
                            googleSignInCallback = null;
                        }
                    });
                } else if (password != null) {

                    // A saved password credential is treated as email and password. The callback
                    // reference is handed over before the field is cleared, so the login result
                    // still reaches it.
                    loginUsingUsernamePassword(username, password, googleSignInCallback);

                    // Clearing the field does not affect the reference already passed to
                    // loginUsingUsernamePassword.
                    googleSignInCallback = null;
                }
            } catch (ApiException e) {
                // Errors are only mapped when a caller is still waiting. Otherwise the exception
                // is dropped.
                if (googleSignInCallback != null) {
                    OndagoError error = null;

                    // Check for sign-in failures because the user either doesn't have an account on the device
                    // or has declined to use their account on this app.
                    switch (e.getStatusCode()) {
                        // NETWORK_ERROR becomes a network error the caller can retry, and CANCELED
                        // becomes googleSignInCancelled. Any other status is an unknown error.
                        case CommonStatusCodes.NETWORK_ERROR:
                            // the user must try again.
                            error = OndagoErrors.googleSignInNetworkError();
                            break;
                        case CommonStatusCodes.CANCELED:
                            error = OndagoErrors.googleSignInCancelled();
                            break;
                        default:
                            // Unknown failure
                            error = OndagoErrors.googleSignInUnknownError();
                            break;
                    }

                    if (error != null) {
                        googleSignInCallback.handleSignInFailed(error);
                    }

                    googleSignInCallback = null;
                }
            }

        } else {
            // No result data arrived, which is reported as an unknown Google sign-in error.
            if (googleSignInCallback != null) {
                googleSignInCallback.handleSignInFailed(OndagoErrors.googleSignInUnknownError());
                googleSignInCallback = null;
            }
        }
    }
    // endregion

    // region Apple Authentication
    @Override
    public boolean isSignInWithAppleAvailable() {
        // Android never offers Sign in with Apple, matching signInUsingApple.
        return false;
    }

    @Override
    public boolean isUserLoggedWithSignInWithApple() {
        return false;
    }
    // endregion

    @Override
    public void checkIfEmailExists(String username, AuthenticationManager.EmailExistsCallback callback) {

        setup();

        // Reports true when Firebase lists at least one sign-in method for the address. A failed
        // query also reports false, so the callback cannot tell a network error apart from an
        // unused email.
        auth.fetchSignInMethodsForEmail(username).addOnCompleteListener(new OnCompleteListener<SignInMethodQueryResult>() {
            @Override
            public void onComplete(@NonNull Task<SignInMethodQueryResult> task) {

                if (task.isSuccessful()) {

                    SignInMethodQueryResult result = task.getResult();
                    List<String> signInMethods = result.getSignInMethods();

                    if (signInMethods.size() > 0) {
                        callback.onEmailExists(true);
                    }
                    else {

                        callback.onEmailExists(false);
                    }
                }
                else {

                    callback.onEmailExists(false);
                }


            }
        });
    }

    /**
     * Registers a new Firebase email/password account, and Firebase signs it in as well. An
     * address that is already registered comes back as ERROR_EMAIL_ALREADY_IN_USE, which becomes
     * authEmailAlreadyInUse.
     */
    @Override
    public void signInUsingUsernamePassword(String username, String password, AuthenticationSystemSignInCallback authenticationSystemSignInListener) {

        setup();

        auth.createUserWithEmailAndPassword(username, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (!task.isSuccessful()) {

                            if (authenticationSystemSignInListener != null) {
                                authenticationSystemSignInListener.handleSignInFailed(buildError(task.getException(), false));
                            }

                        }
                        else {

                            // loggedUser is replaced before the callback, so getAuthenticatedUser
                            // returns the new account inside it. Its claims are loaded separately
                            // by the auth-state listener.
                            loggedUser = new AuthenticatedUserImpl(task.getResult().getUser());

                            if (authenticationSystemSignInListener != null) {
                                authenticationSystemSignInListener.handleSignInSucceeded(loggedUser);
                            }
                        }
                    }
                });
    }

    /**
     * Signs in an existing email/password account. For example, a wrong password maps to
     * authWrongPassword and an unknown address to authUserNotFound.
     */
    @Override
    public void loginUsingUsernamePassword(String username, String password, AuthenticationSystemSignInCallback authenticationSystemSignInListener) {

        setup();

        auth.signInWithEmailAndPassword(username, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (!task.isSuccessful()) {

                            if (authenticationSystemSignInListener != null) {
                                authenticationSystemSignInListener.handleSignInFailed(buildError(task.getException(), false));
                            }

                        }
                        else {

                            // The user is stored before the listener is called. Roles and the
                            // other claims arrive later, through the auth-state listener's load.
                            loggedUser = new AuthenticatedUserImpl(task.getResult().getUser());

                            if (authenticationSystemSignInListener != null) {
                                authenticationSystemSignInListener.handleSignInSucceeded(loggedUser);
                            }
                        }
                    }
                });
    }

    /**
     * The whole completion is skipped when callback is null, so in that case loggedUser is left
     * for the auth-state listener to update.
     */
    @Override
    public void signInAsAnonymousUser(AuthenticationSystemSignInCallback callback) {
        setup();

        FirebaseAuth.getInstance().signInAnonymously()
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (callback != null) {

                            // Failure is judged by the presence of an exception rather than by
                            // isSuccessful. On failure the current user is cleared before
                            // reporting.
                            if (task.getException() != null) {

                                loggedUser = null;

                                if (callback != null) {

                                    callback.handleSignInFailed(buildError(task.getException(), false));
                                }

                            }
                            else {

                                loggedUser = new AuthenticatedUserImpl(task.getResult().getUser());

                                if (callback != null) {

                                    // getAuthenticatedUser runs setup, which returns at once here,
                                    // and then returns the loggedUser stored on the line above.
                                    callback.handleSignInSucceeded(getAuthenticatedUser());
                                }

                            }

                        }

                    }
                });
    }

    /**
     * Signs in with a server-issued custom token, then reads the extra claims straight from the
     * new ID token. Unlike refreshUserClaims, it parses no roles and stores evoualaToken whole,
     * without cutting it at ';'.
     */
    @Override
    public void signInUsingCustomToken(String customToken, AuthenticationSystemSignInCallback callback) {

        FirebaseAuth.getInstance().signInWithCustomToken(customToken)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (callback != null) {

                            if (task.getException() != null) {

                                loggedUser = null;

                                if (callback != null) {

                                    callback.handleSignInFailed(buildError(task.getException(), false));
                                }

                            }
                            else {

                                // The user is stored before the token request, so loggedUser stays
                                // set even if the claim fetch below fails.
                                loggedUser = new AuthenticatedUserImpl(task.getResult().getUser());

                                loggedUser.user.getIdToken(/*forceReFresh=*/false).addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                                    @Override
                                    public void onSuccess(GetTokenResult getTokenResult) {


                                        // process the evoualaToken to retrieve the info
                                        // we want for now, only the UID
                                        String evoualaAuthToken = (String)getTokenResult.getClaims().get("evoualaToken");
                                        loggedUser.setEvoualaAuthToken(evoualaAuthToken);

                                        String evoualaServerNameFromClaim = (String)getTokenResult.getClaims().get("evoualaServerName");
                                        loggedUser.setEvoualaServerName(evoualaServerNameFromClaim);

                                        String evoualaUsernameFromClaim = (String)getTokenResult.getClaims().get("evoualaUsername");
                                        loggedUser.setEvoualaUsername(evoualaUsernameFromClaim);

                                        String evoualaPasswordFromClaim = (String)getTokenResult.getClaims().get("evoualaPassword");
                                        loggedUser.setEvoualaPassword(evoualaPasswordFromClaim);

                                        String evoualaJWTTokenFromClaim = (String)getTokenResult.getClaims().get("evoualaJWTToken");
                                        loggedUser.setEvoualaJWTToken(evoualaJWTTokenFromClaim);

                                        Object evoualaUserIdObj = getTokenResult.getClaims().get("evoualaUserId");
                                        String evoualaUserIdFromClaim = null;
                                        if (evoualaUserIdObj != null) {
                                            evoualaUserIdFromClaim = evoualaUserIdObj.toString();
                                        }
                                        loggedUser.setEvoualaUserId(evoualaUserIdFromClaim);

                                        String customAuthUntilFromClaim = (String)getTokenResult.getClaims().get("customAuthUsername");
                                        loggedUser.setCustomAuthUsername(customAuthUntilFromClaim);

                                        String customAuthPasswordFromClaim = (String)getTokenResult.getClaims().get("customAuthPassword");
                                        loggedUser.setCustomAuthPassword(customAuthPasswordFromClaim);

                                        String customAuthIdTokenFromClaim = (String)getTokenResult.getClaims().get("customAuthIdToken");
                                        loggedUser.setCustomAuthIdToken(customAuthIdTokenFromClaim);

                                        String customAuthAccessTokenFromClaim = (String)getTokenResult.getClaims().get("customAuthAccessToken");
                                        loggedUser.setCustomAuthAccessToken(customAuthAccessTokenFromClaim);

                                        String customAuthRefreshTokenFromClaim = (String)getTokenResult.getClaims().get("customAuthRefreshToken");
                                        loggedUser.setCustomAuthRefreshToken(customAuthRefreshTokenFromClaim);

                                        String customAuthAudienceFromClaim = (String)getTokenResult.getClaims().get("customAuthAudience");
                                        loggedUser.setCustomAuthAudience(customAuthAudienceFromClaim);

                                        String customAuthSecuredDomainsFromClaim = (String)getTokenResult.getClaims().get("customAuthSecuredDomains");
                                        // The comma-separated domains are split without trimming,
                                        // the same way as in refreshUserClaims.
                                        if(customAuthSecuredDomainsFromClaim != null) {
                                            String[] customAuthSecuredDomainsList = customAuthSecuredDomainsFromClaim.split(",");
                                            List<String> customAuthSecuredDomains = new ArrayList<>();
                                            for(String customAuthSecuredDomain : customAuthSecuredDomainsList) {
                                                customAuthSecuredDomains.add(customAuthSecuredDomain);
                                            }

                                            loggedUser.setCustomAuthSecuredDomains(customAuthSecuredDomains);
                                        }

                                        // save the claims to a local file for offline auth.
                                        saveClaimsLocally(loggedUser.getUID(), null, evoualaAuthToken, evoualaServerNameFromClaim,
                                                evoualaJWTTokenFromClaim, evoualaUserIdFromClaim, customAuthUntilFromClaim, customAuthPasswordFromClaim, evoualaUsernameFromClaim
                                                , customAuthIdTokenFromClaim, customAuthAccessTokenFromClaim, customAuthAudienceFromClaim, customAuthRefreshTokenFromClaim, customAuthSecuredDomainsFromClaim);

                                        if (callback != null) {

                                            callback.handleSignInSucceeded(loggedUser);
                                        }

                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // A claim fetch that fails after Firebase sign-in
                                        // succeeded is still reported as a sign-in failure,
                                        // through buildError.
                                        if (callback != null) {
                                            callback.handleSignInFailed(buildError(e, false));
                                        }
                                    }
                                });

                            }

                        }

                    }
                });
    }

    /**
     * Firebase sign-out happens first in every case. When Auth0 is configured, the result is
     * reported only after the Auth0 logout promise settles. Otherwise success is reported at once.
     */
    @Override
    public void signOut(final AuthenticationSystemSignOutListener listener) {
        setup();

        FirebaseAuth.getInstance().signOut();

        if (OndagoApplication.sharedInstance().getEngine().applicationConfiguration().isAuthenticateToAuth0()) {
            OndagoApplication.sharedInstance().getEngine().auth0AuthenticationService().logout()
                    .then(result -> {

                        // Cleared only when Auth0 logout succeeds. The auth-state listener also
                        // clears loggedUser when Firebase reports that no user is signed in.
                        loggedUser = null;

                        if (listener != null) {
                            listener.handleSignOutSucceeded();

                            // The flag that authentication is needed again is set only when a
                            // listener was supplied.
                            OndagoApplication.sharedInstance().getEngine().appStateManager().setAuthenticationIsNeeded(true);
                        }
                    }).error(exception -> {

                        if (listener != null) {
                            listener.handleSignOutFailed(exception);
                        }

            });
        }
        else {

            loggedUser = null;

            if (listener != null) {
                listener.handleSignOutSucceeded();
            }
        }

    }

    /**
     * Sends Firebase's reset email. Failures go through buildError, so an unregistered address
     * becomes authUserNotFound and unlisted codes become authUnexpectedError.
     */
    @Override
    public void resetUserPassword(String userEmail, AuthenticationManager.AuthenticationResetPasswordListener callback) {
        setup();

        FirebaseAuth.getInstance().sendPasswordResetEmail(userEmail)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (callback != null && task.isSuccessful()) {

                            callback.handleResetPasswordSucceeded();
                        } else if (callback != null) {
                            callback.handleResetPasswordFailed(buildError(task.getException(), false));
                        }

                    }
                });
    }

    /**
     * May return a user whose claims are still loading. Use the loaded-user listener to know when
     * roles and tokens are filled. Returns null when no one is signed in.
     */
    @Override
    public AuthenticatedUser getAuthenticatedUser() {
        setup();

        return loggedUser;
    }

    /**
     * One listener is shared by the auth-state listener, refreshUserClaims and updateUserClaims. A
     * null value turns notifications off.
     */
    @Override
    public void setAuthenticatedUserLoadedListener(AuthenticatedUserLoadedListener userLoadedListener) {
        this.userLoadedListener = userLoadedListener;
    }

    @Override
    public void updatePassword(String password, AuthenticationManager.UpdatePasswordListener callback) {
        setup();

        // Failure and success are handled by separate listeners. The failure listener reports
        // errors, and the completion listener reports success only, so each outcome reaches the
        // callback once.
        FirebaseAuth.getInstance().getCurrentUser().updatePassword(password)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Firebase asks for a recent login before changing a password. That case
                        // gets its own callback so the caller can run reAuthenticateUser and then
                        // retry.
                        if(e instanceof FirebaseAuthException && "ERROR_REQUIRES_RECENT_LOGIN".equals(((FirebaseAuthException) e).getErrorCode()) && callback != null) {
                            callback.requiresAuthException();
                        } else if (callback != null) {
                            callback.updateFailed(buildError(e, false));
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (callback != null && task.isSuccessful()) {
                            callback.updateSucceeded();
                        }

                    }
                });
    }

    @Override
    public void reAuthenticateUser(String password, AuthenticationManager.ReAuthenticateUserListener callback) {
        setup();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // Builds an email credential from the signed-in user's own email and the given password,
        // then asks Firebase to confirm it.
        AuthCredential credential = EmailAuthProvider.getCredential(user.getEmail(), password);

        user.reauthenticate(credential)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (callback != null && task.isSuccessful()) {
                            callback.reAuthenticateUserSucceeded();
                        }
                        // If sign in fails, display a message to the user.
                        else if (callback != null) {
                            callback.reAuthenticateUserFailed(buildError(task.getException(), false));

                        }
                    }
                });
    }

    /**
     * Rules for each value: null keeps the current value, "" clears it, and any other value
     * replaces it. For example (null, "New Name") keeps the photo, sets the name and reports ("New
     * Name", null), because the reported picture is the raw argument.
     */
    @Override
    public void updateUserProfil(String newPictureUrl, String newDisplayName, AuthenticationManager.UpdateUserProfileListener listener) {
        setup();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        final String oldDisplayName = user.getDisplayName();
        Uri oldPictureUrl = user.getPhotoUrl();
        String displayNameUsed = "";
        Uri uriPictureUsed = null;

        if (newDisplayName != null) {
            if (newDisplayName.equals("")) {
                newDisplayName = null;
                displayNameUsed = null;
            }
            else {
                displayNameUsed = newDisplayName;
            }
        }
        else {
            displayNameUsed = oldDisplayName;
            // Passing the old name back into the request keeps it unchanged, instead of sending
            // null and clearing it.
            newDisplayName = displayNameUsed;
        }

        if (newPictureUrl != null) {
            if (newPictureUrl.equals("")) {
                uriPictureUsed = null;
            }
            else {
                // The picture string is parsed into a Uri only when it is non-empty. An empty
                // string clears the photo.
                uriPictureUsed = Uri.parse(newPictureUrl);
            }
        }
        else {
            uriPictureUsed = oldPictureUrl;
        }

        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                .setDisplayName(newDisplayName)
                .setPhotoUri(uriPictureUsed)
                .build();

        // These are copied into final locals so the completion lambda can use them. The name is
        // the one actually applied, and the picture is the caller's raw argument.
        final String finalNewDisplayName = displayNameUsed;
        final String finalNewPictureUrl = newPictureUrl;

        user.updateProfile(profileUpdates)
                .addOnCompleteListener(task -> {
                    if (listener != null) {
                        if (task.isSuccessful()) {
                            listener.updateSucceed(finalNewDisplayName, finalNewPictureUrl);
                        }
                        else {
                            listener.updateFailed(buildError(task.getException(), false));
                        }
                    }

                });
    }

    @Override
    public void updateEmail(String newEmailAddress, AuthenticationManager.UpdateEmailListener listener) {
        // Does not call setup. ERROR_REQUIRES_RECENT_LOGIN has no case in buildError, so that
        // failure arrives as authUnexpectedError.
        FirebaseAuth.getInstance().getCurrentUser().updateEmail(newEmailAddress)
                .addOnCompleteListener(task -> {
                    if (listener != null) {
                        if (task.isSuccessful()) {
                            listener.handleSuccess();
                        }
                        else {
                            listener.handleFailure(buildError(task.getException(), false));
                        }
                    }
                });
    }

    @Override
    public void deleteUserAccount(AuthenticationManager.DeleteUserAccountListener listener) {
        // Deletes the signed-in Firebase account. Any failure code without a case in buildError is
        // reported as authUnexpectedError.
        FirebaseAuth.getInstance().getCurrentUser()
                .delete()
                .addOnCompleteListener(task -> {
                    if (listener != null) {
                        if (task.isSuccessful()) {
                            listener.handleSuccess();
                        }
                        else {
                            listener.handleFailure(buildError(task.getException(), false));
                        }
                    }
                });
    }

    @Override
    public void updateEvoualaServerNameForUser(AuthenticatedUser currentUser, String evoualaServerName) {
        // Acts only on this class's user type, and only when the server name actually changes. The
        // file is then rewritten from the in-memory values, so other cached claims persist.
        if(currentUser != null && currentUser instanceof AuthenticatedUserImpl
        && !Objects.equals(currentUser.getEvoualaServerName(), evoualaServerName)) {
            ((AuthenticatedUserImpl)currentUser).setEvoualaServerName(evoualaServerName);

            // Rebuilds the roles slot as a bracketed, comma-joined list of each role's getRole()
            // text. For example admin and user give [admin,user], and null or empty roles give [].
            StringBuilder claimBuilder = new StringBuilder("[");
            List<UserRole> roles = currentUser.getRoles();
            if(roles != null) {
                for(int i=0; i<roles.size(); i++) {
                    UserRole role = roles.get(i);
                    claimBuilder.append(role.getRole());
                    if(i < roles.size()-1) {
                        claimBuilder.append(",");
                    }
                }
            }
            claimBuilder.append("]");

            // Null or empty domains give "". As the final field, String.split drops it on load, so
            // the domain list is not restored from the file.
            StringBuilder customAuthSecuredDomainsBuilder = new StringBuilder();
            List<String> customAuthSecuredDomains = currentUser.getCustomAuthSecuredDomains();
            if(customAuthSecuredDomains != null) {
                for(int i=0; i<customAuthSecuredDomains.size(); i++) {
                    String customAuthSecuredDomain = customAuthSecuredDomains.get(i);
                    customAuthSecuredDomainsBuilder.append(customAuthSecuredDomain);
                    if(i < customAuthSecuredDomains.size()-1) {
                        customAuthSecuredDomainsBuilder.append(",");
                    }
                }
            }

            // evoualaPassword is not part of the file, the same as when saving from
            // refreshUserClaims.
            saveClaimsLocally(currentUser.getUID(), claimBuilder.toString(), currentUser.getEvoualaAuthToken(), currentUser.getEvoualaServerName(),
                    currentUser.getEvoualaJWTToken(), currentUser.getEvoualaUserId(), currentUser.getCustomAuthUserName(), currentUser.getCustomAuthPassword(), currentUser.getEvoualaUsername()
            , currentUser.getCustomAuthIdToken(), currentUser.getCustomAuthAccessToken(), currentUser.getCustomAuthAudience(), currentUser.getCustomAuthRefreshToken(), customAuthSecuredDomainsBuilder.toString());

        }
    }

    @Override
    public void updateUserClaims() {

        // Starts an online claim refresh for the current user. As in the listener's online path,
        // userLoadedListener is called when it finishes.
        refreshUserClaims(loggedUser, auth);
    }

    /**
     * Wraps a FirebaseUser. UID, name, email and the anonymous flag are read live from that user.
     * Roles, tokens and custom auth values are held in memory and filled by the claim loaders and
     * the custom-token sign-in.
     */
    private static class AuthenticatedUserImpl implements AuthenticatedUser {

        private String photoUrl;
        private List<UserRole> roles;
        private String evoualaAuthToken;
        private String evoualaServerName;
        private String evoualaUsername;
        private String evoualaPassword;
        private String evoualaJWTToken;
        private String evoualaUserId;
        private String customAuthUsername;
        private String customAuthPassword;
        private String customAuthIdToken;
        private String customAuthAccessToken;
        private String customAuthRefreshToken;
        private String customAuthAudience;
        private List<String> customAuthSecuredDomains;
        private FirebaseUser user;

        public AuthenticatedUserImpl(FirebaseUser user) {
            this.user = user;
        }

        @Override
        public String getUID() {

            return user.getUid();
        }

        @Override
        public String getDisplayName() {

            if (user != null) {
                // Falls back to the email when the display name is null or empty.
                return (user.getDisplayName() != null && !user.getDisplayName().equals("")) ? user.getDisplayName() : user.getEmail();
            }
            else {

                return null;
            }
        }

        @Override
        public String getEmail() {

            return user != null ? user.getEmail() : null;
        }

        @Override
        public String getPhotoUrl() {

            // A photo URL set from a Facebook Graph response takes precedence over the one
            // Firebase holds.
            if (photoUrl != null) {
                return photoUrl;
            }
            else {
                if (user != null) {
                    Uri url = user.getPhotoUrl();
                    return url != null ? url.toString() : null;
                }
                else {
                    return null;
                }
            }
        }

        public void setPhotoUrl(String photoUrl) {
            this.photoUrl = photoUrl;
        }

        @Override
        public boolean isAnonymous() {

            // A wrapper without a Firebase user is treated as anonymous.
            return user != null ? user.isAnonymous() : true;
        }

        @Override
        public List<UserRole> getRoles() {
            // Null until a claim load sets it. An online refresh always sets a list, which may be
            // empty.
            return roles;
        }

        public void setRoles(List<UserRole> roles) {
            this.roles = roles;
        }

        @Override
        public String getEvoualaAuthToken() {
            return evoualaAuthToken;
        }

        public void setEvoualaAuthToken(String evoualaAuthToken) {
            this.evoualaAuthToken = evoualaAuthToken;
        }

        @Override
        public String getEvoualaServerName() {
            return evoualaServerName;
        }

        public void setEvoualaServerName(String evoualaServerName) {
            this.evoualaServerName = evoualaServerName;
        }

        @Override
        public String getEvoualaUsername() {
            return evoualaUsername;
        }

        public void setEvoualaUsername(String evoualaUsername) {
            this.evoualaUsername = evoualaUsername;
        }

        @Override
        public String getEvoualaPassword() {
            return evoualaPassword;
        }

        public void setEvoualaPassword(String evoualaPassword) {
            this.evoualaPassword = evoualaPassword;
        }

        @Override
        public String getEvoualaJWTToken() {
            return evoualaJWTToken;
        }

        public void setEvoualaJWTToken(String evoualaJWTToken) {
            this.evoualaJWTToken = evoualaJWTToken;
        }

        @Override
        public String getEvoualaUserId() {
            return evoualaUserId;
        }

        public void setEvoualaUserId(String evoualaUserId) {
            this.evoualaUserId = evoualaUserId;
        }

        @Override
        public String getCustomAuthUserName() {
            return customAuthUsername;
        }

        /**
         * The parameter name customAuthUntil carries the custom auth username, matching the claim
         * read in refreshUserClaims.
         */
        public void setCustomAuthUsername(String customAuthUntil) {
            this.customAuthUsername = customAuthUntil;
        }

        @Override
        public String getCustomAuthPassword() {
            return customAuthPassword;
        }

        public void setCustomAuthPassword(String customAuthPassword) {
            this.customAuthPassword = customAuthPassword;
        }

        @Override
        public String getCustomAuthIdToken() {
            return customAuthIdToken;
        }

        public void setCustomAuthIdToken(String customAuthIdToken) {
            this.customAuthIdToken = customAuthIdToken;
        }

        @Override
        public String getCustomAuthAccessToken() {
            return customAuthAccessToken;
        }

        public void setCustomAuthAccessToken(String customAuthAccessToken) {
            this.customAuthAccessToken = customAuthAccessToken;
        }

        @Override
        public String getCustomAuthRefreshToken() {
            return customAuthRefreshToken;
        }

        public void setCustomAuthRefreshToken(String customAuthRefreshToken) {
            this.customAuthRefreshToken = customAuthRefreshToken;
        }

        @Override
        public String getCustomAuthAudience() {
            return customAuthAudience;
        }

        public void setCustomAuthAudience(String customAuthAudience) {
            this.customAuthAudience = customAuthAudience;
        }

        @Override
        public List<String> getCustomAuthSecuredDomains() {
            // Null when no customAuthSecuredDomains claim or cached slot has been applied.
            return customAuthSecuredDomains;
        }

        public void setCustomAuthSecuredDomains(List<String> customAuthSecuredDomains) {
            this.customAuthSecuredDomains = customAuthSecuredDomains;
        }
    }

}
