/*
 * Renders one map point as a view, either as a bitmap pin from a local file, a style bitmap or
 * drawable, or a downloaded image, or else as a filled and stroked circle, optionally with a
 * pulsing wave behind it. setMapObject and invalidateMapObject both run setup, which resolves the
 * normal, visited and selected styles for the content display language and fills the image and
 * paint fields. setSelected then picks which paints to use. onMeasure sizes the view from the
 * chosen image or style radius, scaled by zoomScale for scalable styles or by screen density
 * otherwise, and onDraw centers the pin in that box. The wave is animated by a Handler that
 * invalidates every 33 ms until the view is detached.
 */
package com.zaltavik.ondago.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.controller.map.MapObjectView;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.ui.control.map.OcclusionCullingManager;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.graphics.AsyncDrawable;
import com.zaltavik.ondago.engine.graphics.GenericBitmapImpl;
import com.zaltavik.ondago.engine.utils.AsyncUtils;
import com.zaltavik.ondago.utils.GraphicsUtils;

public class MapPointView extends BaseMapWidgetView implements MapObjectView, OcclusionCullingManager.OcclusionCullingObject {

  /**
   * Unselected pin bitmap, set by setup or later by asynchronous load callbacks, and cleared by
   * recycle.
   */
  private Bitmap image;
  private Paint fillPaint;
  private Paint strokePaint;

  /**
   * Pin used while selected, but only when non-null; otherwise the normal image is used.
   */
  private Bitmap selectedImage;
  private Paint selectedFillPaint;
  private Paint selectedStrokePaint;

  /**
   * The paints onDraw actually uses for the circle, chosen in setSelected between the normal and
   * selected paints.
   */
  private Paint fillPaintToUse;
  private Paint strokePaintToUse;

  /**
   * Map zoom factor from setZoomScale, applied to image size and radius only when the style is
   * scalable.
   */
  private float zoomScale;

  private static final float DPI = 2;

  private static final int FPS = 30;
  private static final int DURATION = 2;
  /**
   * One pulse cycle spans this many onDraw frames, which is about two seconds at the handler's
   * redraw rate.
   */
  private static final int FRAMES = FPS * DURATION;//60

  /**
   * Non-null only when a style had a pulse color; its presence also adds 30 px padding in
   * onMeasure and starts the animation in onDraw.
   */
  private Paint wavePaint;
  /**
   * Current pulse frame, cycling through 1..FRAMES and advanced once per pulsing onDraw.
   */
  private int frameIndex;
  /**
   * Created lazily by the first pulsing onDraw and nulled on detach, so a non-null value means the
   * redraw loop is running.
   */
  private Handler mHandler;

  /**
   * Reported by isOccludable; it stays true until setOccludable changes it.
   */
  private boolean occludable = true;

  public MapPointView(Context context) {
    super(context);
  }

  @Override
  public void setMapObject(MapObject mapObject) {
    super.setMapObject(mapObject);
    // Sets the model object itself to non-draggable before setup reads its styles.
    mapObject.setDraggable(false);

    setup();
  }

  public boolean isOccludable() {
    return occludable;
  }

  @Override
  public void setOccludable(boolean occludable) {
    this.occludable = occludable;
  }

  @Override
  public void setSelected(boolean selected) {
    super.setSelected(selected);

    // Falls back to the normal paint when no selected style produced a selected paint, so
    // selecting a plain pin keeps its look.
    this.fillPaintToUse = selected && this.selectedFillPaint != null ? this.selectedFillPaint : this.fillPaint;
    this.strokePaintToUse = selected && this.selectedStrokePaint  != null ? this.selectedStrokePaint : this.strokePaint;

    requestLayout();//to adjust widget size, as selection pin image may differ from default pin image
    invalidate();
  }

  @Override
  public void setZoomScale(final float zoomScale) {
    this.zoomScale = zoomScale;

    MapStyle style = getStyleToUse();
    if (style == null) {
      // A missing style is only logged, and no relayout is requested.
      Log.d("MapPointView", "object id: " + this.getMapObject().getId());
    }else if (style.isScalable() && !this.isLayoutRequested()) {
      //adjust size of scaled pins
      requestLayout();
    }
  }

