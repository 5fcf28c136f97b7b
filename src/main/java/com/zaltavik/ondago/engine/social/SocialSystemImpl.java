/*
 * Posts photos or status text to Facebook or Twitter through a SocialAuthAdapter held by a lazily
 * created singleton. The steps run in order. First, instance records a MapActivity as the context
 * and selectSocialNetwork opens the picker. A SelectSocialNetworkEvent from EventBus then reports
 * the choice to the stored callback, and postToFacebook or postToTwitter authorizes with the
 * provider. When the adapter completes, it opens SharePhotoOnSocialNetworkActivity with the
 * pending message and photo, and a SetContentSocialNetworkEvent finally uploads or posts. Several
 * steps read fields set by earlier ones, so calls made out of order act on null or stale state.
 */
package com.zaltavik.ondago.engine.social;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.social.SocialSystem;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.activity.map.MapActivity;
import com.zaltavik.ondago.engine.graphics.GenericBitmapImpl;
import com.zaltavik.ondago.navigation.ActivityParametersManager;

import de.greenrobot.event.EventBus;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

public class SocialSystemImpl implements SocialSystem
{
	private static SocialSystemImpl INSTANCE;
	/**
	 * This is set only when instance receives a MapActivity, so other callers reuse the last one
	 * recorded. It supplies resources for applyOverlayImage and launches the picker and share
	 * screens.
	 */
	private Context currentContext;
	/**
	 * Snapshot of currentContext taken by selectSocialNetwork; authorization opens on it even if
	 * currentContext changes later.
	 */
	private Context selectSocialNetworkStarterContext;
	/**
	 * Set by authorizeAdapter and pushed to the share screen when authorization completes.
	 */
	private String currentMessage;
	private Bitmap currentPhoto;
	private SocialAuthAdapter adapter;
	private SocialSystemSocialNetworkSelectedCallback currentCallback;

	public static SocialSystemImpl instance(Context context)
	{
		if (INSTANCE == null)
		{
			INSTANCE = new SocialSystemImpl();
		}
		if (context instanceof MapActivity)
		{
			INSTANCE.currentContext = context;
		}
		return INSTANCE;
	}


