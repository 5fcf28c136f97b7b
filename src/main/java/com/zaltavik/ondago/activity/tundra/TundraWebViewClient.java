/*
 * Routes links tapped in a WebView. mailto: and tel: open mail and dialer apps, URLs containing
 * .pdf go to an external viewer, and app deep links go to the engine's navigation manager.
 * Remaining links follow the target field: internal browser, external browser, or the WebView
 * default. A true return means the link was handled here and the WebView will not load it.
 */
package com.zaltavik.ondago.activity.tundra;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.raldelio.ondagocommon.ui.control.WebControl;
import com.zaltavik.ondago.OndagoApplication;

import java.io.File;

public class TundraWebViewClient extends WebViewClient {

    private static final String TAG = "TundraWebViewClient";

    /**
     * Starts every intent and serves as the context for FileProvider lookups.
     */
    private final Context context;

    /**
     * Decides where ordinary links open, starting as Inside, which falls through to the WebView
     * default; it is checked only after the mail, tel, PDF and deep-link rules.
     */
    public WebControl.Target target;

    public TundraWebViewClient(Context context) {
        this.context = context;
        this.target = WebControl.Target.Inside;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {

        // Handle mailto: links by starting an activity
        if (url.startsWith("mailto:")) {

            // MailTo splits the address, subject, body and cc out of the URL, and these become
            // extras of a SEND intent.
            MailTo mt = MailTo.parse(url);
            Intent intent = newEmailIntent(
                this.context,
                mt.getTo(),
                mt.getSubject(),
                mt.getBody(),
                mt.getCc()
            );
            context.startActivity(intent);
            return true;
        }

        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            context.startActivity(intent);
            return true;
        }

        if (url.contains(".pdf")) {

            Intent intent;
            if (url.startsWith("file://")) {
                url = url.replaceAll("file://", "");
                File file = new File(url);

                String pdfPackageFileName = context.getApplicationContext().getPackageName() +
                        ".fileprovider";
                Uri contentUri = FileProvider.getUriForFile(context, pdfPackageFileName, file);
                intent = new Intent(Intent.ACTION_VIEW, contentUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.d(TAG, "No app to view " + url);
            }

            return true;
        }


        // Deep links are tested before target, so they reach the engine's navigation even when
        // target is ExternalBrowser.
        if (OndagoApplication.sharedInstance().getEngine().navigationManager().isDeepLink(url)) {
            OndagoApplication.sharedInstance().getEngine().navigationManager().navigateTo(url, false);
            return true;
        }

        if (this.target == WebControl.Target.InternalBrowser) {
            OndagoApplication.sharedInstance().getEngine().navigationManager().navigateToURL(url, false);
            return true;
        }

        if (this.target == WebControl.Target.ExternalBrowser) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
            return true;
        }

        // Otherwise, use the default WebView handling
        return super.shouldOverrideUrlLoading(webView, url);
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError webResourceError) {
        super.onReceivedError(webView, request, webResourceError);

        // Only logs the failing URL, error code and description; the WebView's own error handling
        // still runs through super.
        Log.d(TAG, "" + request.getUrl().toString() + " -- " +
            webResourceError.getErrorCode() + " -- " +
            webResourceError.getDescription());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
    }


    private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL and EXTRA_CC take String arrays, so the single address and cc are each
        // wrapped in a one-element array.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        intent.setType("message/rfc822");
        return intent;
    }

    public void setTarget(WebControl.Target target) {
        this.target = target;
    }
}