  @Override
  public void invalidateMapObject() {
    // Rebuilds images and paints on the main thread, because setup changes view state and calls
    // invalidate.
    AsyncUtils.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        setup();
      }
    }, this.getContext());
  }

  @Override
  public MapStyle getStyleToUse() {
    // Falls back to a waypoint icon with origin offset (25, 50) when the base class has no style,
    // so the result here is never null.
    MapStyle style = super.getStyleToUse();
    if (style == null) {
      style = new MapStyle();
      style.setImageBitmap(OndagoApplication.sharedInstance().getEngine().genericBitmapFactory().createMapIconForWaypoint(""));
      style.setOriginOffset(new Point(25, 50));
    }

    return style;
  }

  /*******************************
   * View method overrides
   ****************************************/

  @Override
  public void recycle() {
    // Drops both pin references; getImageToUse then falls back to the style's bitmap if there is
    // one.
    this.image = null;
    this.selectedImage = null;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (mHandler != null) {
      // Stops the pulse loop; nulling the handler also keeps an already-running Runnable from
      // reposting, and lets a later onDraw start a fresh loop.
      mHandler.removeCallbacksAndMessages(null);
      mHandler = null;
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    MapStyle style = this.getStyleToUse();

    // Pulse pins get 30 px extra in each dimension to give the growing wave room around the icon.
    int paddingX = this.wavePaint != null ? 30 : 0;
    int paddingY = this.wavePaint != null ? 30 : 0;

    float scale = this.getResources().getDisplayMetrics().density;

    Bitmap imageToUse = this.getImageToUse();
    if (imageToUse != null) {
      // Scalable pins scale the raw bitmap by zoomScale; for example, a 40x60 image at zoom 1.5
      // measures 60x90 plus padding.
      if (style.isScalable()) {
        Float width = imageToUse.getWidth() * this.zoomScale;
        Float height = imageToUse.getHeight() * this.zoomScale;
        this.setMeasuredDimension(width.intValue() + paddingX, height.intValue() + paddingY);
      } else {
        // getWidth() / 2 is integer division, so a 41 px wide image at density 3 measures 20 * 3 =
        // 60.
        Float width = imageToUse.getWidth() / 2 * scale;//divide by 2 to convert retina to mdpi image
        Float height = imageToUse.getHeight() / 2 * scale;//divide by 2 to convert retina to mdpi image
        this.setMeasuredDimension(width.intValue() + paddingX, height.intValue() + paddingY);
      }
    } else if (style.getRadius() > 0) {
      // The diameter becomes the measured width and height.
      float zoomScale = style.isScalable() ? this.zoomScale : 1;
      // For example, radius 8 at density 2 with a scalable zoom of 1.5 gives 8 * 2 * 2 * 1.5 = 48
      // px.
      Float width = style.getRadius() * 2 * scale * zoomScale;
      Float height = style.getRadius() * 2 * scale * zoomScale;
      this.setMeasuredDimension(width.intValue() + paddingX, height.intValue() + paddingY);
    } else {
      // With no image and no radius there is nothing to draw, so the view takes no space.
      this.setMeasuredDimension(0, 0);
    }
  }

  /**
   * Starts from the selected pin when selected and loaded, else the normal pin; whenever the style
   * carries an image bitmap, that bitmap's inner Bitmap replaces either choice, even if it is
   * null.
   */
  private Bitmap getImageToUse() {
    Bitmap imageToUse = this.isSelected() && this.selectedImage != null ? this.selectedImage : this.image;
    if (imageToUse == null && this.getStyleToUse() != null && this.getStyleToUse().getImageBitmap() != null) {
      imageToUse = ((GenericBitmapImpl)this.getStyleToUse().getImageBitmap()).getBitmap();
    } else if (imageToUse != null && this.getStyleToUse() != null && this.getStyleToUse().getImageBitmap() != null) {
      if (((GenericBitmapImpl)this.getStyleToUse().getImageBitmap()).getBitmap() != imageToUse) {
        imageToUse = ((GenericBitmapImpl)this.getStyleToUse().getImageBitmap()).getBitmap();
      }
    }

    return imageToUse;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (this.wavePaint != null) {
      // Advances one frame per draw and wraps 61 back to 1, so the cycle runs through frames
      // 1..60.
      this.frameIndex++;
      if (frameIndex > FRAMES) {
        frameIndex = 1;
      }

      // The icon radius is taken as the half-width divided by 2.5, so the wave at full size
      // reaches the view's half-width.
      float centerX = this.getMeasuredWidth() / 2;
      float centerY = this.getMeasuredHeight() / 2;
      int circleSize = this.getStyleToUse().getStrokeWidth() / 2;
      float iconRadius = centerX / 2.5f;

      // Fades linearly: frame 1 gives about 0.69 (176 of 255) and frame 60 gives 0, while the
      // radius grows from iconRadius to 2.5 times iconRadius.
      float alpha = 0.7f - 0.7f * frameIndex / FRAMES;
      this.wavePaint.setAlpha(Math.round(alpha * 255));
      float radius = iconRadius + 1.5f * iconRadius * frameIndex / FRAMES;

      canvas.drawCircle(centerX, centerY, radius, this.wavePaint);

      // Only the first pulsing draw starts the loop; the Runnable reposts itself every 1000 / 30 =
      // 33 ms while mHandler is non-null.
      if (mHandler == null) {
        mHandler = new Handler();
        // redraw periodically to animate the pulse
        mHandler.post(new Runnable() {
          @Override public void run() {
            MapPointView.this.invalidate();
            int delay = 1000 / FPS;
            if (mHandler != null) {
              mHandler.postDelayed(this, delay);
            }
          }
        });
      }
    }

    //draw style
    MapStyle style = this.getStyleToUse();
    Bitmap imageToUse = this.getImageToUse();
    int offsetX = this.getMeasuredWidth() / 2;
    int offsetY = this.getMeasuredHeight() / 2;
    if (imageToUse != null) {
      if (!imageToUse.isRecycled()) {
        if (style.isScalable()) {
          // Centers the zoom-scaled bitmap in the view, so any pulse padding is split evenly on
          // both sides.
          int left = Math.round(offsetX - imageToUse.getWidth() * this.zoomScale / 2);
          int top = Math.round(offsetY - imageToUse.getHeight() * this.zoomScale / 2);
          int right = Math.round(left + imageToUse.getWidth() * this.zoomScale);
          int bottom = Math.round(top + imageToUse.getHeight() * this.zoomScale);
          canvas.drawBitmap(imageToUse,
                            new Rect(0, 0, imageToUse.getWidth(), imageToUse.getHeight()),
                            new Rect(left, top, right, bottom), null);
        } else {
          // Non-scalable pins stretch over the whole measured size, padding included; left and top
          // both work out to 0.
          int width = this.getMeasuredWidth();
          int height = this.getMeasuredHeight();
          int left = Math.round(offsetX - width / 2);
          int top = Math.round(offsetY - height / 2);
          canvas.drawBitmap(imageToUse,
                            new Rect(0, 0, imageToUse.getWidth(), imageToUse.getHeight()),
                            new Rect(left, top, left + width, top + height), null);
        }
      }
    } else {
      // Circle fallback: the style radius in dp times density, with fill drawn before stroke so
      // the outline stays on top.
      float scale = this.getResources().getDisplayMetrics().density;

      float radius;
      if (style != null) {
        radius = style.getRadius();
      } else {
        radius = offsetX;
      }

      if (this.fillPaintToUse != null) {
        canvas.drawCircle(offsetX, offsetY, radius * scale, this.fillPaintToUse);
      }
      if (this.strokePaintToUse != null) {
        canvas.drawCircle(offsetX, offsetY, radius * scale, this.strokePaintToUse);
      }
    }
  }

  /*******************************
   * Custom methods
   ****************************************/

  private void setup() {
    MapStyle style = null;
    MapObject mapObject = this.getMapObject();

    MapStyle selectedStyle = null;

    // Visited objects use their visited style when they have one; otherwise the normal style is
    // used, each resolved for the content display language.
    if (mapObject.isVisited() && mapObject.getVisitedStyle() != null) {
      style = mapObject.getVisitedStyle().get(this.getOndagoEngine().settingsManager().getContentDisplayLanguage());
    } else if (mapObject.getStyle() != null) {
      style = mapObject.getStyle().get(this.getOndagoEngine().settingsManager().getContentDisplayLanguage());
    }

    if (style != null) {
      // Image sources are tried in this order: local file, style bitmap, style drawable, and then
      // network URL.
      String fileName = style.getImageFileName();
      if (fileName != null) {
        this.image = this.loadImage(fileName);

        this.invalidate();
      } else if (style.getImageBitmap() != null) {

        final GenericBitmapImpl castedBitmap = (GenericBitmapImpl)style.getImageBitmap();

        if (castedBitmap.getBitmap() != null) {
          this.image = castedBitmap.getBitmap();
          this.invalidate();
        } else if (castedBitmap.getDrawable() != null) {
          // An asynchronous drawable may still be loading, so its completion callback renders it
          // into a fresh bitmap and then unregisters itself.
          if (castedBitmap.getDrawable() instanceof AsyncDrawable) {
            AsyncDrawable asyncDrawable = (AsyncDrawable)castedBitmap.getDrawable();
            asyncDrawable.setLoadCompletedCallback(new AsyncDrawable.LoadCompletedCallback() {
              @Override public void handleLoadCompleted(Drawable drawable) {
                MapPointView.this.image = Bitmap.createBitmap(Math.round(castedBitmap.getSize().getWidth()), Math.round(castedBitmap.getSize().getHeight()), Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, Math.round(castedBitmap.getSize().getWidth()), Math.round(castedBitmap.getSize().getHeight()));
                drawable.draw(new Canvas(MapPointView.this.image));
                AsyncDrawable asyncDrawable = (AsyncDrawable)castedBitmap.getDrawable();
                asyncDrawable.setLoadCompletedCallback(null);

                MapPointView.this.invalidate();
              }
            });
          }

          // Renders the drawable as it is now, at the style's rounded size, so the pin shows
          // something before any asynchronous load completes.
          this.image = Bitmap.createBitmap(Math.round(castedBitmap.getSize().getWidth()), Math.round(castedBitmap.getSize().getHeight()), Bitmap.Config.ARGB_8888);
          castedBitmap.getDrawable().setBounds(0, 0, Math.round(castedBitmap.getSize().getWidth()), Math.round(castedBitmap.getSize().getHeight()));
          Canvas canvas = new Canvas(this.image);
          castedBitmap.getDrawable().draw(canvas);

          this.invalidate();
        }
      } else {
        MultiValue<NetworkUrl> imageUrl = style.getImageUrl();
        if (imageUrl != null) {
          final NetworkUrl url = imageUrl.get(OndagoEngine.newInstance(this.getContext()).settingsManager().getContentDisplayLanguage());
          if (url != null) {
            // Both the asset manager and the Volley image loader are asked for the same URL; each
            // callback that delivers data overwrites image, and failures leave it unchanged.
            AsyncUtils.runOnMainThread(new Runnable() {
              @Override public void run() {
                OndagoApplication.sharedInstance().getEngine().assetManager()
                .loadAsset(url, true, false, false, false, true, new AssetManager.AssetLoadedCallback() {
                  @Override public void handleSuccess(AssetManager.Asset asset) {
                    if (asset != null) {
                      byte[] data = asset.getBytes();
                      MapPointView.this.image = BitmapFactory.decodeByteArray(data, 0, data.length);
                      MapPointView.this.invalidate();
                    }
                  }

                  @Override public void handleFailure(OndagoError error) {
                  }
                });

                OndagoApplication.sharedInstance().getImageLoader()
                .get(url.getResolvedUrl(), new ImageLoader.ImageListener() {
                  @Override public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                    if (container.getBitmap() != null) {
                      MapPointView.this.image = container.getBitmap();
                    }
                    // Volley can call back immediately with no bitmap, and the null check keeps
                    // the current image in that case.
                    MapPointView.this.invalidate();
                  }

                  @Override public void onErrorResponse(VolleyError error) {
                  }
                });
              }
            }, this.getContext());
          }
        }

      }

      // The paints are recreated on every setup, but each is configured only when the style has
      // the matching color.
      this.fillPaint = new Paint();
      Color fillColor = style.getFillColor();
      if (fillColor != null) {
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(GraphicsUtils.toIntColor(fillColor));
        this.fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
      }

      this.strokePaint = new Paint();
      Color strokeColor = style.getStrokeColor();
      if (strokeColor != null) {
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(GraphicsUtils.toIntColor(strokeColor));
        this.strokePaint.setStrokeWidth(style.getStrokeWidth());
        this.strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
      }

      Color waveStrokeColor = style.getPulseStrokeFill();
      if (waveStrokeColor != null) {
        this.wavePaint = new Paint();
        this.wavePaint.setStyle(Paint.Style.FILL);
        this.wavePaint.setColor(GraphicsUtils.toIntColor(waveStrokeColor));
        this.wavePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
      }
    }

    if (mapObject.getSelectedStyle() != null) {
      // The selected style is resolved separately and applies on top of whichever normal or
      // visited style was chosen.
      selectedStyle = mapObject.getSelectedStyle().get(this.getOndagoEngine().settingsManager().getContentDisplayLanguage());
    }

    if (selectedStyle != null) {
      String fileName = selectedStyle.getImageFileName();
      if (fileName != null) {
        // Selected pins come only from a local file or a URL; a style bitmap or drawable here is
        // not used.
        this.selectedImage = this.loadImage(fileName);
      } else {
        MultiValue<NetworkUrl> selectedImageUrl = selectedStyle.getImageUrl();
        if(selectedImageUrl != null) {
          NetworkUrl selectedUrl = selectedImageUrl.get(OndagoEngine.newInstance(this.getContext()).settingsManager().getContentDisplayLanguage());
          if (selectedUrl != null) {

            OndagoApplication.sharedInstance().getImageLoader()
            .get(selectedUrl.getResolvedUrl(), new ImageLoader.ImageListener() {
              @Override public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                MapPointView.this.selectedImage = container.getBitmap();
                MapPointView.this.invalidate();
              }

              @Override public void onErrorResponse(VolleyError error) {
              }
            });
          }
        }
      }

      this.selectedFillPaint = new Paint();
      Color fillColor = selectedStyle.getFillColor();
      if (fillColor != null) {
        this.selectedFillPaint.setStyle(Paint.Style.FILL);
        this.selectedFillPaint.setColor(GraphicsUtils.toIntColor(fillColor));
        this.selectedFillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
      }

      this.selectedStrokePaint = new Paint();
      Color strokeColor = selectedStyle.getStrokeColor();
      if (strokeColor != null) {
        this.selectedStrokePaint.setStyle(Paint.Style.STROKE);
        this.selectedStrokePaint.setColor(GraphicsUtils.toIntColor(strokeColor));
        this.selectedStrokePaint.setStrokeWidth(selectedStyle.getStrokeWidth());
        this.selectedStrokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
      }
    }

    //initially use style settings
    this.setSelected(this.isSelected());
  }

  private Bitmap loadImage(String fileName) {
    Bitmap bitmap = BitmapFactory.decodeFile(fileName);
    if (bitmap == null) {
      //fall back to the file name without the "@2x" suffix
      fileName = fileName.replace("@2x", "");
      bitmap = BitmapFactory.decodeFile(fileName);
    }

    return bitmap;
  }

  /*******************************
   * View's method overrides
   ****************************************/

  @Override
  public com.raldelio.ondagocommon.model.Rect getUnscaledBounds() {
    // Map-space bounds are the origin plus the object's size, else the normal style's size, else
    // 50x50; without an origin the rectangle is empty.
    MapObject object = this.getMapObject();
    com.raldelio.ondagocommon.model.Rect bounds;
    if (object != null && object.getOrigin() != null) {
      Point origin = object.getOrigin();
      Size size = object.getSize();
      if (size == null && object.getStyle() != null) {
        MapStyle style = object.getStyle().get(OndagoApplication.sharedInstance().getEngine().settingsManager().getContentDisplayLanguage());
        if (style != null) {
          size = style.getSize();
        }
      }
      if (size == null) {
        size = new Size(50, 50);//default size
      }
      bounds = com.raldelio.ondagocommon.model.Rect.create(origin, size);
    } else {
      //create an empty rect
      bounds = new com.raldelio.ondagocommon.model.Rect(0, 0, 0, 0);
    }

    return bounds;
  }
}
