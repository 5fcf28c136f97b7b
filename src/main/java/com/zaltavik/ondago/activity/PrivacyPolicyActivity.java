package com.zaltavik.ondago.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.raldelio.ondagocommon.application.about.AboutResources;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;

/**
 * Default page used when the map bundle ships no privacypolicy_<language>.html of its own: shows the
 * document from the app assets in the content display language.
 */
public class PrivacyPolicyActivity extends OndagoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_policy);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        OndagoEngine engine = OndagoApplication.sharedInstance().getEngine();
        setTitle(engine.resourceManager().getString(AboutResources.PRIVACY_POLICY_BUTTON));

        WebView webView = (WebView) findViewById(R.id.content_web_view);
        DocumentPageLoader.load(webView, "privacypolicy", engine.settingsManager().getContentDisplayLanguage());
    }

    /**
     * Back first steps through the web view's history, then closes the screen.
     */
    @Override
    public void onBackPressed() {
        WebView webView = (WebView) findViewById(R.id.content_web_view);
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
