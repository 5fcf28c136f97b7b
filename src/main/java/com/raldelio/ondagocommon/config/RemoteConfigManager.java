/*
 * Loads remote configuration values through a RemoteConfigSystem and hands them to callers as data
 * objects. The constructor registers a default for every key and records the current time as the
 * last update, so no fetch happens until the expiration time has passed. Each public getter sends
 * its callback through call(). call() refetches when the cached values are older than 30 seconds
 * in a dev environment or 12 hours otherwise, then lets the system run the callback, which reads
 * strings through getStringConfig. Localized keys are formed by appending an underscore and the
 * locale to a base key.
 */
package com.raldelio.ondagocommon.config;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.config.data.ContributeToOndagoRemoteData;
import com.raldelio.ondagocommon.config.data.ExternalFileUrlsRemoteData;
import com.raldelio.ondagocommon.error.OndagoError;

import java.util.HashMap;
import java.util.Map;

/**
 * An object that provides several methods to load remote configuration data.
 */
public class RemoteConfigManager {

    private static final String CONTRIBUTE_TO_ONDAGO_BACKGROUND_URL = "contribute_to_ondago_background_url";
    private static final String CONTRIBUTE_TO_ONDAGO_MESSAGE = "contribute_to_ondago_message";
    private static final String CONTRIBUTE_TO_ONDAGO_TITLE = "contribute_to_ondago_title";
    private static final String CONTRIBUTE_TO_ONDAGO_URL = "contribute_to_ondago_url";
    private static final String CONTRIBUTE_TO_ONDAGO_LEARN_MORE_URL = "contribute_to_ondago_learn_more_url";
    private static final String EXTERNAL_FILE_URL_CATEGORIES = "external_file_url_categories";
    /**
     * 30000 ms, that is 30 seconds between fetches when the environment is dev.
     */
    private static final int DEV_EXPIRATION_DURATION = 30000;
    private static final int PROD_EXPIRATION_DURATION = 43200000; // 12h

    private final RemoteConfigSystem system;
    private final Environment environment;

    /**
     * Milliseconds since the epoch; moved forward only when a fetch succeeds.
     */
    private long lastUpdateTimestamp;

    public RemoteConfigManager(RemoteConfigSystem system, Environment environment){
        this.system = system;
        this.environment = environment;
        // Default values
        Map<String, Object> defaultValues = new HashMap<>();
        // The $MAIN_REPOSITORY and $API_VERSION markers are stored as written; getStringConfig
        // does not replace them.
        defaultValues.put(CONTRIBUTE_TO_ONDAGO_BACKGROUND_URL, "$MAIN_REPOSITORY/$API_VERSION/assets/backgrounds/contribute_to_ondago_background.jpg");
        // Only the en and fr locales get defaults here, with keys such as
        // contribute_to_ondago_title_en.
        defaultValues.put(CONTRIBUTE_TO_ONDAGO_TITLE+"_en","CONTRIBUTE\nto ONDAGO\ndevelopment");
        defaultValues.put(CONTRIBUTE_TO_ONDAGO_TITLE+"_fr","PARTICIPEZ\nau d\u00e9veloppement\nD'ONDAGO");
        defaultValues.put(CONTRIBUTE_TO_ONDAGO_MESSAGE+"_en","You will participate to the development of the world most advanced platform for publishing interactive maps.\n\nClick on \"Contribute\" button to get more details.");
        defaultValues.put(CONTRIBUTE_TO_ONDAGO_MESSAGE+"_fr","Vous participerez au d\u00e9veloppement de la plateforme de publication de cartes interactives la plus \u00e9volu\u00e9e et compl\u00e8te au monde.\n\nCliquez sur le bouton \"Contribuer\" pour en savoir plus.");
        defaultValues.put(CONTRIBUTE_TO_ONDAGO_URL+"_en","http://www.studio.example/en/contribute/");
        defaultValues.put(CONTRIBUTE_TO_ONDAGO_URL+"_fr","http://www.studio.example/fr/contribuer/");
        defaultValues.put(EXTERNAL_FILE_URL_CATEGORIES, "$MAIN_REPOSITORY/$API_VERSION/categories.json");
        defaultValues.put(CONTRIBUTE_TO_ONDAGO_LEARN_MORE_URL+"_en","http://www.studio.example/en/contribute/");
        defaultValues.put(CONTRIBUTE_TO_ONDAGO_LEARN_MORE_URL+"_fr","http://www.studio.example/fr/contribuer/");
        system.setDefaultValues(defaultValues);
        // Counting from construction means the first calls within the expiration time use the
        // defaults or cached values without fetching.
        lastUpdateTimestamp = System.currentTimeMillis();
    }

