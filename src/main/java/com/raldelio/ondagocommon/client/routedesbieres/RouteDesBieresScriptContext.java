/*
 * Fills a script context with values for a beer-route contest: localized texts for save outcomes
 * and the signed-in user's visit counts for tracked map objects. setup must run first to store the
 * managers, and then prepare submits one task to the async manager. The task loads the user's
 * information, reads the bundle's client configuration from Firebase, and writes the results with
 * addValue. Every path through the task, success or failure, ends in setCompleted(true), and
 * onPostExecute passes readiness on to the caller's callback. On failure paths nothing is added.
 */
package com.raldelio.ondagocommon.client.routedesbieres;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerSyncTask;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirebaseQuery;
import com.raldelio.ondagocommon.database.firebase.FirebaseQueryBuilder;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.user.MapObjectVisit;
import com.raldelio.ondagocommon.model.user.UserInformation;
import com.raldelio.ondagocommon.script.ScriptContext;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.user.UserManager;
import com.raldelio.ondagocommon.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

public class RouteDesBieresScriptContext extends ScriptContext {
    /**
     * Used only as the child key under "clientConfig" in the Firebase read.
     */
    private String mapBundleId;
    private AsyncManager asyncManager;
    private AuthenticationManager authenticationManager;
    private FirebaseManager firebaseManager;
    private SettingsManager settingsManager;
    private UserManager userManager;

    /**
     * Must be called before prepare, which reads every field set here without null checks.
     */
    public void setup(String mapBundleId, AsyncManager asyncManager, AuthenticationManager authenticationManager, UserManager userManager, FirebaseManager firebaseManager, SettingsManager settingsManager) {
        this.mapBundleId = mapBundleId;
        this.asyncManager = asyncManager;
        this.authenticationManager = authenticationManager;
        this.userManager = userManager;
        this.firebaseManager = firebaseManager;
        this.settingsManager = settingsManager;
    }