	private SocialSystemImpl()
	{
		// Registering makes EventBus deliver posted SelectSocialNetworkEvent and
		// SetContentSocialNetworkEvent objects to the onEvent methods below. This happens once,
		// because the singleton is created once.
		EventBus.getDefault().register(this);

		this.adapter = new SocialAuthAdapter(new DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				//Setting default message
				ActivityParametersManager.sharedInstance().pushParameter(SharePhotoOnSocialNetworkActivity.class, "defaultMessage", currentMessage);
				//Setting default photo
				ActivityParametersManager.sharedInstance().pushParameter(SharePhotoOnSocialNetworkActivity.class, "photoToShare", currentPhoto);

				// Message and photo are pushed, keyed by the target activity class, before it
				// starts. The launch uses currentContext, not the starter context.
				Intent intent = new Intent(currentContext, SharePhotoOnSocialNetworkActivity.class);
				currentContext.startActivity(intent);
			}

			@Override
			public void onError(SocialAuthError error) {
				Log.i("SharePhotoOnSocialNetworkActivity", error.getMessage());
			}


			@Override
			public void onCancel() {
				Log.i("SharePhotoOnSocialNetworkActivity", "Cancelled");
			}


			@Override
			public void onBack() {
				Log.d("SharePhotoOnSocialNetworkActivity", "Back");
			}
		});
		// These two providers are the ones onEvent maps, to "facebook" and "twitter".
		this.adapter.addProvider(SocialAuthAdapter.Provider.FACEBOOK, R.drawable.facebook);
		this.adapter.addProvider(SocialAuthAdapter.Provider.TWITTER, R.drawable.twitter);
	}

	@Override
	public void selectSocialNetwork(final SocialSystemSocialNetworkSelectedCallback callback)
	{
		// The callback and a snapshot of the context are kept for the later steps. currentContext
		// must already have been set by calling instance with a MapActivity.
		currentCallback = callback;
		selectSocialNetworkStarterContext = currentContext;
		Intent intent = new Intent(currentContext, SelectSocialNetworkActivity.class);
		currentContext.startActivity(intent);
	}

	@Override
	public void shareOnFacebook(final String linkURL, final String message) {
	}

	@Override
	public void shareOnTwitter(final String linkURL, final String message) {
	}

	@Override
	public GenericBitmap applyOverlayImage(String data, Point imagepoint, GenericBitmap bitmapinput)
	{
		// Apply overlay on image
		Bitmap mapBackground = ((GenericBitmapImpl) bitmapinput).getBitmap();
		// The input must be a GenericBitmapImpl. The map is scaled to fit 1024×1024 while keeping
		// its shape, so 2048×1536 becomes 1024×768 and 512×512 grows to 1024×1024.
		Bitmap devisBacground = resizeBitmap(mapBackground, 1024.0f, 1024.0f);
		Bitmap logo = BitmapFactory.decodeResource(this.currentContext.getResources(), R.drawable.app_icon_splashscreen_logo);
		// The logo is shrunk only if it exceeds a quarter of either side of the background, for
		// example 256×192 for a 1024×768 background.
		logo = resizeOverlayIfNeeded(logo, devisBacground.getWidth() / 4, devisBacground.getHeight() / 4);
		Bitmap devisForeground = null;

		if (data != null)
		{
			// data is treated as a file path; a null path or an undecodable file leaves this
			// overlay out.
			devisForeground = BitmapFactory.decodeFile(data);
			if (devisForeground != null)
			{
				devisForeground = resizeOverlayIfNeeded(devisForeground, devisBacground.getWidth() / 4, devisBacground.getHeight() / 4);
			}
		}

		Bitmap bmOverlay = Bitmap.createBitmap(devisBacground.getWidth(), devisBacground.getHeight(), devisBacground.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(devisBacground, 0, 0, null);
		if (devisForeground != null) {
			// The foreground's top-left corner goes at imagepoint, measured in pixels of the
			// resized background.
			canvas.drawBitmap(devisForeground, Double.valueOf(imagepoint.x).floatValue(), Double.valueOf(imagepoint.y).floatValue(), null);
		}
		// The logo sits 10 pixels in from the bottom-right corner. On a 1024×768 canvas with a
		// 256×192 logo, its top-left is at (758, 566).
		canvas.drawBitmap(logo, (bmOverlay.getWidth() - logo.getWidth() - 10), (bmOverlay.getHeight() - logo.getHeight() - 10), null);
		GenericBitmapImpl bitmap = new GenericBitmapImpl(null, bmOverlay);

		return bitmap;
	}

	private Bitmap resizeOverlayIfNeeded(Bitmap sourceImage, float width, float height) {
		// The image is resized when either side is too big, and a smaller image is returned
		// unchanged. resizeBitmap, by contrast, also enlarges.
		if(sourceImage.getWidth() > width || sourceImage.getHeight() > height) {
			return resizeBitmap(sourceImage, width, height);
		}
		return sourceImage;
	}

	private Bitmap resizeBitmap(Bitmap image, float width, float height) {
		Matrix scaleMatrix = new Matrix();

		RectF source = new RectF(0, 0, image.getWidth(), image.getHeight());
		RectF destination = new RectF(0, 0, width, height);
		// ScaleToFit.CENTER scales uniformly by the smaller of the two ratios, so the result fits
		// inside width×height. createBitmap then applies the matrix with filtering.
		scaleMatrix.setRectToRect(source, destination, Matrix.ScaleToFit.CENTER);
		return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), scaleMatrix, true);
	}

	@Override
	public void postToFacebook(String message, GenericBitmap photo)
	{
		// Facebook is attempted only when a real bitmap is present. Twitter below proceeds anyway
		// and stores a null photo.
		if (photo instanceof GenericBitmapImpl && ((GenericBitmapImpl)photo).getBitmap() != null) {
			authorizeAdapter(message, photo, SocialAuthAdapter.Provider.FACEBOOK);
		}
	}

	@Override
	public void postToTwitter(String message, GenericBitmap photo)
	{
		authorizeAdapter(message, photo, SocialAuthAdapter.Provider.TWITTER);
	}

	private void authorizeAdapter(String message, GenericBitmap photo, SocialAuthAdapter.Provider provider)
	{
		currentMessage = message;
		currentPhoto = photo instanceof GenericBitmapImpl ? ((GenericBitmapImpl)photo).getBitmap() : null;
		// This uses the context saved by selectSocialNetwork, so that call must come first.
		// Completion is handled by the DialogListener set up in the constructor.
		adapter.authorize(selectSocialNetworkStarterContext, provider);
	}

	public void onEvent(SelectSocialNetworkEvent event)
	{
		// Other providers are ignored, and currentCallback must already have been set by
		// selectSocialNetwork.
		if (event.getSelectedProvider() == SocialAuthAdapter.Provider.FACEBOOK)
		{
			currentCallback.handleSocialNetworkSelected("facebook");
		}
		else if (event.getSelectedProvider() == SocialAuthAdapter.Provider.TWITTER)
		{
			currentCallback.handleSocialNetworkSelected("twitter");
		}
	}

	public void onEvent(SetContentSocialNetworkEvent event) {
		// A cancelled event posts nothing. With a photo, the image is uploaded as photo.jpg at
		// quality 100. Without one, the message alone is posted as a status, and a null message
		// sends nothing.
		if (!event.isOperationCancelled()) {
			String message = event.getMessage();
			Bitmap sourceBitmap = event.getPhoto();

			if (sourceBitmap != null) {
				try {
					adapter.uploadImageAsync(message, "photo.jpg", sourceBitmap, 100, new SocialAuthListener<Integer>() {
						@Override
						public void onExecute(String provider, Integer t) {
							Integer status = t;
							// Only 200, 201 and 204 count as success. Every outcome is only logged
							// and never reported back to a caller.
							if (status == 200 || status == 201 || status == 204) {
								Log.i("SharePhotoOnSocialNetworkActivity", "photo posted: " + provider);
							} else {
								Log.i("SharePhotoOnSocialNetworkActivity", "photo not posted: " + provider);
							}
						}

						@Override
						public void onError(SocialAuthError e) {
							Log.i("SharePhotoOnSocialNetworkActivity", "Photo not posted: " + e.getMessage());
						}
					});
				} catch (Exception e) {
					// An exception thrown while starting the upload is logged the same way as a
					// failed upload.
					Log.i("SharePhotoOnSocialNetworkActivity", "Photo not posted: " + e.getMessage());
				}
			} else {
				if (message != null) {
					adapter.updateStatus(message, new SocialAuthListener<Integer>() {
						@Override
						public void onExecute(String provider, Integer t) {
							Integer status = t;
							if (status == 200 || status == 201 || status == 204) {
								Log.i("SharePhotoOnSocialNetworkActivity", "Message posted: " + provider);
							} else {
								Log.i("SharePhotoOnSocialNetworkActivity", "Message not posted: " + provider);
							}
						}

						@Override
						public void onError(SocialAuthError e) {
							Log.i("SharePhotoOnSocialNetworkActivity", "Message not posted: " + e.getMessage());
						}
					}, false);
				}
			}
		}
	}
}
