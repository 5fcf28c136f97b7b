/*
 * Shows web content in a WebView hosted by WebViewerFragment: the activity reads a URI or URL, or
 * else raw HTML, from its launching intent and passes it to the fragment. For a PDF, the fragment
 * hands a content URI to another app and closes the activity; otherwise it loads the page. Because
 * the fragment may be called before its view exists, it queues one URL or one HTML string and
 * replays it in onCreateView. As pages load and titles arrive, the fragment writes the activity's
 * currentUrl and currentTitle, which the menu actions read. Tapped links pass through
 * TundraWebViewClient first, and only links it does not claim are loaded in place.
 */
package com.zaltavik.ondago.activity.tundra;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.utils.FileUtils;

import java.io.File;
import java.util.Objects;

public class TundraWebBrowserActivity extends OndagoActivity {

    private static final String TAG = "TundraWebBrowser";

    /**
     * Intent extra keys: PARAM_URI is read before PARAM_URL, and PARAM_CONTENT is used only when
     * neither of them yields a non-empty string.
     */
    public static final String PARAM_URL = "URL";
    public static final String PARAM_URI = "URI";
    public static final String PARAM_CONTENT = "CONTENT";
    public static final String PARAM_IS_PDF = "ISPDF";
    public static final String PARAM_STATIC_APP_UI = "STATICAPPUI";