    @Override
    protected void prepare(final ScriptContextCallback callback) {
        asyncManager.executeInParallel(new AsyncManager.BatchCallback() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute() {
                // A null callback is allowed; the batch still runs.
                if (callback != null) {
                    callback.handleContextReady();
                }
            }
        }, new AsyncManagerSyncTask() {
            @Override
            protected void doExecute() {
                // With no signed-in user, the task completes at once with no values added.
                AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
                if (authenticatedUser != null) {
                    userManager.loadUserInformation(authenticatedUser.getUID(), new UserManager.LoadUserInformationCallback() {
                        @Override
                        public void handleFailure(OndagoError error) {
                            // If the user information cannot be loaded, neither the texts nor the
                            // counts are added.
                            setCompleted(true);
                        }

                        @Override
                        public void handleSuccess(final UserInformation userInformation) {

                            // Builds a one-time read of the "clientConfig" child for this bundle,
                            // with the keepLocalCopy flag set.
                            FirebaseQuery query = FirebaseQueryBuilder.create()
                                    .readOnce(true)
                                    .keepLocalCopy(true)
                                    .readChild("clientConfig")
                                    .readChild(mapBundleId)
                                    .build();

                            firebaseManager.executeForRead(query, new FirebaseManager.FirebaseManagerReadCallback() {
                                @Override
                                public void handleReadFailed(OndagoError error) {
                                    // A failed read completes the task with no values added.
                                    setCompleted(true);
                                }

                                @Override
                                public void handleDataChanged(JSON rootValue) {
                                    List<String> trackedMapObjectIds = new ArrayList<>();

                                    // These locals shadow the field: the visit lookups use the
                                    // "mapBundleId" and "mapId" found in the config itself, not
                                    // the id used for the query.
                                    String mapBundleId = null;
                                    String mapId = null;

                                    // A null or non-map root leaves both ids null, so no texts are
                                    // added and the visit section below is skipped.
                                    if (rootValue != null && rootValue instanceof JSONMap) {
                                        JSONMap jsonClientConfig = (JSONMap) rootValue;

                                        mapBundleId = jsonClientConfig.getString("mapBundleId");
                                        mapId = jsonClientConfig.getString("mapId");

                                        // The display language chooses one string from each
                                        // per-language map that getStringForLocale is given.
                                        String contentDisplayLanguage = settingsManager.getContentDisplayLanguage();

                                        JSONMap contestThankYouTitle = jsonClientConfig.getMap("contestThankYouTitle");
                                        String contestThankYouTitleForLocale = JSONUtils.getStringForLocale(contestThankYouTitle, contentDisplayLanguage);

                                        JSONMap contestThankYouMessage = jsonClientConfig.getMap("contestThankYouMessage");
                                        String contestThankYouMessageForLocale = JSONUtils.getStringForLocale(contestThankYouMessage, contentDisplayLanguage);

                                        addValue("dynamic_view_save_completed_title", contestThankYouTitleForLocale);
                                        addValue("dynamic_view_save_completed_content", contestThankYouMessageForLocale);

                                        JSONMap contestFailSaveTitle = jsonClientConfig.getMap("contestFailSaveTitle");
                                        String contestFailSaveTitleForLocale = JSONUtils.getStringForLocale(contestFailSaveTitle, contentDisplayLanguage);

                                        JSONMap contestFailSaveMessage = jsonClientConfig.getMap("contestFailSaveMessage");
                                        String contestFailSaveMessageForLocale = JSONUtils.getStringForLocale(contestFailSaveMessage, contentDisplayLanguage);

                                        addValue("dynamic_view_save_failed_title", contestFailSaveTitleForLocale);
                                        addValue("dynamic_view_save_failed_content", contestFailSaveMessageForLocale);

                                        JSONMap contestMissingFieldTitle = jsonClientConfig.getMap("contestMissingFieldTitle");
                                        String contestMissingFieldTitleForLocale = JSONUtils.getStringForLocale(contestMissingFieldTitle, contentDisplayLanguage);

                                        JSONMap contestMissingFieldMessage = jsonClientConfig.getMap("contestMissingFieldMessage");
                                        String contestMissingFieldMessageForLocale = JSONUtils.getStringForLocale(contestMissingFieldMessage, contentDisplayLanguage);

                                        addValue("dynamic_view_save_missing_mandatory_field_title", contestMissingFieldTitleForLocale);
                                        addValue("dynamic_view_save_missing_mandatory_field_content", contestMissingFieldMessageForLocale);

                                        // A missing "trackedMapObjects" list leaves the id list
                                        // empty, so only nbTotalBreweries = 0 is written.
                                        JSONList trackedMapObjects = jsonClientConfig.getList("trackedMapObjects");
                                        if (trackedMapObjects != null) {
                                            for (String mapObjectId : trackedMapObjects.toStringList()) {
                                                trackedMapObjectIds.add(mapObjectId);
                                            }
                                        }
                                    }

                                    // Counts are written only when the config names both the
                                    // bundle and the map.
                                    if (mapBundleId != null && mapId != null) {
                                        int nbBreweriesVisited = 0;
                                        for (String trackedMapObjectId : trackedMapObjectIds) {
                                            MapObjectVisit mapObjectVisit = userInformation.getMapObjectVisit(mapBundleId, mapId, trackedMapObjectId);
                                            // Writes "visit_<id>" as the visit count, or 0 when
                                            // there is no visit record; for example, id "x1" with
                                            // 3 visits gives visit_x1 = 3.
                                            RouteDesBieresScriptContext.this.addValue("visit_" + trackedMapObjectId, mapObjectVisit == null ? 0 : mapObjectVisit.getNbVisits());

                                            // An object counts as visited only if it has at least
                                            // one visit.
                                            if (mapObjectVisit != null && mapObjectVisit.getNbVisits() > 0) {
                                                nbBreweriesVisited++;
                                            }

                                            // Written on every pass, each time overwriting the
                                            // running total, so the last pass leaves the final
                                            // count. Example: visits 2, 0, 1 give
                                            // nbBreweriesVisited = 2 and nbTotalBreweries = 3. If
                                            // there are no tracked ids, this key is never set.
                                            RouteDesBieresScriptContext.this.addValue("nbBreweriesVisited", nbBreweriesVisited);
                                        }

                                        RouteDesBieresScriptContext.this.addValue("nbTotalBreweries", trackedMapObjectIds.size());
                                    }

                                    // Runs whether or not the config was usable, so the task still
                                    // completes.
                                    setCompleted(true);
                                }
                            });
                        }
                    });
                } else {
                    setCompleted(true);
                }

            }
        });
    }
}
