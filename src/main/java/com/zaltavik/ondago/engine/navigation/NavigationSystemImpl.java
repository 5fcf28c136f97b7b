/*
 * Turns each navigation request of the NavigationSystem interface into an Android action: starting
 * an activity, showing a dialog or fragment, or opening another app through a view, send-to or
 * settings intent. Most requests build an Intent with extras and pass it to sendIntent, which
 * starts it from the current activity when there is one, and otherwise from the stored context
 * with FLAG_ACTIVITY_NEW_TASK. Requests that expect an answer go through navigateWithCallback,
 * which waits for a current activity and forwards the started screen's result to the caller's
 * callback. navigateBack closes the top screen: first a dialog held in activeDialog, else the
 * current activity with a result, else it counts the call so that checkForPendingNavigateBack can
 * replay it later. getInstance creates one object on first use and returns it afterwards, so this
 * state is shared by all callers.
 */
package com.zaltavik.ondago.engine.navigation;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.raldelio.ondagocommon.application.resource.navigation.NavigationResources;
import com.raldelio.ondagocommon.application.tutorial.WhiteLabelOpeningTutorial;
import com.raldelio.ondagocommon.application.tutorial.base.BaseTutorial;
import com.raldelio.ondagocommon.application.tutorial.base.TutorialPage;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.model.Disclaimer;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.livedata.SharedLocation;
import com.raldelio.ondagocommon.model.ui.GenericDetailConfig;
import com.raldelio.ondagocommon.model.ui.GenericListConfig;
import com.raldelio.ondagocommon.navigation.DeepLinkInfo;
import com.raldelio.ondagocommon.navigation.DeepLinkReceiver;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.navigation.NavigationSystem;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.workflow.action.SingleChoiceAction;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.activity.AboutActivity;
import com.zaltavik.ondago.activity.PrivacyPolicyActivity;
import com.zaltavik.ondago.activity.TermsOfUseActivity;
import com.zaltavik.ondago.activity.accesscode.AccessCodeListActivity;
import com.zaltavik.ondago.activity.bundlelist.downloadlist.DownloadedMapBundleListActivity;
import com.zaltavik.ondago.activity.settings.SettingsActivity;
import com.zaltavik.ondago.activity.tundra.TundraWebBrowserActivity;
import com.zaltavik.ondago.application.StartupActivity;
import com.zaltavik.ondago.application.admin.MapAdminActivity;
import com.zaltavik.ondago.application.admin.MapObjectStatusTemplateAdminActivity;
import com.zaltavik.ondago.application.admin.MapObjectStatusTemplateEditActivity;
import com.zaltavik.ondago.application.authentication.AuthenticationSelectorDialog;
import com.zaltavik.ondago.application.authentication.ChangePasswordActivity;
import com.zaltavik.ondago.application.authentication.CreateUserAccountActivity;
import com.zaltavik.ondago.application.authentication.ResetPasswordActivity;
import com.zaltavik.ondago.application.authentication.StartupAuthenticationActivity;
import com.zaltavik.ondago.application.authentication.UserAccountDetailActivity;
import com.zaltavik.ondago.application.authentication.UserLoginActivity;
import com.zaltavik.ondago.application.catalog.bundledetail.MapBundleDetailActivity;
import com.zaltavik.ondago.application.disclaimer.DisclaimerActivity;
import com.zaltavik.ondago.application.equipment.EquipmentDetailActivity;
import com.zaltavik.ondago.application.equipment.EquipmentListActivity;
import com.zaltavik.ondago.application.generic.GenericDetailActivity;
import com.zaltavik.ondago.application.generic.GenericListActivity;
import com.zaltavik.ondago.application.gpstracker.GPSTrackerActivity;
import com.zaltavik.ondago.application.imageselector.ImageSelectorDialog;
import com.zaltavik.ondago.application.landingpage.LandingPageActivity;
import com.zaltavik.ondago.application.map.NewMapActivity;
import com.zaltavik.ondago.application.message.MessageDetailActivity;
import com.zaltavik.ondago.application.message.MessageListActivity;
import com.zaltavik.ondago.application.premium.UnlockProFeaturesActivity;
import com.zaltavik.ondago.application.recordactivity.MyActivitiesActivity;
import com.zaltavik.ondago.application.settings.AppSettingsActivity;
import com.zaltavik.ondago.application.settings.RecordActivitySettingsActivity;
import com.zaltavik.ondago.application.sharelocation.ReceiveSharedLocationForEventActivity;
import com.zaltavik.ondago.application.sharelocation.ShareOrReceiveLocationDialogFragment;
import com.zaltavik.ondago.application.sharelocation.ShareYourLocationForEventActivity;
import com.zaltavik.ondago.application.sharelocation.ShareYourLocationSelectorFragment;
import com.zaltavik.ondago.application.sharelocation.ShareYourLocationWithFriendsActivity;
import com.zaltavik.ondago.application.social.ContactSelectorActivity;
import com.zaltavik.ondago.application.social.ShareInformationDialogFragment;
import com.zaltavik.ondago.application.video.VideoActivity;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.audio.RecordingSystemImpl;
import com.zaltavik.ondago.engine.barcodeScanner.BarcodeScannerActivity;
import com.zaltavik.ondago.engine.graphics.GenericBitmapImpl;
import com.zaltavik.ondago.engine.ui.control.dynamicview.DynamicViewActivity;
import com.zaltavik.ondago.engine.ui.view.AlertDialogTitleWithMessageView;
import com.zaltavik.ondago.engine.utils.BaseTutorialUtils;
import com.zaltavik.ondago.ui.rss.RSSReaderActivity;
import com.zaltavik.shared.mobile.application.ApplicationEx;
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity;
import com.zaltavik.shared.mobile.application.base.tutorial.NativeTutorialPage;
import com.zaltavik.shared.mobile.application.base.tutorial.TutorialActivity;
import com.zaltavik.shared.mobile.engine.activity.ActivityEx;
import com.zaltavik.shared.mobile.screen.ScreenActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NavigationSystemImpl implements NavigationSystem {

    /**
     * Comes from OndagoApplication.sharedInstance(). Every start made directly on it in this class
     * adds FLAG_ACTIVITY_NEW_TASK, which Android requires when the starting context is not an
     * activity.
     */
    private final Context context;

    // counts navigateBack calls made while no activity was current
    private int pendingNavigateBackCount = 0;

    // holds the last dialog that came from any of the navigate TO methods
    private AlertDialog activeDialog;
    /**
     * Paired with activeDialog. navigateBack passes its result to this callback once the dialog is
     * dismissed, then sets it to null, so it runs at most once per stored dialog.
     */
    private NavigationManager.NavigationManagerCallback activeDialogCallback;

    /**
     * Set only by getInstance, because the constructor is private.
     */
    private static NavigationSystemImpl instance;

    private NavigationSystemImpl() {
        this.context = OndagoApplication.sharedInstance();
    }

    public static NavigationSystemImpl getInstance() {
        // Created on the first call only. Later calls return the same object, so the pending back
        // count and the active dialog are shared by every caller.
        if (instance == null) {
            instance = new NavigationSystemImpl();
        }
        return instance;
    }

    @Override
    public boolean canNavigateToUrl(String url) {
        if (url != null && url.startsWith("fb://")) {
            return isPackageExisted(context, "com.facebook.katana");
        } else if (url != null && url.startsWith("twitter://")) {
            return isPackageExisted(context, "com.twitter.android");
        }
        return url != null;
    }

    private boolean isPackageExisted(Context context, String targetPackage){
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is turned into false. The returned info itself is not used.
            pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    private void navigateWithCallback(final Intent intent, final Class<?> destinationClazz,
                                      final NavigationManager.NavigationManagerCallback callback) {
        // The start is handed to waitForCurrentActivity, whose callback supplies the activity to
        // start from.
        OndagoApplication.sharedInstance().waitForCurrentActivity(new ApplicationEx.CurrentActivityCallback() {
            @Override
            public void handleCurrentActivity(com.zaltavik.shared.mobile.application.base.activity.BaseActivity currentActivity) {
                // A null intent means the caller only named the destination, so a plain intent for
                // destinationClazz is built. When an intent is given, destinationClazz is ignored.
                Intent actualIntent = intent == null ?
                        new Intent(NavigationSystemImpl.this.context, destinationClazz) : intent;
                // This BaseActivity overload of startActivity takes a result handler. The returned
                // object is passed on to the callback, and with a null callback it is dropped.
                currentActivity.startActivity(actualIntent, null, o -> {
                    if (callback != null) {
                        callback.handleNavigateBack(o);
                    }
                });
            }
        });
    }

    public void checkForPendingNavigateBack(Object result) {
        // Replays at most one navigateBack that was counted while no activity was current, so two
        // missed calls need two calls here. The replay uses the result passed to this method, not
        // the one given originally. Example: a count of 2 drops to 1, and navigateBack(result)
        // runs once.
        if (pendingNavigateBackCount > 0) {
            // a navigateBack occurred @ a time when no activity was known
            --pendingNavigateBackCount;
            navigateBack(result);
        }
    }

    @Override
    public void navigateBack(final Object result) {
        // An open dialog from activeDialog takes priority, so back closes the dialog rather than
        // the activity beneath it.
        if (activeDialog != null && activeDialog.isShowing()) {
            if(activeDialogCallback != null) {
                // The dismiss listener is set before dismiss() is called, so the result reaches
                // the callback from onDismiss. Setting the callback to null afterwards means it
                // runs only once.
                activeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        activeDialogCallback.handleNavigateBack(result);
                        activeDialogCallback = null;
                    }
                });
            }
            activeDialog.dismiss();
            // Set to null so that the next navigateBack falls through to the current activity.
            activeDialog = null;
        } else {
            BaseActivity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();

            if (currentActivity != null) {
                if (result != null) {
                    Intent data = new Intent();
                    // The result travels back under the "navigateBackResult" extra. Because of the
                    // cast, a non-null result must implement Serializable, or a ClassCastException
                    // is thrown.
                    data.putExtra("navigateBackResult", (Serializable) result);
                    currentActivity.setResult(BaseActivity.RESULT_OK, data);
                } else {
                    currentActivity.setResult(BaseActivity.RESULT_OK);
                }
                // Finishing the task's root activity would end the task. The root instead restarts
                // StartupActivity with backFromTutorial set to true.
                if (!currentActivity.isTaskRoot()) {
                    currentActivity.finish();
                } else {
                    // we are in root activity, so we go back to startup and restart the activity
                    navigateToStartup(null, false, true);
                }
            } else {
                // There is no activity to finish yet, so the call is counted for
                // checkForPendingNavigateBack.
                ++pendingNavigateBackCount;
            }
        }
    }

    @Override
    public void cleanActivity() {
        // Only a current GenericDetailActivity triggers a reset of the recording system singleton.
        // Any other current activity, or none at all, leaves it untouched.
        if(OndagoApplication.sharedInstance().getCurrentActivity() instanceof GenericDetailActivity){
            RecordingSystemImpl.getInstance().reset();
        }
    }

    @Override
    public void navigateBackToRoot(boolean restartRootActivity) {
        BaseActivity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();

        // Do not navigate back to root if we are in a StartupActivity or StartupAuthenticationActivity
        if (currentActivity instanceof StartupActivity || currentActivity instanceof StartupAuthenticationActivity) {
            return;
        }

        // StartupActivity is started from the stored context, so NEW_TASK is added. CLEAR_TOP
        // removes the activities above an existing StartupActivity, and NO_HISTORY keeps it off
        // the back stack once it is left.
        Intent intent = new Intent(context, StartupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The current activity is finished before the start. When no activity is current, that
        // step is skipped.
        if (currentActivity != null) {
            currentActivity.finish();
        }

        context.startActivity(intent);
    }

    @Override
    public void navigateToURL(String urlString, boolean external, boolean staticAppUi) {
        if (external) {
            // In external mode the URL goes to whatever app handles ACTION_VIEW. If none does, the
            // ActivityNotFoundException is caught and nothing opens.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
        //  Cannot open file requested
            }
        } else {
            //inAppBrowser
            Intent newIntent = new Intent(context, TundraWebBrowserActivity.class);
            if (urlString.startsWith("file:///")) {
                File file = new File(urlString.substring(7));
                // When the file does not exist, neither "URI" nor "URL" is added, and the browser
                // intent carries only the STATICAPPUI flag.
                if (file.exists()) { //file:///
                    String applicationId = context.getApplicationContext().getPackageName();
                    Uri imgUri = FileProvider.getUriForFile(context, applicationId + ".fileprovider", (file));
                    newIntent.putExtra("URI", imgUri.toString());
                }
            } else {
                // A URL without the file scheme is passed as plain text under "URL".
                newIntent.putExtra("URL", urlString);
            }
            newIntent.putExtra("STATICAPPUI", staticAppUi);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Start failures are logged at info level and not rethrown.
            try {
                context.startActivity(newIntent);
            } catch (Exception e) {
                    Log.i("Exception: ", e.getMessage());
            }
        }
    }

    @Override
    public boolean isMapBundleInstalled(String mapBundleId) {
        // On every call, a fresh engine instance reads the installed bundle list from the local
        // file, and the ids are compared one by one. A null mapBundleId matches nothing, so the
        // result is false.
        List<MapBundle> mapBundles = OndagoEngine.newInstance(context).mapBundleDatasource().loadInstalledBundlesLocalFile();
        for (MapBundle mapBundle : mapBundles) {
            if (mapBundle.getId().equals(mapBundleId)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void navigateToInstallMapBundle(String mapBundleId, String mapId, boolean autoOpenIfInstalled) {
        // Only a non-null bundle id leads anywhere. The request then goes to navigateToMapBundle
        // with the same autoOpenIfInstalled value.
        if (mapBundleId != null) {
            navigateToMapBundle(mapBundleId, autoOpenIfInstalled);
        }
    }

    @Override
    public void navigateToMapBundle(String mapBundleId, boolean autoOpenIfInstalled) {
        if (mapBundleId != null) {
                // Opens the bundle's detail screen with its id under "mapBundleId". A null id does
                // nothing.
                Intent intent = new Intent(context, MapBundleDetailActivity.class);
                intent.putExtra("mapBundleId", mapBundleId);
                sendIntent(intent);
        }
    }

    @Override
    public void navigateToMap(DeepLinkInfo deepLinkInfo, String deepLink, boolean comingFromPlainDeepLink) {

            // deepLinkInfo must be non-null. Each extra below is added only when its value is
            // present, so the map screen receives only the keys the deep link actually carried.
            Intent intent = new Intent(context, NewMapActivity.class);
            if (deepLink != null) {
                intent.putExtra("deepLink", deepLink);
            }
            if (deepLinkInfo.getEvoualaServerName() != null) {
                intent.putExtra("evoualaServerName", deepLinkInfo.getEvoualaServerName());
            }
            if (deepLinkInfo.getApplicationId() != null && !deepLinkInfo.getApplicationId().isEmpty()) {
                // The application id arrives as a string and is stored as an int. "42" becomes 42,
                // an empty string is skipped, and a non-numeric value makes Integer.parseInt throw
                // NumberFormatException.
                intent.putExtra("evoualaApplicationId", Integer.parseInt(deepLinkInfo.getApplicationId()));
            }
            if (deepLinkInfo.getMapBundleId() != null) {
                intent.putExtra("mapBundleId", deepLinkInfo.getMapBundleId());
            }
            if (deepLinkInfo.getMapId() != null) {
                intent.putExtra("mapId", deepLinkInfo.getMapId());
            }

            // The flag is put only when true, so a missing extra stands for false.
            if(deepLinkInfo.isAllowStartupVideoPlayback()) {
                intent.putExtra("allowStartupVideoPlayback", true);
            }

            if (deepLinkInfo.getMapObjectId() != null) {
                intent.putExtra("mapObjectId", deepLinkInfo.getMapObjectId());
            }

            if (deepLinkInfo.getRecordedActivityId() != null) {
                intent.putExtra("recordedActivityId", deepLinkInfo.getRecordedActivityId());
            }

            if (deepLinkInfo.getSharedRecordedActivityId() != null) {
                // A shared recorded activity reuses the "recordedActivityId" key, overwriting any
                // id set just above. The "sharedRecordedActivity" flag tells the two cases apart.
                intent.putExtra("recordedActivityId", deepLinkInfo.getSharedRecordedActivityId());
                intent.putExtra("sharedRecordedActivity", true);
            }

            if(deepLinkInfo.getRouteId() != null) {
                intent.putExtra("routeId", deepLinkInfo.getRouteId());
            }

            sendIntent(intent);

    }

    @Override
    public DeepLinkReceiver getCurrentDeepLinkReceiver() {
        // The stored context is checked first, then the current activity. null is returned when
        // neither implements DeepLinkReceiver, including when no activity is current.
        if (context instanceof DeepLinkReceiver) {
            return (DeepLinkReceiver) context;
        } else {
            BaseActivity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();
            if (currentActivity instanceof DeepLinkReceiver) {
                return (DeepLinkReceiver) currentActivity;
            }
        }
        return null;
    }

    /**
     * Opens the given HTML content in the in-app browser.
     */
    @Override
    public void navigateToWebBrowser(String htmlContent) {
        Intent newIntent = new Intent(context, TundraWebBrowserActivity.class);
        // The HTML is passed as raw text under "CONTENT". NEW_TASK is needed because the stored
        // context starts the activity, and start failures are only logged.
        newIntent.putExtra("CONTENT", htmlContent);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(newIntent);
        } catch (Exception e) {
                Log.i("Exception: ", e.getMessage());
        }
    }

    @Override
    public void navigateToStore() {
        final String appPackageName = context.getPackageName();
        try {
            // The market: scheme opens the store app directly. Without an app for it, the
            // ActivityNotFoundException leads to the store's https page instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void navigateToStoreSubscription(String sku) {
        // Example: package "a.b" and sku "pro" give "...subscriptions?package=a.b&sku=pro". A null
        // sku leaves only the package parameter.
        String storeURL = "https://play.google.com/store/account/subscriptions?package=" + context.getPackageName();
        if (sku != null) {
            storeURL += "&sku=" + sku;
        }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(storeURL));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (ActivityNotFoundException anfe) {
            // If no app handles the first URL, the general subscriptions page opens without
            // package or sku.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void navigateToRSSFeedReader(String rssFeedUrl) {

        // The reader is started from the current activity, so no NEW_TASK flag is needed. With no
        // current activity nothing opens, and start failures are logged at error level.
        BaseActivity baseActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (baseActivity != null) {
            Intent rssIntent = new Intent(baseActivity, RSSReaderActivity.class);
            rssIntent.putExtra("rssUrl", rssFeedUrl);
            try {
                baseActivity.startActivity(rssIntent);
            } catch (Exception e) {
                    Log.e("Exception", e.getMessage());
            }
        }
    }

    @Override
    public void navigateToUserLogin(boolean skipInsteadOfCancel, NavigationManager.NavigationManagerCallback callback) {
        // skipInsteadOfCancel travels as an extra, and the login screen's result reaches the
        // callback through navigateWithCallback.
        Intent intent = new Intent(context, UserLoginActivity.class);
        intent.putExtra("skipInsteadOfCancel", skipInsteadOfCancel);
        navigateWithCallback(intent, UserLoginActivity.class, callback);
    }

    @Override
    public void navigateToResetPassword() {
        // Needs a current activity to start from. When there is none, the request does nothing, as
        // in the change-password, account, privacy and terms methods below.
        BaseActivity baseActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (baseActivity != null) {
            baseActivity.startActivity(new Intent(context, ResetPasswordActivity.class));
        }
    }

    @Override
    public void navigateToChangePassword() {
        BaseActivity baseActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (baseActivity != null) {
            baseActivity.startActivity(new Intent(context, ChangePasswordActivity.class));
        }
    }

    @Override
    public void navigateToCreateUserAccount(NavigationManager.NavigationManagerCallback callback) {
        // Only the destination class is passed, so navigateWithCallback builds the plain intent
        // itself.
        navigateWithCallback(null, CreateUserAccountActivity.class, callback);
    }

    @Override
    public void navigateToUserAccountDetail() {
        BaseActivity baseActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (baseActivity != null) {
            baseActivity.startActivity(new Intent(baseActivity, UserAccountDetailActivity.class));
        }
    }

    @Override
    public void navigateToPrivacyPolicy() {
        BaseActivity baseActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (baseActivity != null) {
            baseActivity.startActivity(new Intent(baseActivity, PrivacyPolicyActivity.class));
        }
    }

    @Override
    public void navigateToTermsOfUse() {
        BaseActivity baseActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (baseActivity != null) {
            baseActivity.startActivity(new Intent(baseActivity, TermsOfUseActivity.class));
        }
    }

    @Override
    public void navigateToShareYourLocationForEvent(String mapBundleId, String mapId) {
        // Both ids are put as extras even when null, and sendIntent picks the starting context.
        Intent intent = new Intent(context, ShareYourLocationForEventActivity.class);
        intent.putExtra("mapBundleId", mapBundleId);
        intent.putExtra("mapId", mapId);
        sendIntent(intent);
    }

    @Override
    public void navigateToShareYourLocationWithFriends(String friendRequestId, String deepLink) {
        Intent intent = new Intent(context, ShareYourLocationWithFriendsActivity.class);
        // The deep link is stored under the "fromDeepLink" key.
        intent.putExtra("friendRequestId", friendRequestId);
        intent.putExtra("fromDeepLink", deepLink);
        sendIntent(intent);
    }

    @Override
    public void navigateToShareOrReceiveLocationsDialog(String mapBundleId, String mapId, boolean forFriends) {
        BaseActivity baseActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (baseActivity != null) {
            // The fragment is set up, then shown on the current activity's support fragment
            // manager. Without a current activity nothing is shown.
            ShareOrReceiveLocationDialogFragment fragment = new ShareOrReceiveLocationDialogFragment();
            fragment.setup(mapBundleId, mapId, forFriends);
            fragment.show(baseActivity.getSupportFragmentManager(), fragment.getTag());
        }
    }

    @Override
    public void navigateToReceiveSharedLocations(boolean forFriends, String mapBundleId, String mapId) {
        Intent intent = new Intent(context, ReceiveSharedLocationForEventActivity.class);
        intent.putExtra("forEvents", forFriends);
        intent.putExtra("mapBundleId", mapBundleId);
        intent.putExtra("mapId", mapId);
        sendIntent(intent);
    }

    @Override
    public void navigateToShareYourLocationSelector(String mapBundleId, String mapId, String eventId, List<SharedLocation> eventLocations, List<SharedLocation> friendLocations) {
        BaseActivity baseActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (baseActivity != null) {
            // Both location lists are handed over through setup before show. With no current
            // activity, nothing is shown.
            ShareYourLocationSelectorFragment fragment = new ShareYourLocationSelectorFragment();
            fragment.setup(mapBundleId, mapId, eventId, eventLocations, friendLocations);
            fragment.show(baseActivity.getSupportFragmentManager(), fragment.getTag());
        }
    }

    @Override
    public void navigateToAccessCodes() {
        Intent intent = new Intent(context, AccessCodeListActivity.class);
        sendIntent(intent);
    }

    @Override
    public void navigateToAccessCodesPopup(final NavigationManager.NavigationManagerCallback<String> callback) {
        // All dialog texts come from NavigationResources in the content display language read from
        // the settings manager.
        SettingsManager settingsManager = OndagoApplication.sharedInstance().getEngine().settingsManager();
        BaseActivity baseActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (baseActivity != null) {
            String title = NavigationResources.ENTER_YOUR_ACCESS_CODE.get(settingsManager.getContentDisplayLanguage());
            MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(baseActivity);
            alertDialog.setTitle(title);
            // A plain EditText is the dialog's whole body. Its text is read only when the positive
            // button is pressed.
            final EditText accessCodeEditText = new EditText(baseActivity);
            accessCodeEditText.setHint(NavigationResources.ACCESS_CODE_PLACE_HOLDER.get(settingsManager.getContentDisplayLanguage()));
            alertDialog.setView(accessCodeEditText);
            alertDialog.setPositiveButton(NavigationResources.ADD_BUTTON.get(settingsManager.getContentDisplayLanguage()), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The code is passed exactly as typed, so an empty field gives the callback an
                    // empty string. The dialog is dismissed whether or not a callback exists.
                    if (callback != null && accessCodeEditText.getText() != null) {
                        String accessCode = accessCodeEditText.getText().toString();
                        callback.handleNavigateBack(accessCode);
                    }
                    dialog.dismiss();
                }
            });

            // Cancel dismisses without calling the callback, so in that case the caller gets no
            // answer.
            alertDialog.setNegativeButton(NavigationResources.CANCEL_BUTTON.get(settingsManager.getContentDisplayLanguage()), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // This dialog is not stored in activeDialog, so navigateBack does not close it.
            alertDialog.show();
        }
    }


    @Override
    public void navigateToContactSelector(String title, String selectionConfirmationTitle, String selectionConfirmationMessage, NavigationManager.NavigationManagerCallback<?> callback) {
        // The three strings set up the selector screen, and the selection comes back through the
        // callback.
        Intent intent = new Intent(this.context, ContactSelectorActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("selectionConfirmationTitle", selectionConfirmationTitle);
        intent.putExtra("selectionConfirmationMessage", selectionConfirmationMessage);

        this.navigateWithCallback(intent, ContactSelectorActivity.class, callback);
    }

    @Override
    public void navigateToDynamicView(String identifier) {
        // The identifier is sent under "dynamicViewId".
        Intent intent = new Intent(context, DynamicViewActivity.class);
        intent.putExtra("dynamicViewId", identifier);
        sendIntent(intent);
    }

    @Override
    public void navigateToShareInformation(String message, String body, Object image) {
        BaseActivity baseActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (baseActivity != null) {
            // The share dialog receives the message and body, and it is shown only when a current
            // activity exists.
            ShareInformationDialogFragment fragment = new ShareInformationDialogFragment();
            fragment.setup(message, body);
            fragment.show(baseActivity.getSupportFragmentManager(), fragment.getTag());
        }
    }

    @Override
    public void navigateToTutorial(BaseTutorial tutorial, final NavigationManager.NavigationManagerCallback<Void> callback) {
        // With a callback, the tutorial goes through navigateWithCallback so that its end can be
        // reported. The class argument is null because the intent is already built. Without a
        // callback it is a plain start.
        Intent intent = prepareTutorialIntent(tutorial);
        if (callback != null) {
            this.navigateWithCallback(intent, null, callback);
        } else {
            sendIntent(intent);
        }
    }

    @Override
    public void navigateToOndagoPageInFacebookApp() {
        // Uses the external branch of navigateToURL. Without an app for the scheme, the exception
        // is caught there and nothing opens.
        navigateToURL("fb://page/100000000000000", true, false);
    }

    @Override
    public void navigateToCustomScreen(String providerURL) {
        // The provider URL is sent under "providerUrl".
        Intent intent = new Intent(context, ScreenActivity.class);
        intent.putExtra("providerUrl", providerURL);
        sendIntent(intent);
    }

    @Override
    public void navigateToOndagoCatalogSettings() {
        Intent intent = new Intent(context, SettingsActivity.class);
        sendIntent(intent);
    }

    @Override
    public void navigateToOndagoCatalogDownloads() {
        Intent intent = new Intent(context, DownloadedMapBundleListActivity.class);
        sendIntent(intent);
    }

    @Override
    public void navigateToStartup(String deepLink, boolean forceInstallation, boolean backFromTutorial) {
        // deepLink is put even when null, beside the two boolean flags.
        Intent intent = new Intent(context, StartupActivity.class);
        intent.putExtra("deepLink", deepLink);
        intent.putExtra("forceInstallation", forceInstallation);
        intent.putExtra("backFromTutorial", backFromTutorial);
        // CLEAR_TASK together with NEW_TASK removes every activity in the task, so StartupActivity
        // becomes the only one. NO_HISTORY drops it once another activity replaces it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    public void navigateAwayFromStartup() {
        BaseActivity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        // Restarts startup only when no activity is current or startup itself is showing. From any
        // other screen the call does nothing.
        if (currentActivity == null || currentActivity instanceof StartupActivity) {
            navigateToStartup(null, false, false);
        }
    }

    @Override
    public void navigateToAbout() {
        Intent intent = new Intent(context, AboutActivity.class);
        sendIntent(intent);
    }

    @Override
    public void navigateToDisclaimer(String mapBundleId, Disclaimer disclaimer) {
        Intent intent = new Intent(context, DisclaimerActivity.class);
        intent.putExtra(DisclaimerActivity.PARAM_MAP_BUNDLE_ID, mapBundleId);
        intent.putExtra(DisclaimerActivity.PARAM_DISCLAIMER, disclaimer);
        // Goes through navigateWithCallback with a null callback, so the start waits for a current
        // activity and the disclaimer's result is dropped.
        navigateWithCallback(intent, DisclaimerActivity.class, null);
    }

    @Override
    public void navigateToAuthentication(String redirectUrl, String username, String serverName, boolean isRenewSession) {
        Intent intent = new Intent(context, StartupAuthenticationActivity.class);
        // Each of the three strings is added only when non-null.
        if (redirectUrl != null) {
            intent.putExtra("redirectUrl", redirectUrl);
        }
        if (username != null) {
            intent.putExtra("username", username);
        }
        if (serverName != null) {
            intent.putExtra("serverName", serverName);
        }

        Activity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        // The landing page is finished, and the flag records that authentication was opened from
        // it.
        if (currentActivity instanceof LandingPageActivity) {
            currentActivity.finish();

            intent.putExtra("isInstantiatedByLoadingPage", true);
        }
        // When the authentication screen is already current, no second one is started.
        if (!(currentActivity instanceof StartupAuthenticationActivity)) {
            sendIntent(intent);
        }
    }

    @Override
    public void navigateToMapAdmin(String mapBundleId, String mapId) {
        Intent intent = new Intent(context, MapAdminActivity.class);
        // The admin screen is keyed by bundle id and map id.
        intent.putExtra("mapBundleId",mapBundleId);
        intent.putExtra("mapId",mapId);
        sendIntent(intent);
    }

    @Override
    public void navigateToMapObjectStatusTemplateAdmin(String identifier) {
        Intent intent = new Intent(context, MapObjectStatusTemplateAdminActivity.class);
        // The identifier is sent under the "publisherId" key.
        intent.putExtra("publisherId", identifier);
        sendIntent(intent);
    }

    @Override
    public void navigateToMapObjectStatusTemplateEdit(String publisherId, String identifier) {
        Intent intent = new Intent(context, MapObjectStatusTemplateEditActivity.class);
        intent.putExtra("publisherId", publisherId);
        intent.putExtra("templateId", identifier);
        sendIntent(intent);
    }

    @Override
    public void navigateToMapManageStatus(String mapBundleId, String mapId, boolean anonymIdentifier, boolean manageAnonymIdentifier) {
        Log.d("NavigationSystemImpl", "Navigate to map manage status");
    }

    @Override
    public void navigateToMapAdminOpeningMessage(String mapBundleId, String mapId, String openingMessage) {
        Log.d("NavigationSystemImpl", "Navigate to map opening message");
    }

    @Override
    public void navigateToImageSelector(GenericBitmapFactory.ImageSet imageSet, final NavigationManager.NavigationManagerCallback<Object> callback) {
        // The dialog is built on the current activity.
        ImageSelectorDialog.Builder builder = new ImageSelectorDialog.Builder(OndagoApplication.sharedInstance().getCurrentActivity());
        builder.setImageSet(imageSet);
        // The dialog is stored with its callback, so a later navigateBack(result) dismisses it and
        // delivers the result to that callback. A new call replaces any earlier pair.
        activeDialog = builder.show();
        activeDialogCallback = callback;
    }

    @Override
    public void navigateToSingleChoiceAction(MultiValue<String> title, MultiValue<String> message, List<SingleChoiceAction.Option> options, final NavigationManager.NavigationManagerCallback<SingleChoiceAction.Option> callback) {
        // Title and message go into one custom title view. Each MultiValue is turned into text
        // through the resource manager.
        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(OndagoApplication.sharedInstance().getCurrentActivity());
        ResourceManager resourceManager = OndagoApplication.sharedInstance().getEngine().resourceManager();
        AlertDialogTitleWithMessageView alertDialogView = new AlertDialogTitleWithMessageView(OndagoApplication.sharedInstance().getCurrentActivity());
        alertDialogView.setTitle(resourceManager.getString(title));
        alertDialogView.setMessage(resourceManager.getString(message));
        alertDialog.setCustomTitle(alertDialogView);
        // Labels are built in option order, so a tapped index maps straight back. With options [A,
        // B], tapping the second label gives which = 1, and the callback receives options.get(1).
        String[] optionsArray = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            optionsArray[i] = resourceManager.getString(options.get(i).getDisplayValue());
        }
        // The callback is called without a null check, so it must be non-null. This dialog is not
        // stored in activeDialog either.
        alertDialog.setItems(optionsArray, (dialog, which) -> callback.handleNavigateBack(options.get(which)));
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    @Override
    public void navigateToSettings() {
        Intent intent = new Intent(context, AppSettingsActivity.class);
        sendIntent(intent);
    }

    @Override
    public void navigateToMailComposer(String mailTo, String subject, String emailText) {
        // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps. Recipient,
        // subject and text are added only when non-null.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this

        if (mailTo != null) {
            // EXTRA_EMAIL expects a String array, so the single recipient is wrapped in one.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo});
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (emailText != null) {
            intent.putExtra(Intent.EXTRA_TEXT, emailText);
        }
        sendIntent(intent);
    }

    @Override
    public void navigateToOSAppReview() {
        Activity activity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (activity != null) {
            // Started from the current activity with no fallback to the store's web page. With no
            // current activity, nothing happens.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        }
    }

    @Override
    public void navigateToEquipmentList(NavigationManager.NavigationManagerCallback<Void> callback) {
        Intent intent = new Intent(context, EquipmentListActivity.class);
        // The callback runs when the list screen returns, through navigateWithCallback.
        this.navigateWithCallback(intent, EquipmentListActivity.class, callback);
    }

    @Override
    public void navigateToEquipmentDetail(String equipmentId, NavigationManager.NavigationManagerCallback<Void> callback) {
        Intent intent = new Intent(context, EquipmentDetailActivity.class);
        // The item id is sent under "data_id", the same key the message detail uses below.
        intent.putExtra("data_id", equipmentId);
        this.navigateWithCallback(intent, EquipmentDetailActivity.class, callback);
    }

    @Override
    public void navigateToMessageList(NavigationManager.NavigationManagerCallback<Void> callback) {
        Intent intent = new Intent(context, MessageListActivity.class);
        this.navigateWithCallback(intent, MessageListActivity.class, callback);
    }

    @Override
    public void navigateToMessageDetail(String messageId, NavigationManager.NavigationManagerCallback<Void> callback) {
        Intent intent = new Intent(context, MessageDetailActivity.class);
        intent.putExtra("data_id", messageId);
        this.navigateWithCallback(intent, MessageDetailActivity.class, callback);
    }

    @Override
    public void navigateToRecordActivitySettings() {
        Intent recordActivitySettingIntent = new Intent(context, RecordActivitySettingsActivity.class);
        sendIntent(recordActivitySettingIntent);
    }

    @Override
    public void navigateToMyActivities() {
        Intent recordedActivitiesList = new Intent(context, MyActivitiesActivity.class);
        sendIntent(recordedActivitiesList);
    }

    @Override
    public void navigateToGenericList(GenericListConfig config, NavigationManager.NavigationManagerCallback<?> callback) {
        Intent intent = new Intent(context, GenericListActivity.class);
        // The config object travels as an intent extra, and the list's result comes back through
        // the callback.
        intent.putExtra("config", config);

        this.navigateWithCallback(intent, GenericListActivity.class, callback);
    }

    @Override
    public void navigateToGenericDetail(GenericDetailConfig config, NavigationManager.NavigationManagerCallback<?> callback) {
        Intent intent = new Intent(context, GenericDetailActivity.class);
        intent.putExtra("config", config);
        // config must be non-null, because its record UUID is also read for "data_id".
        intent.putExtra("data_id", config.getEvoualaRecordUUID());

        this.navigateWithCallback(intent, GenericDetailActivity.class, callback);

    }

    @Override
    public void navigateToSubscribeToPro(String mapBundleId) {
        Intent intent = new Intent(context, UnlockProFeaturesActivity.class);
        // Without a bundle id, the extra is left out entirely.
        if (mapBundleId != null) {
            intent.putExtra("defaultMapBundleId", mapBundleId);
        }
        sendIntent(intent);
    }

    @Override
    public void navigateToAuthenticationSelector(final NavigationManager.NavigationManagerCallback<Boolean> callback) {
        BaseActivity baseActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (baseActivity != null) {
            // The tag "authenticationSelector" names the dialog in the fragment manager. No
            // current activity means no dialog and no callback call.
            new AuthenticationSelectorDialog(callback).show(baseActivity.getSupportFragmentManager(), "authenticationSelector");
        }
    }

    @Override
    public void navigateToPDF(String path) {
        if (path.startsWith("file://"))
            path = path.replaceAll("file://", "");
        Uri uri;
        // An absolute path is served through the app's FileProvider. Anything else, such as an
        // https or content URI, is parsed as given.
        if (path.startsWith("/")) {
            File file = new File(path);
            String providerAuthority = OndagoApplication.sharedInstance().getPackageName() + ".fileprovider";
            uri = FileProvider.getUriForFile(context, providerAuthority, file);
        } else {
            uri = Uri.parse(path);
        }
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW, uri);
        pdfIntent.setDataAndType(uri, "application/pdf");
        // The read grant lets the outside PDF viewer open the content URI. NEW_TASK is needed
        // because the stored context starts it. If no viewer exists, the ActivityNotFoundException
        // reaches the caller.
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(pdfIntent);
    }

    @Override
    public void navigateToGPSTracker() {
        Intent intent = new Intent(context, GPSTrackerActivity.class);
        // Follows the same rule as sendIntent: the current activity starts it when there is one,
        // otherwise the stored context does with NEW_TASK.
        Activity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.startActivity(intent);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void navigateToApplicationPermissions() {
        BaseActivity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (currentActivity != null) {
            // The "package" URI with this app's name makes the system settings open this app's
            // details page, where its permissions can be changed.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", currentActivity.getPackageName(), null);
            intent.setData(uri);
            currentActivity.startActivity(intent);
        }
    }

    @Override
    public void navigateToLandingPage() {
        BaseActivity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        // A landing page that is already current is not started again. Otherwise the start follows
        // the current-activity-or-context rule used by sendIntent.
        if (!(currentActivity instanceof LandingPageActivity)) {
            Intent intent = new Intent(context, LandingPageActivity.class);
            if (currentActivity != null) {
                currentActivity.startActivity(intent);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    @Override
    public void navigateToVideo(String pathOrUrl, String videoGuid, boolean comesFromOndago, NavigationManager.NavigationManagerCallback<Void> callback) {
        // The path or URL, the video id and the origin flag go as extras, and the callback runs
        // when the video screen returns.
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra("filepath", pathOrUrl);
        intent.putExtra("videoId", videoGuid);
        intent.putExtra("fromOMB", comesFromOndago);

        this.navigateWithCallback(intent, VideoActivity.class, callback);
    }

    /**
     * Without camera permission, only the permission request is made, with request code
     * ACCESS_CAMERA_REQUEST_CODE; the scanner does not open and the callback is not called from
     * here. The answer arrives in the activity's onRequestPermissionsResult. With no current
     * activity, nothing happens.
     */
    @Override
    public void navigateToCameraScanner(final NavigationManager.NavigationManagerCallback<String> callback) {
        if (ContextCompat.checkSelfPermission(OndagoApplication.sharedInstance().getApplicationContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // permission already granted
            Intent intent = new Intent(this.context, BarcodeScannerActivity.class);
            // With the permission granted, the scanner opens, and its result reaches the callback
            // through navigateWithCallback.
            this.navigateWithCallback(intent, BarcodeScannerActivity.class, callback);
        } else {
            if (OndagoApplication.sharedInstance().getCurrentActivity() != null) {
                ActivityCompat.requestPermissions(OndagoApplication.sharedInstance().getCurrentActivity(), new String[]{Manifest.permission.CAMERA}, ActivityEx.ACCESS_CAMERA_REQUEST_CODE);
            }
        }
    }

    private Intent prepareTutorialIntent(BaseTutorial tutorial) {
        // Pages travel as a Parcelable list. The background image is resolved through the engine's
        // bitmap factory and sent as a resource id, which relies on the factory returning a
        // GenericBitmapImpl for the cast.
        Intent intent = new Intent(context, TutorialActivity.class);
        intent.putParcelableArrayListExtra("pages", this.prepareTutorialPageForIntent(tutorial));
        intent.putExtra("background", ((GenericBitmapImpl) OndagoApplication.sharedInstance().getEngine().genericBitmapFactory().createFromResource(tutorial.getBackgroundImage())).getResourceId());
        if (tutorial.getTintColor() != null) {
            // Color.argb packs the four channels into one int: alpha 255, red 0, green 128 and
            // blue 255 give 0xFF0080FF. The tint and background colors are each added only when
            // set.
            int color = Color.argb(tutorial.getTintColor().getAlpha(), tutorial.getTintColor().getRed(), tutorial.getTintColor().getGreen(), tutorial.getTintColor().getBlue());
            intent.putExtra("tintColor", color);
        }
        if (tutorial.getBackgroundColor() != null) {
            int backgroundColor = Color.argb(tutorial.getBackgroundColor().getAlpha(), tutorial.getBackgroundColor().getRed(), tutorial.getBackgroundColor().getGreen(), tutorial.getBackgroundColor().getBlue());
            intent.putExtra("background_color", backgroundColor);
        }
        // Every tutorial other than a WhiteLabelOpeningTutorial gets the extra "tutorial" with the
        // value "opening".
        if(!(tutorial instanceof WhiteLabelOpeningTutorial)) {
            intent.putExtra("tutorial", "opening");
        }
        return intent;
    }

    private ArrayList<NativeTutorialPage> prepareTutorialPageForIntent(BaseTutorial tutorial) {
        ArrayList<NativeTutorialPage> pagesOutput = new ArrayList<>();
        // Pages are requested for the currently authenticated user, so the page list can differ by
        // user. Each page is converted to a NativeTutorialPage, keeping the original order.
        List<TutorialPage> pagesInput = tutorial.getPages(OndagoApplication.sharedInstance().getEngine().authenticationManager().getAuthenticatedUser());
        for (TutorialPage page : pagesInput) {
            pagesOutput.add(BaseTutorialUtils.toUIPage(page));
        }
        return pagesOutput;
    }

    private void sendIntent(Intent intent){
        // Start helper used by most methods here. Starting from the current activity keeps the new
        // screen in that activity's task. Without one, the stored context starts it, which needs
        // NEW_TASK; addFlags keeps any flags the caller already set.
        Activity currentActivity = OndagoApplication.sharedInstance().getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