    /**
     * Last URL loaded from the intent or from a tapped link; it starts empty and is what the copy,
     * open, share and mail actions use.
     */
    private String currentUrl = "";
    /**
     * Holds the page title from the chrome client, or the loading text while a navigation starts;
     * it becomes the link text in the mailed HTML.
     */
    private String currentTitle = "";
    private WebViewerFragment webViewer;
    /**
     * Set at the end of onCreate; when true the options menu is not inflated, so only the home
     * action remains.
     */
    private boolean staticAppUI;
    private boolean isPDF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_tundra_web_browser);
        // On a fresh start the fragment is created and added; after recreation the framework has
        // already restored it into R.id.container, so it is looked up rather than added a second
        // time.
        if (savedInstanceState == null) {
            webViewer = new WebViewerFragment();
            getFragmentManager().beginTransaction().add(R.id.container, webViewer).commit();
        }
        else {
            webViewer = (WebViewerFragment) getFragmentManager().findFragmentById(R.id.container);
        }
        String url = getIntent().getStringExtra(PARAM_URI);

        if (url == null) {
            url = getIntent().getStringExtra(PARAM_URL);
        }

        // The PDF flag comes from the intent but is forced on for any URL ending in .pdf, so
        // "/docs/a.pdf" opens in an external viewer even without PARAM_IS_PDF.
        isPDF = getIntent().getBooleanExtra(PARAM_IS_PDF, false);
        if(url != null && url.endsWith(".pdf")) {
            isPDF = true;
        }
        // Right after add().commit() the fragment has no view yet, so navigateTo and setContent
        // only queue their argument until onCreateView runs.
        if (url != null && !url.isEmpty()) {
            currentUrl = url;
            navigateTo(url, isPDF);
        }
        else {
            // Raw HTML is shown only when no non-empty URL or URI was given.
            String content = getIntent().getStringExtra(PARAM_CONTENT);
            if (content != null) {
                webViewer.setContent(content);
            }
        }
        staticAppUI = getIntent().getBooleanExtra(PARAM_STATIC_APP_UI, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!staticAppUI) {
            getMenuInflater().inflate(R.menu.menu_tundra_web_browser, menu);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        Context context = getBaseContext();
        // A new engine is built for each selection to reach the resource and actions managers.
        OndagoEngine engine = OndagoEngine.newInstance(context);

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.action_copy_link) {
            engine.actionsManager().copyStringToClipboard(currentUrl);
            return true;
        }

        if (id == R.id.action_open_in_chrome) {
            try {
                // Opens currentUrl in whatever app handles ACTION_VIEW; if none exists the
                // exception is swallowed and the item still counts as handled.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException ignored) {
            }
            return true;
        }

        if (id == R.id.action_share) {
            // currentUrl is the only format argument passed to the localized template.
            final String message = String.format(
                engine.resourceManager().getString(
                        "tundra_web_browser_share_url_via_ondago"
                ),
                currentUrl
            );
            engine.actionsManager().share(message, currentUrl, null);
            return true;
        }

        if (id == R.id.action_mail_link) {

            String subject = engine.resourceManager().getString(
                "tundra_web_browser_email_subject"
            );

            // The mail body is HTML with the intro text and a link whose href is currentUrl and
            // whose visible text is currentTitle.
            String text = String.format(
                "<html><body>" +
                    "<p>%s</p>" +
                    "<a href=\"%s\">%s</a>" +
                "</body></html>",
                engine.resourceManager().getString(
                        "tundra_web_browser_email_intro"
                ),
                currentUrl,
                currentTitle
            );

            engine.actionsManager().sendEmail(subject, text, true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and only leaves the activity when there is none.
        if (webViewer != null &&
            webViewer.canGoBack()) {
            webViewer.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    public void navigateTo(String url, boolean isPDF) {
        webViewer.navigateTo(url, isPDF);
    }

    /**
     * Owns the WebView; a pending URL (urlToLoad, empty meaning none) with its PDF flag, and
     * pending HTML (htmlContentToLoad, null meaning none), are held until the view is built.
     */
    public static class WebViewerFragment extends Fragment {

        private String urlToLoad = "";
        private String htmlContentToLoad;

        private boolean isPDF;
        private WebView webView;

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {

            // The cast is needed because the callbacks below write the activity's currentUrl and
            // currentTitle fields directly.
            TundraWebBrowserActivity activity = (TundraWebBrowserActivity) getActivity();

            View view = inflater.inflate(
                    R.layout.fragment_tundra_web_browser,
                    container,
                    false);

            WebView webView = view.findViewById(R.id.webView);
            // JavaScript and DOM storage are on; file and content URLs may load, but scripts in
            // file: pages may not read other files or other origins.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            );

            webView.setWebChromeClient(new WebChromeClient() {
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    // Empty titles are skipped, so the previous title or the loading text stays on
                    // screen.
                    if (!TextUtils.isEmpty(title)) {
                        activity.currentTitle = title;
                        activity.setTitle(title);
                    }
                }

                public boolean onConsoleMessage(ConsoleMessage cons) {
                    Log.d(TAG, "" + cons.message() + " -- From line "
                            + cons.lineNumber() + " of "
                            + cons.sourceId() );
                    return super.onConsoleMessage(cons);
                }
            });

            // The activity is the Context the base client uses to start mail, dial, PDF and
            // external-browser intents.
            webView.setWebViewClient(new TundraWebViewClient (activity) {
                @Override
                public void onPageFinished(WebView webView, String s) {
                }

                @Override
                public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                    super.onPageStarted(webView, s, bitmap);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                    // Check if the Facebook app is installed
                    if (url.startsWith("fb:")) {

                        // The launching PARAM_URL serves as a web fallback if the package check or
                        // the app launch fails.
                        String fallbackUrl = null;
                        try {
                            fallbackUrl = activity.getIntent().getStringExtra(PARAM_URL);
                        }
                        catch (Exception ignored) {

                        }

                        try {
                            // getPackageInfo throws when the package is absent, which drops into
                            // the fallback. Both paths finish the activity after starting a view
                            // intent; with no fallback URL, the link still continues to the base
                            // client below.
                            getContext().getPackageManager()
                                    .getPackageInfo("com.facebook.katana", 0);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            getContext().startActivity(intent);
                            activity.finish();
                        }
                        catch (Exception e) {
                            if (fallbackUrl != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                                getContext().startActivity(intent);
                                activity.finish();
                            }
                        }
                    }

                    // Links the base client does not claim are loaded here, after currentUrl is
                    // updated. Returning true in every case stops the WebView loading the URL on
                    // its own, so every in-place load goes through this path.
                    if (!super.shouldOverrideUrlLoading(webView, url)) {
                        activity.currentUrl = url;
                        webView.loadUrl(url);
                    }
                    return true;
                }
            });

            // Assigned only after both clients are attached, so navigateTo calls from now on load
            // directly instead of queueing.
            this.webView = webView;

            // Load url
            if (!Objects.equals(urlToLoad, "")) {
                // The pending URL is cleared before replay so a later onCreateView does not load
                // it again. A pending URL takes precedence over pending HTML.
                String urlToLoadOnPopComplete = this.urlToLoad;
                this.urlToLoad = "";
                navigateTo(urlToLoadOnPopComplete, this.isPDF);
            }
            // Load htmlContent
            else if (htmlContentToLoad != null) {
                setContent(htmlContentToLoad);
                htmlContentToLoad = null;
            }

            return view;
        }

        /**
         * With no WebView yet it only records the URL and the PDF flag; otherwise it shows the
         * loading title, then either hands a PDF to another app or loads the page.
         */
        public void navigateTo(String url, boolean isPDF) {
            if (webView == null) {
                // We are not finish creating the fragment
                urlToLoad = url;
                this.isPDF = isPDF;
            }
            else {
                TundraWebBrowserActivity activity = (TundraWebBrowserActivity) getActivity();
                activity.currentTitle = OndagoEngine.newInstance(activity)
                    .resourceManager()
                    .getString("tundra_web_browser_loading");
                activity.setTitle(activity.currentTitle);
                if (isPDF) {

                    if (url.startsWith("file://")) {
                        url = url.replaceAll("file://", "");
                    }

                    Uri uri;
                    if (url.startsWith("/")) {
                        File file = new File(url);
                        uri = FileProvider.getUriForFile(
                            activity,
                            OndagoApplication.sharedInstance().getPackageName() + ".fileprovider",
                            file
                        );
                    }
                    else {
                        uri = Uri.parse(url);
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/pdf");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The activity finishes before the viewer starts; if no app handles
                    // application/pdf, only a warning is logged and the screen is still closed.
                    activity.finish();
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        Log.w(TAG, "No activity found to open PDF", e);
                    }
                }
                else {
                    if (url.startsWith("content://")) {
                        String urlMod = "file://" + OndagoApplication.sharedInstance()
                            .getEngine()
                            .fileLocator()
                            .rootFilePath() +
                            url.substring(url.indexOf("./") + 1);
                        String htmlStr = FileUtils.readTextFile(urlMod);

                        String relativePath = urlMod.substring(0,
                                urlMod.lastIndexOf("/") + 1);

                        webView.loadDataWithBaseURL(
                            relativePath,
                            htmlStr,
                            "text/html",
                            "utf-8",
                            null
                        );
                    }
                    else {
                        webView.loadUrl(url);
                    }
                }
            }
        }

        /**
         * Like navigateTo, this queues the HTML until the view exists; afterwards it clears the
         * title and loads the HTML with no base URL.
         */
        public void setContent(String htmlContent) {
            if (webView == null) {
                // We are not finish creating the fragment
                this.htmlContentToLoad = htmlContent;
            }
            else {
                getActivity().setTitle("");
                webView.loadDataWithBaseURL(
                    null,
                    htmlContent,
                    "text/html",
                    "utf-8",
                    null
                );
            }
        }

        /**
         * Requires onCreateView to have run, since webView is dereferenced without a check.
         */
        public boolean canGoBack() {
            return this.webView.canGoBack();
        }

        public void goBack() {
            if (this.webView.canGoBack()) {
                webView.goBack();
            }
        }
    }

}
