/*
 * Wraps an image that comes from an Android resource id, a ready Bitmap or a Drawable, and hands
 * it out in whichever form a caller asks for. getBitmap and asyncLoadBitmap fill the cached bitmap
 * field lazily by decoding the resource or rasterizing the drawable, and later calls reuse that
 * cache. The getDrawable variants build on that bitmap or rasterize the drawable, optionally
 * scaling it through resizeBitmap. Asynchronous drawables report their finished image through a
 * callback that also stores it in the cache. toByteArray and toJPEGData encode only an already
 * cached bitmap, so drawable- or resource-backed images need a loading call first.
 */
package com.zaltavik.ondago.engine.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Rect;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.zaltavik.ondago.OndagoApplication;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class GenericBitmapImpl implements GenericBitmap
{
	/**
	 * Zero means no resource; every public constructor except the int one passes zero.
	 */
	private final int resourceId;
	/**
	 * Lazily filled cache written by getBitmap, asyncLoadBitmap and the async drawable's
	 * completion callback.
	 */
	private Bitmap bitmap;
	private final Drawable drawable;
	private String id;
	/**
	 * Explicit override; when non-null, getSize returns it without measuring the image.
	 */
	private Size size;
	private Point originOffset;
	private final Rect safeRect;
    /**
     * Every public constructor passes false.
     */
    private final boolean keepLocalCopy;

	public interface LoadCompletedCallback
	{
		void handleCompleted(Bitmap bitmap);
	}

	public GenericBitmapImpl(int resourceId) {
		// The id is the resource number in decimal, so resource 42 gets id "42".
		this(Integer.toString(resourceId), resourceId, null, null, null, false);
	}


	public GenericBitmapImpl(String id, Bitmap bitmap) {
		this(id, 0, bitmap, null, null, false);
	}

	public GenericBitmapImpl(String id, Drawable drawable) {
		this(id, 0, null, drawable, null, false);
	}
	
	public GenericBitmapImpl(String id, Bitmap bitmap, Rect safeRect) {
		this(id, 0, bitmap, null, safeRect, false);
	}
	

	private GenericBitmapImpl(
			String id,
			int resourceId,
			Bitmap bitmap, Drawable drawable, Rect safeRect,
            boolean keepLocalCopy)
	{
		this.id = id;
		this.resourceId = resourceId;
		this.bitmap = bitmap;
		this.drawable = drawable;
		this.safeRect = safeRect;
		this.keepLocalCopy = keepLocalCopy;
	}

	@Override
	public String getId()
	{
		return id;
	}
	
	@Override
	public void setId(String id) {
		this.id = id;
	}

	public int getResourceId()
	{
		return resourceId;
	}

	public Bitmap getBitmap()
	{
		// Runs only while nothing is cached; once decoded, later calls return the same bitmap.
		if (bitmap == null && resourceId != 0)
		{
			// decodeResource returns null when the resource cannot be decoded as a raster image,
			// which leads to the drawable fallback below.
			bitmap = BitmapFactory.decodeResource(OndagoApplication.sharedInstance().getResources(), resourceId);

			if (bitmap == null) {

				Drawable d = OndagoApplication.sharedInstance().getDrawable(resourceId);
				if (d != null && d instanceof BitmapDrawable) {
					bitmap = ((BitmapDrawable)d).getBitmap();
				} else {
					// A drawable with no intrinsic size gets a 1x1 bitmap, since createBitmap
					// rejects zero dimensions.
					if (d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
						bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					} else {
						bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
					}
					Canvas canvas = new Canvas(bitmap);
					// Bounds must match the canvas, or the drawable draws into its own bounds and
					// may leave the bitmap blank.
					d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					d.draw(canvas);

				}
			}
			
		}
		else if (bitmap == null && drawable != null)
		{
			// Rasterized once; the result is cached like a decoded resource.
			bitmap = renderDrawableToBitmap(drawable);
		}
		return bitmap;
	}

	public Drawable getDrawable()
	{
		if ( drawable != null ) {
			return drawable;
		}
		else {
			Bitmap b = getBitmap();
			if ( b != null ) {
				// Each call wraps the same cached bitmap in a new BitmapDrawable.
				return renderBitmapToDrawable(b);
			}
			else {
				return null;
			}
		}
	}

	public Drawable getDrawable(Size size) {
		if ( drawable != null ) {
			// A bitmap-backed drawable reuses its bitmap; any other drawable is rasterized again
			// on every call and not cached.
			Bitmap b = drawable instanceof BitmapDrawable
					? ((BitmapDrawable) drawable).getBitmap()
					: renderDrawableToBitmap(drawable);

			b = resizeBitmap(b, size);

            return renderBitmapToDrawable(b);
		}
		else {
			Bitmap b = getBitmap();
			if ( b != null ) {
                b = resizeBitmap(b, size);
				return renderBitmapToDrawable(b);
			}
			else {
				return null;
			}
		}
	}

    public Bitmap resizeBitmap(Bitmap bitmap, Size size) {
        // reSizeToProportion is called on the caller's own Size object against the bitmap's
        // dimensions, whereas getResizedBitmap works on a copy.
        size.reSizeToProportion(new Size(bitmap.getWidth(), bitmap.getHeight()));
        // The int casts drop fractions, and filter=false scales without bilinear smoothing.
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) size.getWidth(), (int) size.getHeight(), false);
        return bitmap;
    }


    public Bitmap getResizedBitmap(Size size) {
        // Only an already cached bitmap is used; getBitmap is not called.
        if (bitmap != null) {
            if (size == null) {
                return bitmap;
            }

            Size bitmapSize = new Size(bitmap.getWidth(), bitmap.getHeight());
            if (!bitmapSize.equals(size)) {
                // Copied so reSizeToProportion works on a private object instead of the caller's.
                size = size.copy();

                size.reSizeToProportion(bitmapSize);

                return Bitmap.createScaledBitmap(bitmap, (int) size.getWidth(), (int) size.getHeight(), false);
            }
        }

        // Reached when nothing is cached and also when the cached bitmap already has exactly the
        // requested size.
        return null;
    }

	public Rect getSafeRect() {
		return safeRect;
	}

	@Override
	public boolean isEmpty()
	{
		// Only the image sources count; an explicit size or id does not make the image non-empty.
		return (bitmap == null && drawable == null && resourceId == 0);
	}


	@Override
	public Size getSize()
	{
		// Order: explicit size, cached bitmap, drawable minimum size, then 0x0.
		if (size != null) {
			return size;
		} else if (bitmap != null) {
			return new Size(bitmap.getWidth(), bitmap.getHeight());
		} else if (drawable != null) {
			// Only the width is tested, so a minimum width of 0 with a height of 50 still yields
			// 100x100.
			if (drawable.getMinimumWidth() == 0) {
				return new Size(100,100);
			} else {
				return  new Size(drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
			}
		} else {
			return new Size(0,0);
		}
	}

	public void setSize(Size size) {
		this.size = size;
	}


	@Override
	public byte[] toByteArray()
	{
		if (bitmap != null)
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			
			return stream.toByteArray();
		}
		else
		{
			return null;
		}
	}

	@Override
	public Point getOriginOffset()
	{
		return originOffset;
	}

	@Override
	public String getUrl() {
		// Only async drawables carry a URL; bitmaps and resources return null.
		if(drawable instanceof AsyncDrawable) {
			AsyncDrawable dr = (AsyncDrawable) drawable;
			return dr.getUrl();
		} else {
			return null;
		}
	}

	@Override
	public void asyncLoad(
			final LoadedCallback callback
	) {
		// A null callback detaches any pending completion handler from the async drawable and
		// starts no load.
		if (callback == null) {
			if (drawable != null && drawable instanceof AsyncDrawable) {
				((AsyncDrawable)drawable).setLoadCompletedCallback(null);
			}
		} else {
			// Adapts the interface callback: the loaded bitmap is dropped and only success is
			// signalled.
			asyncLoadBitmap(new LoadCompletedCallback() {
				@Override
				public void handleCompleted(Bitmap bitmap) {
					callback.handleSuccess();
				}
			});
		}
	}

	@Override
	public void cacheLocallyIfFromUrl() {
		String url = getUrl();
		if(url != null) {
			// The loadAsset flags' meanings are not shown here; nothing happens for images without
			// a URL.
			OndagoApplication.sharedInstance().getEngine().assetManager().loadAsset(
					url, true, NetworkRequest.Priority.NORMAL, false, false, false, true,
					null
			);
		}
	}

	public void setOriginOffset(Point offset)
	{
		this.originOffset = offset;
	}

    @Override
    public boolean isKeepLocalCopy() {
        return keepLocalCopy;
    }

    public void asyncLoadBitmap(final LoadCompletedCallback callback)
	{
		if (drawable != null)
		{
			// The cache is filled later, when the async drawable reports completion, not during
			// this call.
			if (drawable instanceof AsyncDrawable)
			{
				((AsyncDrawable) drawable).setLoadCompletedCallback(new AsyncDrawable.LoadCompletedCallback()
				{
					@Override
					public void handleLoadCompleted(Drawable d)
					{
						// Bitmap drawables hand over their bitmap directly; anything else is
						// rasterized before caching.
						if (d instanceof BitmapDrawable) {
							BitmapDrawable dr = (BitmapDrawable) d;
							bitmap = dr.getBitmap();
							if (callback != null)
								callback.handleCompleted(dr.getBitmap());
						} else {
							bitmap = renderDrawableToBitmap(d);
							if (callback != null) {
								callback.handleCompleted(bitmap);
							}
						}
					}
				});
			}
			else
			{
				// Non-async drawables are rendered synchronously
				bitmap = renderDrawableToBitmap(drawable);

				if (callback != null) {
					callback.handleCompleted(bitmap);
				}
			}
		}
		else
		{
			// Same decoding as getBitmap, but here the callback fires synchronously on the calling
			// thread.
			if (bitmap == null && resourceId != 0)
			{
				bitmap = BitmapFactory.decodeResource(OndagoApplication.sharedInstance().getResources(), resourceId);
				if (bitmap == null) {
					Drawable d = OndagoApplication.sharedInstance().getDrawable(resourceId);
					if (d != null && d instanceof BitmapDrawable) {
						bitmap = ((BitmapDrawable) d).getBitmap();
					} else {
						if (d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
							bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
						} else {
							bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
						}
						Canvas canvas = new Canvas(bitmap);
						d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
						d.draw(canvas);
						
					}
				}
				
				if (callback != null)
					callback.handleCompleted(bitmap);
			}
			else
			{
				// Fires with whatever is cached, which is null when no source exists.
				if (callback != null)
					callback.handleCompleted(bitmap);
			}
		}
	}
	
	public byte[] toJPEGData()
	{
		if (bitmap != null)
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// JPEG has no alpha channel, so transparent pixels are not preserved.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			
			return stream.toByteArray();
		}
		else
		{
			return null;
		}
	}
	
	private Bitmap renderDrawableToBitmap(Drawable drawable)
	{
		Bitmap b;

		// getIntrinsicWidth returns -1 for drawables without a natural size, such as plain
		// colours, so those get a 1x1 bitmap.
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			b = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		} else {
			b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(b);
		if (drawable != null) {
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		
		return b;
	}

	private Drawable renderBitmapToDrawable(Bitmap bitmap)
	{
		// The application's resources give the new drawable the app's screen density.
		Resources res = OndagoApplication.sharedInstance().getResources();
		Drawable drawable = new BitmapDrawable(res, bitmap);

		return drawable;
	}
}
