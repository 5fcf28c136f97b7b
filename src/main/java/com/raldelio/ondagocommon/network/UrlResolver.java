/*
 * Expands placeholder tokens in URL templates into values taken from the environment, the settings
 * manager and the AWS mobile manager. initInstance creates the single shared instance and
 * getInstance returns it. resolve passes a template through a fixed chain of single-token
 * replacements, each of which delegates to replaceToken, and then collapses doubled slashes. A
 * token whose value is null stays in the output as it is, except the operating system token, which
 * is removed.
 */
package com.raldelio.ondagocommon.network;

import com.amazonaws.AWSMobileManager;
import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.settings.SettingsManager;

@Deprecated
public class UrlResolver {

    /**
     * Tokens are matched as literal text, not as regular expressions, so the leading dollar sign
     * needs no escaping, and every occurrence in a template is replaced.
     */
    public static final String TOKEN_MOBILE_SERVER_URL = "$ONDAGO_SERVER_URL";

    public static final String TOKEN_APPLICATION_LANGUAGE = "$APPLICATION_LANGUAGE";
    public static final String TOKEN_CONTENT_LANGUAGE = "$CONTENT_LANGUAGE";
    public static final String TOKEN_DISPLAY_LANGUAGE = "$DISPLAY_LANGUAGE";

    public static final String TOKEN_STATIC_ASSETS_URL = "$STATIC_ASSETS_URL";

    public static final String TOKEN_DEPLOYMENT_PLATFORM = "$DEPLOYMENT_PLATFORM";
    public static final String TOKEN_OPERATING_SYSTEM = "$OPERATING_SYSTEM";
    public static final String TOKEN_FORMAT_VERSION = "$FORMAT_VERSION";
    public static final String TOKEN_FILE_STORAGE_REMOTE_URL = "$FILE_STORAGE_REMOTE_URL";

    public static final String TOKEN_MAIN_REPOSITORY = "$MAIN_REPOSITORY";

    public static final String TOKEN_API_VERSION = "$API_VERSION";


    /**
     * Null until initInstance runs, so getInstance returns null before then; each later
     * initInstance call replaces the shared instance.
     */
    private static UrlResolver instance;

    public static void initInstance(Environment environment, SettingsManager settingsManager, AWSMobileManager awsMobileManager){
        instance = new UrlResolver(environment, settingsManager, awsMobileManager);
    }

    public static UrlResolver getInstance(){
        return instance;
    }

    private Environment environment;
    private SettingsManager settingsManager;
    private AWSMobileManager awsMobileManager;

    private UrlResolver(Environment environment, SettingsManager settingsManager, AWSMobileManager awsMobileManager){
        this.environment = environment;
        this.settingsManager = settingsManager;
        this.awsMobileManager = awsMobileManager;
    }

    public String resolve(String url){
        if(url == null){
            return null;
        }
        return replaceStaticAssetsUrl(
                replaceAPIVersion(
                    replaceDisplayLanguageToken(
                    replaceContentLanguageToken(
                    replaceApplicationLanguageToken(
                    replaceMobileServerUrl(
                    replaceDeploymentPlatformToken(
                    replaceOperatingSystemToken(
                    replaceFormatVersionToken(
                    replaceFileStorageRemoteUrlToken(
                    replaceMainRepositoryToken(url)))))))))))
                .replaceAll("(?<!:)//", "/");
    }

    private String replaceMainRepositoryToken(String url) {
        return this.replaceToken(url,
                TOKEN_MAIN_REPOSITORY, awsMobileManager.getMainRepositoryUrlPrefix());
    }

    private String replaceFileStorageRemoteUrlToken(String url) {
        return this.replaceToken(url,
                TOKEN_FILE_STORAGE_REMOTE_URL, environment.fileStorageRemoteUrl());
    }

    private String replaceFormatVersionToken(String url) {
        // String.valueOf never returns null, so unlike most tokens the format version token is
        // always replaced.
        return this.replaceToken(url,
                TOKEN_FORMAT_VERSION, String.valueOf(environment.supportedFormat()));
    }

    private String replaceOperatingSystemToken(String url) {
        // Unlike the other tokens, a null operating system erases the token:
        // "base/$OPERATING_SYSTEM/file" turns into "base//file", which the slash collapse in
        // resolve reduces to "base/file".
        return this.replaceToken(url,
                TOKEN_OPERATING_SYSTEM, environment.operatingSystem() != null ? environment.operatingSystem().toString() : "");
    }

    private String replaceDeploymentPlatformToken(String url) {
        return this.replaceToken(url,
                TOKEN_DEPLOYMENT_PLATFORM, environment.deploymentPlatform());
    }

    private String replaceMobileServerUrl(String url) {
        return this.replaceToken(url,
                TOKEN_MOBILE_SERVER_URL, environment.mobileServerBaseUrl());
    }

    private String replaceApplicationLanguageToken(String url){
        return replaceToken(url, TOKEN_APPLICATION_LANGUAGE, settingsManager.getApplicationLanguage());
    }

    private String replaceContentLanguageToken(String url){
        return replaceToken(url, TOKEN_CONTENT_LANGUAGE,settingsManager.getContentLanguage());
    }

    private String replaceDisplayLanguageToken(String url){
        return replaceToken(url, TOKEN_DISPLAY_LANGUAGE,settingsManager.getContentDisplayLanguage());
    }

    private String replaceAPIVersion(String url){
        return replaceToken(url, TOKEN_API_VERSION, environment.apiVersion());
    }

    private String replaceStaticAssetsUrl(String url){
        return replaceToken(url, TOKEN_STATIC_ASSETS_URL, environment.staticAssetsUrl());
    }



    /**
     * A null replacement returns the input unchanged and leaves the token in place. url must be
     * non-null, which resolve ensures by returning early for a null template.
     */
    private String replaceToken(String url, String token, String replacement){
        if(replacement == null){
            return url;
        }
        return url.replace(token, replacement);
    }

}
