/*
 * Immutable event carrying the text and optional photo to post, plus a cancelled flag.
 * SocialSystemImpl posts nothing when the flag is set, uploads the photo when one is present, and
 * otherwise posts the text as a status.
 */
package com.zaltavik.ondago.engine.social;

import android.graphics.Bitmap;

public class SetContentSocialNetworkEvent
{
	private final String message;
	private final Bitmap photo;
	private final boolean operationCancelled;

	public SetContentSocialNetworkEvent(String message, Bitmap photo, boolean operationCancelled)
	{
		this.operationCancelled = operationCancelled;
		this.message = message;
		this.photo = photo;
	}

	public String getMessage()
	{
		return this.message;
	}

	public Bitmap getPhoto()
	{
		return this.photo;
	}

	public boolean isOperationCancelled()
	{
		return this.operationCancelled;
	}
}
