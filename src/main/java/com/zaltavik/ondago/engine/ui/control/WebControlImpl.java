/*
 * Wraps a WebView as a WebControl. The constructor enables JavaScript and file access, installs a
 * TundraWebViewClient with the Inside target and sends page console output to logcat. setUrl reads
 * local files itself and injects their content with the file's folder as the base URL, and loads
 * any other URL directly. setHTML loads markup as given. setPartialHTML and setPlainText wrap a
 * fragment in a page shell whose styling depends on the stored background color.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.raldelio.ondagocommon.ui.control.WebControl;
import com.zaltavik.ondago.activity.tundra.TundraWebViewClient;
import com.zaltavik.ondago.utils.FileUtils;

public class WebControlImpl extends BaseNativeControl implements WebControl {

    private String id;
    private final WebView webView;
    private final TundraWebViewClient webClient;

    /**
     * This value only affects pages that htmlStart builds later; the WebView itself stays
     * transparent.
     */
    private String backgroundColor;

    public WebControlImpl(WebView webView) {
        super(webView);

        this.webView = webView;
        // A transparent WebView lets the container's background show through any page that sets no
        // background of its own.
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.webView.getSettings().setDefaultTextEncodingName("utf-8");
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setAllowFileAccess(true);

        this.webClient = new TundraWebViewClient(webView.getContext());
        this.webClient.setTarget(Target.Inside);
        this.webView.setWebViewClient(webClient);
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                Log.d("WebControlImpl", message.message() + " -- From line " + message.lineNumber() + " of " + message.sourceId());
                // Returning true marks the message as handled, so the WebView does not also log it
                // in its default way.
                return true;
            }
        });
    }

    //region BaseControl

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void show(boolean animated) {
        this.webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide(boolean animated) {
        this.webView.setVisibility(View.GONE);
    }

    @Override
    public void reset() {
    }

    //region WebControl

    @Override
    public void setBackgroundColor(String cssHexValue) {
        this.backgroundColor = cssHexValue;
    }

    @Override
    public void setTarget(Target target) {
        this.webClient.setTarget(target);
    }

    @Override
    public void setUrl(String url, boolean allowCache) {
        if (url.startsWith("/")) {
            String content = FileUtils.readTextFile(url);
            String baseUrl = "file://" + url.substring(0, url.lastIndexOf("/") + 1);
            this.webView.loadDataWithBaseURL(baseUrl, content, "text/html", "utf-8", null);
        } else if (url.startsWith("file:///")) {
            String content = FileUtils.readTextFile(url);
            String baseUrl = url.substring(0, url.lastIndexOf("/") + 1);
            this.webView.loadDataWithBaseURL(baseUrl, content, "text/html", "utf-8", null);
        } else {
            this.webView.loadUrl(url);
        }
    }

    @Override
    public void setHTML(String html) {
        // With a null base URL the WebView treats the page as about:blank, so relative references
        // don't resolve against any folder.
        this.webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    @Override
    public void setPartialHTML(String html) {
        if (html != null) {
            // A null fragment is ignored and leaves the current page on screen.
            setHTML(htmlStart() + html + htmlEnd());
        }
    }

    @Override
    public void setPlainText(String text) {
        if (text != null) {
            // htmlEncode escapes characters such as < and &, so the text "a<b" is displayed
            // literally instead of being read as a tag.
            setHTML(htmlStart() + "<p style=\"font-family: sans-serif; text-align: left;\">" + TextUtils.htmlEncode(text) + "</p>" + htmlEnd());
        }
    }

    private String htmlStart() {
        if (backgroundColor != null) {
            // When a color is set, the inner div gets 10px of padding as well as the background
            // color, for example "#EEEEEE"; without a color the div has no padding.
            return "<html><body style=\"font-size: 14px; font-family: sans-serif; margin: 0px; padding: 0px;\"><div style=\"padding: 10px; background-color: " + backgroundColor + ";\">";
        }
        return "<html><body style=\"font-size: 14px; font-family: sans-serif; margin: 0px; padding: 0px;\"><div>";
    }

    private String htmlEnd() {
        // Closes the div, body and html elements that htmlStart opens.
        return "</div></body></html>";
    }

    //endregion
}
