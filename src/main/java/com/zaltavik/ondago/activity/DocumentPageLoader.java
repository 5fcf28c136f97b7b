package com.zaltavik.ondago.activity;

import android.content.res.AssetManager;
import android.webkit.WebView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Loads one of the documents shipped in the app assets (privacy policy, terms of use) into a web
 * view: <prefix>_<language>.html for the content display language, else the English page.
 */
class DocumentPageLoader {

    static void load(WebView webView, String prefix, String language) {
        String fileName = prefix + "_en.html";
        AssetManager assets = webView.getContext().getAssets();
        try {
            String[] files = assets.list("");
            List<String> assetFiles = files != null ? Arrays.asList(files) : null;
            String localizedFileName = prefix + "_" + language + ".html";
            if (assetFiles != null && language != null && assetFiles.contains(localizedFileName)) {
                fileName = localizedFileName;
            }
        } catch (IOException e) {
            // The English page is used when the assets cannot be listed.
        }
        webView.loadUrl("file:///android_asset/" + fileName);
    }
}
