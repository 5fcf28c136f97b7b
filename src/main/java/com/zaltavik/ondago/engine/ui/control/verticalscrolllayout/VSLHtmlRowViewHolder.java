/*
 * Shows a row's HTML fragment in a WebView under an optional name label, and sizes the WebView to
 * fit its content. bind wraps the row value in a minimal page and loads it with a height of zero.
 * When the page finishes, injected JavaScript reports document.body.scrollHeight back through the
 * "htmlRow" bridge to resize, which then sets the real height on the main thread. Link taps never
 * navigate inside the WebView: each one becomes an ACTION_VIEW intent for another app. PDF file
 * links are first resolved against the row's base path and shared through a FileProvider URI.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLHtmlRow;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.utils.AsyncUtils;

import java.io.File;

public class VSLHtmlRowViewHolder extends VSLAdapter.VSLRowViewHolder<VSLHtmlRow> {

    private TextView nameLabel;
    private WebView webView;
    private RecyclerView.Adapter adapter;

    VSLHtmlRowViewHolder(View view, RecyclerView.Adapter adapter) {
        super(view);
        this.nameLabel = view.findViewById(R.id.name_label);
        this.webView = view.findViewById(R.id.web_view);
        this.adapter = adapter;
    }

    @Override
    protected void bind(VSLHtmlRow row) {
        this.nameLabel.setText(row.getLabel());

        // The label is collapsed when there is none, so it takes no vertical space. It must be set
        // back to visible in the other branch because a recycled holder may have hidden it for an
        // earlier row.
        if (row.getLabel() == null) {
            this.nameLabel.setVisibility(View.GONE);
        } else {
            this.nameLabel.setVisibility(View.VISIBLE);
        }

        // JavaScript must be enabled for the resize callback that onPageFinished injects through
        // the htmlRow bridge. All of these settings are applied again on every bind.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.webView.getSettings().setAllowFileAccessFromFileURLs(false);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setLoadsImagesAutomatically(true);
        this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // The chrome client only forwards page console output to logcat at debug level, with its
        // source line and file.
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d(VSLHtmlRowViewHolder.class.getSimpleName(),
                    consoleMessage.message() + " -- From line " +
                        consoleMessage.lineNumber() + " of " +
                        consoleMessage.sourceId());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        this.webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

            // Every navigation the page starts is intercepted here, and the method returns true,
            // so the generated page stays loaded. An ACTION_VIEW intent is built and sent to
            // whichever app handles it.
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {

                Intent intent;

                // The local-file handling applies only when ".pdf" appears anywhere in the URL.
                // Any other link is parsed and opened as written.
                if(url.contains(".pdf")) {

                    if(url.startsWith("file://")){
                        String directory = row.getBasePath();
                        directory += "/"+url;
                        directory=directory.replace("file://","");
                        directory=directory.replace("./","/");
                        directory=directory.replace("//","/"); // make sure we have only one slash
                        directory=directory.replace("%20", " ");

                        File file = new File(directory);

                        // getUriForFile throws IllegalArgumentException when the file lies outside
                        // the paths configured for this authority. In that case the tap is logged
                        // and swallowed, and nothing opens.
                        String authority =view.getContext().getApplicationContext().getPackageName() + ".fileprovider";
                        Uri uri;
                        try {
                            uri = FileProvider.getUriForFile(view.getContext(), authority, file);
                        } catch (IllegalArgumentException e) {
                            Log.w(VSLHtmlRowViewHolder.class.getSimpleName(), "Cannot share file: " + file, e);
                            return true;
                        }

                        intent = new Intent(Intent.ACTION_VIEW,uri);
                        // The read grant lets the receiving viewer open the content URI, which it
                        // could not otherwise read.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    else if (url.startsWith("file://./")) {
                        String directory = row.getBasePath();
                        directory += "/"+url;
                        directory=directory.replace("file://","");
                        directory=directory.replace("./","/");
                        directory=directory.replace("//","/"); // make sure we have only one slash
                        directory=directory.replace("%20", " ");

                        intent = new Intent(Intent.ACTION_VIEW,Uri.parse(directory));
                    }
                    else
                    {
                        // A PDF at a non-file URL, such as http or https, is handed over
                        // unchanged.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    }
                }
                else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }

                // If no installed app can handle the intent, the tap only produces a warning in
                // the log. The method still returns true either way.
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w(VSLHtmlRowViewHolder.class.getSimpleName(), "No activity found for: " + url, e);
                }

                return true; //Redirect
            }



            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // This gives the WebView its real height after bind set it to zero. scrollHeight
                // is in CSS pixels; resize converts it to device pixels.
                VSLHtmlRowViewHolder.this.webView.loadUrl("javascript:htmlRow.resize(document.body.scrollHeight)");
                super.onPageFinished(view, url);
            }
        });

        // Registered on every bind, before the load starts, so the bridge exists when
        // onPageFinished calls it. Only methods annotated with @JavascriptInterface, here resize,
        // are reachable from the page.
        this.webView.addJavascriptInterface(this, "htmlRow");

        String code = row.getValue();
        if(code!=null) {
            code = code.replace("TARGET=\"_blank\"", ""); //Remove any target blank
            code = code.replace("HREF=", "href="); // make sure href is in lower case
            code = code.replace("href=\"./", "href=\"file://./"); // Rewrite relative links as file URLs
            code = code.replace("HREF=\"./", "href=\"file://./"); // Rewrite relative links as file URLs
        }
        // A null value yields an empty body. The viewport tag makes the page lay out at device
        // width, so scrollHeight reflects the wrapped content.
        String html = "<HTML><HEAD><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, shrink-to-fit=no\"></HEAD><BODY>" +
            "<div style=\"font: -apple-system-body;\">" + (code != null?code:"") + "</div>" +
            "</BODY></HTML>";

        // The width is the full screen width in pixels. The height starts at 0 so a recycled
        // holder does not keep the previous row's height until resize reports the new one.
        this.webView.setLayoutParams(new LinearLayout.LayoutParams(this.webView.getContext().getResources().getDisplayMetrics().widthPixels, 0));
        this.webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    @JavascriptInterface
    public void resize(final float height) {
        AsyncUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                VSLHtmlRowViewHolder.this.webView.setLayoutParams(new LinearLayout.LayoutParams(VSLHtmlRowViewHolder.this.webView.getContext().getResources().getDisplayMetrics().widthPixels, (int) (height * VSLHtmlRowViewHolder.this.webView.getContext().getResources().getDisplayMetrics().density)));
            }
        }, this.webView.getContext());
    }
}
