/*
 * Carries out user-facing actions for the shared code through Android. Email and share hand their
 * text to another app with an ACTION_SEND intent, and they show a localized toast from the
 * ResourceManager when no app takes it. The clipboard methods put plain text or a URI on the
 * system clipboard. Every action goes through the Context given at construction.
 */
package com.zaltavik.ondago.engine.actions;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.widget.Toast;

import com.raldelio.ondagocommon.actions.ActionsSystem;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.resource.ResourceManager;

public class ActionsSystemImpl implements ActionsSystem {

    private final ResourceManager resourceManager;
    private final Context context;

    public ActionsSystemImpl(Context context, ResourceManager resourceManager) {
        this.context = context;
        this.resourceManager = resourceManager;
    }

    @Override
    public void addURLToReadingList(String s) {
    }

    @Override
    public void sendEmail(String subject, String body, Boolean isHtml, String[] recipients) {
        Intent i = new Intent(Intent.ACTION_SEND);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the stored context is not an
        // activity, and CLEAR_TASK clears the target task before the new activity starts.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        i.setType("text/html");

        // recipients must be non-null; an empty array leaves EXTRA_EMAIL unset, so the user picks
        // the recipient in the mail app.
        if (recipients.length > 0) {
            i.putExtra(Intent.EXTRA_EMAIL, recipients);
        }

        i.putExtra(Intent.EXTRA_SUBJECT, subject);

        // isHtml is unboxed here, so a null Boolean throws NullPointerException; with true, the
        // body's markup is converted to styled text.
        if (isHtml) {
            i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        } else {
            i.putExtra(Intent.EXTRA_TEXT, body);
        }

        // Check for email client
        try {
            context.startActivity(i);
        } catch (Exception e) {
            // startActivity throws ActivityNotFoundException when no app handles the intent; any
            // exception here ends in the toast instead of propagating.
            Toast.makeText(context, resourceManager.getString("action_send_email_no_client"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Boolean supportSharing() {
        return Boolean.TRUE;
    }

    @Override
    public void share(String text, String subject, GenericBitmap bitmap) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        // Check for client
        try {
            context.startActivity(sendIntent);
        } catch (Exception exception) {
            Toast.makeText(context, resourceManager.getString("action_share_no_client"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void copyStringToClipboard(String s) {
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text doubles as the clip's label.
        ClipData clip = ClipData.newPlainText(s, s);
        clipboard.setPrimaryClip(clip);
    }

    @Override
    public void copyURLToClipboard(String s) {
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = null;

        Uri url = Uri.parse(s);
        // Passing the content resolver lets newUri look up the data's MIME type for content: URIs;
        // other schemes get the text/uri-list type.
        clip = ClipData.newUri(context.getContentResolver(), "url", url);

        clipboard.setPrimaryClip(clip);
    }
}
