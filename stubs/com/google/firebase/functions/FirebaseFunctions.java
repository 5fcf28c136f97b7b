// Stand-in for com.google.firebase.functions.FirebaseFunctions of the unserved firebase-functions
// library. Cloud Functions cannot run here: each callable function the app calls is done locally,
// its result computed from the call's parameters and the stand-in's data (see
// com.google.firebase.local.LocalFirebase). A function it does not know fails with "NOT_FOUND".
//
// Data functions, which read the local Firestore (FirebaseFirestore) as the server functions do:
// - loadMapObjectHTMLReport {publisherId, mapObjectId}: {"html"} an HTML report of the document
//   publishers/<publisherId>/mapObjects/<mapObjectId> (name, description, position); NOT_FOUND
//   when there is no such object.
// - sendMapObjectHTMLReport {publisherId, mapObjectId, email, preferredLanguage}: the same report,
//   with the texts in that language, is sent: it is written to the "mail" collection ({to, message:
//   {subject, html}}); answers {"sent": true}.
// - loadLegacyCatalogMapBundles, loadLegacyCatalogMapBundleSections (no parameters): the documents
//   of the collections "legacyCatalogMapBundles" and "legacyCatalogMapBundleSections" that are
//   open to the signed-in user (no "userIds" field, or one that holds the user's uid).
// - getUserAuthServerMapping {username}: {"username", "evoualaServerUrl"} the Evouala server that
//   holds that user's account (sign-in data below), or null when none does.
// Sign-in functions, a plain sign-in service whose accounts are the seed's "functions" section:
//   "functions": {
//     "evoualaServers": {"<serverName>": {"users": {"<username>": {"password", "token", "uid"?, "id"?}}}},
//     "customAuthServices": {"<serviceId>": {"users": {"<username>": {"password", "uid",
//                                                     "accessToken", "refreshToken"}}}}
//   }
// - authenticateUserToEvoualaServer {evoualaServerName, username, password} or {evoualaServerName,
//   token}: {"authToken"} a custom token (unsigned JWT) of the user ("uid", default
//   "evouala-<username>") with the claims evoualaToken, evoualaServerName, evoualaUsername and
//   evoualaUserId (the account's "id", when it has one). The token is the account's: the Evouala
//   server that the settings point at this machine (stubs/localserver/EvoualaServer) accepts it
//   when its own account data (stubs/server/evouala/users.json) holds the same token.
// - authenticateUserToCustomAuthServer {serviceId, username, password} or {serviceId, username,
//   accessToken, authToken}: {"authToken"} a custom token of the user with the claims
//   customAuthUsername, customAuthPassword, customAuthAccessToken and customAuthRefreshToken.
// - validateCustomAuthAccessToken {serviceId, accessToken}: {"isValid"} whether an account of the
//   service holds that access token.
// - refreshAuthenticationToken {serviceId, username, password, refreshToken, accessToken}: the
//   account gets a new access token; answers {"authToken"} as above.
// - deleteUserAccountWithUserId {serviceId, userId}: removes the account with that uid; {"deleted": true}.
// An unknown server, service, user or a wrong password/token is refused with "UNAUTHENTICATED" (the
// account data lives in memory, from the seed, for the life of the instance).
package com.google.firebase.functions;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.local.LocalFirebase;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseFunctions {

    private static FirebaseFunctions instance;

    /** The sign-in service's accounts: the seed's "functions" section, read at the first call. */
    private Map<String, Object> accounts;

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) {
            instance = new FirebaseFunctions();
        }
        return instance;
    }

    private FirebaseFunctions() {
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    synchronized Task<HttpsCallableResult> call(String name, Object data) {
        Map<String, Object> params = data instanceof Map ? LocalFirebase.asMap(LocalFirebase.normalize(data)) : new LinkedHashMap<String, Object>();
        try {
            return Tasks.forResult(new HttpsCallableResult(run(name, params)));
        } catch (FirebaseException e) {
            return Tasks.forException(e);
        }
    }

    private Object run(String name, Map<String, Object> params) throws FirebaseException {
        switch (name) {
            case "loadMapObjectHTMLReport":
                return result("html", report(text(params, "publisherId"), text(params, "mapObjectId"), "en"));
            case "sendMapObjectHTMLReport":
                return sendReport(params);
            case "loadLegacyCatalogMapBundles":
                return catalog("legacyCatalogMapBundles");
            case "loadLegacyCatalogMapBundleSections":
                return catalog("legacyCatalogMapBundleSections");
            case "getUserAuthServerMapping":
                return authServerMapping(text(params, "username"));
            case "authenticateUserToEvoualaServer":
                return authenticateToEvouala(params);
            case "authenticateUserToCustomAuthServer":
                return authenticateToCustomAuth(params);
            case "validateCustomAuthAccessToken":
                return result("isValid", findAccount(service(params), "accessToken", text(params, "accessToken")) != null);
            case "refreshAuthenticationToken":
                return refresh(params);
            case "deleteUserAccountWithUserId":
                return deleteAccount(params);
            default:
                throw new FirebaseException("NOT_FOUND: no function " + name);
        }
    }

    // Data functions

    private String report(String publisherId, String mapObjectId, String language) throws FirebaseException {
        Map<String, Object> object = document("publishers/" + publisherId + "/mapObjects/" + mapObjectId);
        if (object == null) {
            throw new FirebaseException("NOT_FOUND: no map object " + mapObjectId + " for the publisher " + publisherId);
        }
        StringBuilder html = new StringBuilder("<html><body><h1>").append(escape(localized(object.get("name"), language))).append("</h1>");
        String description = localized(object.get("description"), language);
        if (!description.isEmpty()) {
            html.append("<p>").append(escape(description)).append("</p>");
        }
        if (object.get("latLong") instanceof Map) {
            Map<String, Object> latLong = LocalFirebase.asMap(object.get("latLong"));
            html.append("<p>").append(latLong.get("latitude")).append(", ").append(latLong.get("longitude")).append("</p>");
        }
        return html.append("</body></html>").toString();
    }

    private Object sendReport(Map<String, Object> params) throws FirebaseException {
        String email = text(params, "email");
        if (email == null || !email.contains("@")) {
            throw new FirebaseException("INVALID_ARGUMENT: no e-mail address to send the report to");
        }
        String language = params.get("preferredLanguage") != null ? text(params, "preferredLanguage") : "en";
        String html = report(text(params, "publisherId"), text(params, "mapObjectId"), language);
        Map<String, Object> object = document("publishers/" + text(params, "publisherId") + "/mapObjects/" + text(params, "mapObjectId"));
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("subject", localized(object.get("name"), language));
        message.put("html", html);
        Map<String, Object> mail = new LinkedHashMap<>();
        mail.put("to", email);
        mail.put("message", message);
        FirebaseFirestore.getInstance().document("mail/" + UUID.randomUUID()).set(mail);
        return result("sent", true);
    }

    private List<Object> catalog(String collection) throws FirebaseException {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        List<Object> entries = new ArrayList<>();
        for (DocumentSnapshot document : FirebaseFirestore.getInstance().collection(collection).get().getResult().getDocuments()) {
            Map<String, Object> entry = document.getData();
            Object userIds = entry.get("userIds");
            if (!(userIds instanceof List) || (user != null && ((List<?>) userIds).contains(user.getUid()))) {
                entries.add(entry);
            }
        }
        return entries;
    }

    private Object authServerMapping(String username) {
        for (Map.Entry<String, Object> server : section("evoualaServers").entrySet()) {
            if (users(server.getValue()).containsKey(username)) {
                Map<String, Object> mapping = new LinkedHashMap<>();
                mapping.put("username", username);
                mapping.put("evoualaServerUrl", server.getKey());
                return mapping;
            }
        }
        return null;
    }

    // Sign-in functions

    private Object authenticateToEvouala(Map<String, Object> params) throws FirebaseException {
        String serverName = text(params, "evoualaServerName");
        Object server = section("evoualaServers").get(serverName);
        if (server == null) {
            throw new FirebaseException("UNAUTHENTICATED: unknown Evouala server " + serverName);
        }
        Map<String, Object> users = users(server);
        String username = text(params, "username");
        if (params.get("token") != null) {
            username = null;
            for (Map.Entry<String, Object> user : users.entrySet()) {
                if (params.get("token").equals(LocalFirebase.asMap(user.getValue()).get("token"))) {
                    username = user.getKey();
                }
            }
            if (username == null) {
                throw new FirebaseException("UNAUTHENTICATED: the token is not one of " + serverName);
            }
        } else {
            checkPassword(users, username, params.get("password"), serverName);
        }
        Map<String, Object> account = LocalFirebase.asMap(users.get(username));
        if (account.get("token") == null) {
            account.put("token", UUID.randomUUID().toString());
        }
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("evoualaToken", account.get("token"));
        claims.put("evoualaServerName", serverName);
        claims.put("evoualaUsername", username);
        if (account.get("id") != null) {
            claims.put("evoualaUserId", account.get("id"));
        }
        return result("authToken", customToken(account.get("uid") != null ? (String) account.get("uid") : "evouala-" + username, claims));
    }

    private Object authenticateToCustomAuth(Map<String, Object> params) throws FirebaseException {
        Map<String, Object> users = service(params);
        String username = text(params, "username");
        if (params.containsKey("accessToken")) {
            Map<String, Object> account = findAccount(users, "accessToken", text(params, "accessToken"));
            if (account == null || account != users.get(username)) {
                throw new FirebaseException("UNAUTHENTICATED: the access token is not the one of " + username);
            }
        } else {
            checkPassword(users, username, params.get("password"), text(params, "serviceId"));
        }
        return result("authToken", customAuthToken(username, LocalFirebase.asMap(users.get(username))));
    }

    private Object refresh(Map<String, Object> params) throws FirebaseException {
        Map<String, Object> users = service(params);
        String username = text(params, "username");
        Map<String, Object> account = findAccount(users, "refreshToken", text(params, "refreshToken"));
        if (account == null || account != users.get(username)) {
            checkPassword(users, username, params.get("password"), text(params, "serviceId"));
            account = LocalFirebase.asMap(users.get(username));
        }
        account.put("accessToken", "access-" + UUID.randomUUID());
        return result("authToken", customAuthToken(username, account));
    }

    private Object deleteAccount(Map<String, Object> params) throws FirebaseException {
        Map<String, Object> users = service(params);
        for (Map.Entry<String, Object> user : users.entrySet()) {
            if (params.get("userId") != null && params.get("userId").equals(LocalFirebase.asMap(user.getValue()).get("uid"))) {
                users.remove(user.getKey());
                return result("deleted", true);
            }
        }
        throw new FirebaseException("UNAUTHENTICATED: unknown user " + params.get("userId"));
    }

    private Map<String, Object> service(Map<String, Object> params) throws FirebaseException {
        Object service = section("customAuthServices").get(text(params, "serviceId"));
        if (service == null) {
            throw new FirebaseException("UNAUTHENTICATED: unknown sign-in service " + params.get("serviceId"));
        }
        return users(service);
    }

    private static void checkPassword(Map<String, Object> users, String username, Object password, String server) throws FirebaseException {
        Object account = users.get(username);
        if (account == null) {
            throw new FirebaseException("UNAUTHENTICATED: unknown user " + username + " on " + server);
        }
        if (password == null || !password.equals(LocalFirebase.asMap(account).get("password"))) {
            throw new FirebaseException("UNAUTHENTICATED: wrong password for " + username + " on " + server);
        }
    }

    private static Map<String, Object> findAccount(Map<String, Object> users, String field, String value) {
        for (Object account : users.values()) {
            if (value != null && value.equals(LocalFirebase.asMap(account).get(field))) {
                return LocalFirebase.asMap(account);
            }
        }
        return null;
    }

    private static String customAuthToken(String username, Map<String, Object> account) throws FirebaseException {
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("customAuthUsername", username);
        claims.put("customAuthPassword", account.get("password"));
        claims.put("customAuthAccessToken", account.get("accessToken"));
        claims.put("customAuthRefreshToken", account.get("refreshToken"));
        return customToken(account.get("uid") != null ? (String) account.get("uid") : username, claims);
    }

    /** A custom token as the sign-in stand-in (FirebaseAuth.signInWithCustomToken) reads it: an unsigned JWT. */
    private static String customToken(String uid, Map<String, Object> claims) throws FirebaseException {
        try {
            JSONObject payload = new JSONObject().put("uid", uid).put("claims", new JSONObject(claims));
            return base64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64(payload.toString()) + ".unsigned";
        } catch (JSONException e) {
            throw new FirebaseException("INTERNAL: " + e.getMessage());
        }
    }

    // Data

    private Map<String, Object> section(String name) {
        if (accounts == null) {
            accounts = LocalFirebase.seedSection("functions");
        }
        Object section = accounts.get(name);
        return section instanceof Map ? LocalFirebase.asMap(section) : new LinkedHashMap<String, Object>();
    }

    private static Map<String, Object> users(Object serverOrService) {
        Object users = LocalFirebase.asMap(serverOrService).get("users");
        return users instanceof Map ? LocalFirebase.asMap(users) : new LinkedHashMap<String, Object>();
    }

    private static Map<String, Object> document(String path) {
        return FirebaseFirestore.getInstance().document(path).get().getResult().getData();
    }

    private static String localized(Object value, String language) {
        if (value instanceof Map) {
            Map<String, Object> texts = LocalFirebase.asMap(value);
            Object text = texts.containsKey(language) ? texts.get(language) : texts.get("en");
            return text != null ? text.toString() : texts.isEmpty() ? "" : String.valueOf(texts.values().iterator().next());
        }
        return value != null ? value.toString() : "";
    }

    private static String text(Map<String, Object> params, String name) {
        Object value = params.get(name);
        return value != null ? value.toString() : null;
    }

    private static Map<String, Object> result(String key, Object value) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(key, value);
        return result;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
