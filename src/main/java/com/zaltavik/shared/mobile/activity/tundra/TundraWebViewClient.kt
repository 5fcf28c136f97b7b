/*
 * Intercepts link navigation in a WebView and routes each URL by its form: mailto and tel links go
 * to the mail and dialer apps, PDF links go to an external viewer, deep links and non-inline
 * targets go to the app's navigation manager or the system browser, and everything else goes back
 * to the WebView. The checks run in a fixed order, so the first match wins. Load errors are only
 * logged.
 */
package com.zaltavik.shared.mobile.activity.tundra

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.FileProvider

import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.mobile.ui.control.WebControl

import java.io.File

/**
 * The context may be null; then every intent-launching branch still reports the URL as handled but
 * starts nothing.
 */
class TundraWebViewClient(private var context: Context?) : WebViewClient() {

    private val TAG = "TundraWebViewClient"

    /**
     * Only InternalBrowser and ExternalBrowser change routing; Inside or null leaves ordinary
     * links to the default WebView handling.
     */
    var webControlTarget: WebControl.Target? = WebControl.Target.Inside

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
        // Returning true tells the WebView the link was handled here, so it does not load the link
        // itself.
        return if (url.startsWith("mailto:")) {
            val mailTo = MailTo.parse(url)
            val to = mailTo.to
            val subject = mailTo.subject
            val body = mailTo.body
            val cc = mailTo.cc
            val intent = newEmailIntent(to, subject, body, cc)
            context?.startActivity(intent)
            true
        } else if (url.startsWith("tel:")) {
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            context?.startActivity(intent)
            true
        } else if (url.contains(".pdf")) {
            val intent = if (url.startsWith("file://")) {
                val pdfFile = File(url.replace(Regex("file://"), ""))
                // Local files are shared through a content URI whose authority is the package name
                // plus .fileprovider; with no context the URI is null.
                val uri = context?.let {
                    FileProvider.getUriForFile(
                        it,
                        "${it.applicationContext?.packageName}.fileprovider",
                        pdfFile
                    )
                }
                Intent(Intent.ACTION_VIEW, uri).apply {
                    // Lets the receiving app read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            } else Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // If no app can show the document, the failure is only logged, and the URL still
            // counts as handled.
            try {
                context?.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Log.d(TAG, "No app to view $url")
            }
            true
        } else if (EngineMobile.navigationManager.isDeepLink(url)) {
            EngineMobile.navigationManager.navigateTo(url, false)
            true
        } else if (webControlTarget == WebControl.Target.InternalBrowser) {
            EngineMobile.navigationManager.navigateToURL(url, false)
            true
        } else if (webControlTarget == WebControl.Target.ExternalBrowser) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context?.startActivity(intent)
            true
        } else super.shouldOverrideUrlLoading(view, url)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        super.onReceivedError(view, request, error)
        val errorCode = error.errorCode
        val description = error.description
        Log.d(TAG, "${request.url} -- $errorCode -- $description")
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
    }

    private fun newEmailIntent(
        address: String?,
        subject: String?,
        body: String?,
        cc: String?
    ): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
        intent.putExtra(Intent.EXTRA_TEXT, body)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_CC, arrayOf(cc))
        intent.type = "message/rfc822"
        return intent
    }

    fun setTarget(target: WebControl.Target?) {
        webControlTarget = target
    }
}