    /**
     * For locale "fr" the localized fields are read from keys ending in _fr, while the background
     * URL has a single key for all locales. A null callback still goes through call(), so a due
     * fetch is still made.
     */
    public void getContributeToOndagoData(String locale, final RemoteConfigCallback<ContributeToOndagoRemoteData> callback){
        call(new RemoteConfigSystem.RemoteConfigSystemCallback() {
            @Override
            public void onReady() {
                if(callback != null) {
                    String backgroundUrl = getContributeToOndagoBackgroundUrl();
                    String title = getContributeToOndagoTitle(locale);
                    String message = getContributeToOndagoMessage(locale);
                    String url = getContributeToOndagoUrl(locale);
                    String learnMoreUrl = getContributeToOndagoLearnMoreUrl(locale);
                    ContributeToOndagoRemoteData data = new ContributeToOndagoRemoteData(backgroundUrl,title,message,url,learnMoreUrl);
                    callback.handleSuccess(data);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if(callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    public void getExternalFileUrls(final RemoteConfigCallback<ExternalFileUrlsRemoteData> callback){
        call(new RemoteConfigSystem.RemoteConfigSystemCallback() {
            @Override
            public void onReady() {
                if(callback != null) {
                    String categoriesUrl = getStringConfig(EXTERNAL_FILE_URL_CATEGORIES);
                    ExternalFileUrlsRemoteData data = new ExternalFileUrlsRemoteData(categoriesUrl);
                    callback.handleSuccess(data);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if(callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Example in production: last update at 0 and a call at 43200001 ms gives a difference above
     * 43200000, so values are fetched first. At exactly 43200000 the cache is still used, because
     * the test is strictly greater.
     */
    private void call(final RemoteConfigSystem.RemoteConfigSystemCallback callback){
        long expirationDuration = environment.isDev() ? DEV_EXPIRATION_DURATION : PROD_EXPIRATION_DURATION;
        final long currentTime = System.currentTimeMillis();
        if((currentTime - lastUpdateTimestamp) > expirationDuration){
            system.fetchValues(new RemoteConfigSystem.RemoteConfigSystemCallback() {
                @Override
                public void onReady() {
                    system.call(callback);
                    // The stored time is the moment call() started, not the moment the fetch
                    // finished.
                    lastUpdateTimestamp = currentTime;
                }

                @Override
                public void handleFailure(OndagoError error) {
                    // Fall back on the previously cached values
                    system.call(callback);
                }
            });
        } else {
            system.call(callback);
        }
    }

    private String getContributeToOndagoBackgroundUrl(){
        return getStringConfig(CONTRIBUTE_TO_ONDAGO_BACKGROUND_URL);
    }

    private String getContributeToOndagoTitle(String locale){
        return getStringConfig(CONTRIBUTE_TO_ONDAGO_TITLE + "_" + locale);
    }

    private String getContributeToOndagoMessage(String locale){
        return getStringConfig(CONTRIBUTE_TO_ONDAGO_MESSAGE + "_" + locale);
    }

    private String getContributeToOndagoUrl(String locale){
        return getStringConfig(CONTRIBUTE_TO_ONDAGO_URL + "_" + locale);
    }

    private String getContributeToOndagoLearnMoreUrl(String locale){
        return getStringConfig(CONTRIBUTE_TO_ONDAGO_LEARN_MORE_URL + "_" + locale);
    }

    private String getStringConfig(String key){
        String value = system.getStringConfig(key);
        // A null value is returned as is. In the replacement the backslash escapes the newline
        // that follows it, so each match becomes one line break, and defaults that already hold
        // real line breaks pass through unchanged.
        if(value != null){
            // Turn escaped "\n" sequences into real line breaks
            value = value.replaceAll("\\\\n", "\\\n");
        }
        return value;
    }

    /**
     * Receives a getter's outcome: handleSuccess with the built data, or handleFailure with the
     * error passed on by the system callback.
     */
    public interface RemoteConfigCallback<DATA> {
        public void handleSuccess(DATA data);
        public void handleFailure(OndagoError error);
    }
}
