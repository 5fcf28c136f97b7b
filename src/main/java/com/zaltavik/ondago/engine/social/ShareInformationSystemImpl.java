/*
 * Shares content with other apps by building ACTION_SEND intents and launching them from the
 * application's current activity, usually through a chooser. Text, URL and HTML shares put the
 * content in EXTRA_TEXT. Image, file and email shares first write the data into a "shared_files"
 * folder under the app's files directory and expose it as a FileProvider content URI that the
 * receiving app may read. When no activity is current most methods do nothing, while image sharing
 * falls back to the application context.
 */
package com.zaltavik.ondago.engine.social;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.social.ShareInformationManager;
import com.raldelio.ondagocommon.social.ShareInformationSystem;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.graphics.AsyncDrawable;
import com.zaltavik.ondago.engine.graphics.GenericBitmapImpl;
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShareInformationSystemImpl implements ShareInformationSystem
{
	public void shareTextWithOtherApps(String message, Object nativeSenderViewController)
	{
		if (message != null)
		{
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			sendIntent.setType("text/plain");

			BaseActivity activity = OndagoApplication.sharedInstance().getCurrentActivity();
			if (activity != null) {
				activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getText(R.string.send_to)));
			}
		}
	}

	public void shareUrlWithOtherApps(String message, String url, Object nativeSenderViewController)
	{
		if (url != null)
		{
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);

			// url is known non-null here. The text is the message and the URL joined by CRLF when
			// a message exists, otherwise the URL alone; for example, "Look" and "u" give
			// "Look\r\nu".
			if (message != null && url != null) {
				sendIntent.putExtra(Intent.EXTRA_TEXT, message + "\r\n" + url);
			} else if (url != null) {
				sendIntent.putExtra(Intent.EXTRA_TEXT, url);
			}
			sendIntent.setType("text/plain");

			BaseActivity activity = OndagoApplication.sharedInstance().getCurrentActivity();
			if (activity != null) {
				Intent shareIntent = Intent.createChooser(sendIntent, activity.getResources().getText(R.string.send_to));
				// Any failure to start the chooser is caught and shown as a short toast with the
				// action_share_no_client text instead of propagating.
				try {
					activity.startActivity(shareIntent);
				} catch (Exception e) {
					Toast.makeText(activity, activity.getResources().getText(R.string.action_share_no_client), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Only GenericBitmapImpl images are handled, and null or other GenericBitmap types are
	 * ignored. A ready Bitmap is sent at once; otherwise the wrapped drawable is used, if any.
	 */
	public void shareBitmapWithOtherApps(final String message, GenericBitmap image, Object nativeSenderViewController)
	{
		if (image != null && image instanceof GenericBitmapImpl)
		{
			GenericBitmapImpl genericBitmapImpl = (GenericBitmapImpl) image;

			final Bitmap bitmap = genericBitmapImpl.getBitmap();
			if (bitmap != null) {
				sendImage(bitmap, message);
			} else {
				final Drawable drawable = genericBitmapImpl.getDrawable();
				if (drawable != null) {
					// An AsyncDrawable may still be loading, so sending waits until its
					// load-completed callback delivers the finished drawable.
					if (drawable instanceof AsyncDrawable) {
						((AsyncDrawable) drawable).setLoadCompletedCallback(new AsyncDrawable.LoadCompletedCallback() {
							@Override
							public void handleLoadCompleted(Drawable img) {
								sendDrawable(img, message);
							}
						});
					} else {
						sendDrawable(drawable, message);
					}
				}
			}
		}
	}

	public void shareHTMLWithOtherApps(String message, Object nativeSenderViewController)
	{
		if (message != null)
		{
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			// The HTML is turned into styled text in compact mode before it goes into EXTRA_TEXT,
			// while the type still says text/html.
			sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT));
			sendIntent.setType("text/html");

			BaseActivity activity = OndagoApplication.sharedInstance().getCurrentActivity();
			if (activity != null) {
				activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getText(R.string.send_to)));
			}
		}
	}

	@Override
	public void shareFile(String fileName, String mimeType, Object fileData)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		BaseActivity activity = OndagoApplication.sharedInstance().getCurrentActivity();
		if (activity != null) {
			// fileData is written only when an activity is current. If writing fails, the extra
			// holds a null URI.
			intent.putExtra(Intent.EXTRA_STREAM, prepareFileStream(activity, fileName, fileData));
		}
		intent.setType(mimeType);
		if (activity != null) {
			activity.startActivity(Intent.createChooser(intent, "Send to..."));
		}
	}

	public void shareViaEmail(final String to, final String subject, final String message, List<ShareInformationManager.EmailAttachment> emailAttachments)
	{
		try
		{
			// ACTION_SEND_MULTIPLE lets several attachment URIs travel in one EXTRA_STREAM list,
			// and message/rfc822 is the MIME type used to target email apps.
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE, Uri.parse("mailto:" + to));
			intent.setType("message/rfc822");

			//Add the recipients
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, message);
			// The same message goes in as both plain and HTML text, and the receiving app picks
			// which to use.
			intent.putExtra(Intent.EXTRA_HTML_TEXT, message);

			// Add permission to view attachments
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			BaseActivity activity = OndagoApplication.sharedInstance().getCurrentActivity();
			if (activity != null) {
				// Only attachments whose data is a GenericBitmapImpl holding a bitmap are
				// included. Each one is saved as a JPEG under its own file name.
				if (emailAttachments != null) {
					ArrayList<Uri> streams = new ArrayList<>();
					for (ShareInformationManager.EmailAttachment emailAttachment : emailAttachments) {
						if (emailAttachment.getData() instanceof GenericBitmapImpl) {
							Bitmap bitmap = ((GenericBitmapImpl)emailAttachment.getData()).getBitmap();
							if (bitmap != null) {
								streams.add(prepareImageStream(activity, bitmap, emailAttachment.getFileName()));
							}
						}
					}
					// With a null attachment list no EXTRA_STREAM is set at all, but an empty list
					// is still attached.
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
				}

				// If no app can handle the intent, the ActivityNotFoundException is swallowed and
				// the call simply returns.
				activity.startActivity(intent); //Start the intent
			}
		}
		catch (ActivityNotFoundException ignored)
		{

		}
	}


	// region Private methods
	private void sendDrawable(Drawable image, final String message)
	{
		// Only a BitmapDrawable yields a Bitmap to save; any other drawable type is not shared.
		if (image instanceof BitmapDrawable)
		{
			BitmapDrawable bitmapDrawable = (BitmapDrawable) image;

			final Bitmap bitmap = bitmapDrawable.getBitmap();
			if (bitmap != null) {
				sendImage(bitmap, message);
			}
		}
	}

	private void sendImage(Bitmap bitmap, final String message)
	{
		if (bitmap != null)
		{
			// Every image share writes to the same shared_image.jpg, so a later share replaces the
			// earlier file. A null URI means the save failed, and nothing is sent.
			Uri screenshotUri = prepareImageStream(OndagoApplication.sharedInstance(), bitmap, "shared_image.jpg");
			if (screenshotUri != null) {
				// Add the URI to the Intent.
				Intent sendIntent = createSendImageIntent(screenshotUri, message);

				BaseActivity activity = OndagoApplication.sharedInstance().getCurrentActivity();
				// Starting the chooser from an OndagoActivity keeps it in that task. Otherwise the
				// application context is used, and Android requires FLAG_ACTIVITY_NEW_TASK when a
				// non-activity context starts an activity.
				if (activity != null && activity instanceof OndagoActivity) {
					activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getText(R.string.send_to)));
				} else {
					Intent shareIntent = Intent.createChooser(sendIntent, OndagoApplication.sharedInstance().getResources().getText(R.string.send_to));
					shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					OndagoApplication.sharedInstance().startActivity(shareIntent);
				}
			}
		}
	}

	// Create the share Intent.
	private Intent createSendImageIntent(Uri screenshotUri, String message)
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		// A non-null message gets a trailing CRLF. The read-permission flag lets the target app
		// open the content URI in EXTRA_STREAM.
		if (message != null) {
			sendIntent.putExtra(Intent.EXTRA_TEXT, message + "\r\n");
		}
		sendIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
		sendIntent.setType("image/*");
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		return sendIntent;
	}

	// Save the Bitmap as a JPEG file in the "shared_files" folder of the files directory
	// and return its content URI.
	private Uri prepareImageStream(Context context, Bitmap bitmap, String fileName)
	{
		// mkdir returns false both when the folder already exists and when creation fails, so its
		// result is ignored. A real failure shows up as FileNotFoundException when the file is
		// opened.
		File folder = new File(context.getFilesDir(), "shared_files");
		//noinspection ResultOfMethodCallIgnored
		folder.mkdir();

		File file = new File(folder, fileName);
		Uri screenshotUri = null;
		try {
			FileOutputStream out = new FileOutputStream(file);
			// The bitmap is always written as a JPEG at quality 100, the highest setting, whatever
			// extension the file name has.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();

			// Wrap the File object into a content URI
			screenshotUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return screenshotUri;
	}

	// Save the file data (a String or a byte array) in the "shared_files" folder of the files directory
	// and return its content URI.
	private Uri prepareFileStream(Context context, String fileName, Object fileData)
	{
		File folder = new File(context.getFilesDir(), "shared_files");
		//noinspection ResultOfMethodCallIgnored
		folder.mkdir();

		File file = new File(folder, fileName);
		Uri screenshotUri = null;
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				// A String is written with the platform default charset, and any other value is
				// cast to byte[]. fileData must therefore be a String or a byte[].
				if (fileData instanceof String) {
					out.write(((String)fileData).getBytes());
				} else {
					out.write((byte[])fileData);
				}
			} finally {
				// Closing in finally releases the file even when the write throws. The IOException
				// still reaches the catch below, and the method then returns null.
				out.close();
			}

			// Wrap the File object into a content URI
			screenshotUri = FileProvider.getUriForFile(context,
					context.getApplicationContext().getPackageName() + ".fileprovider", file);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return screenshotUri;
	}
	// endregion
}
