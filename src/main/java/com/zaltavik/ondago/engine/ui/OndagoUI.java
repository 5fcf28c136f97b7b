/*
 * Draws fixed vector artwork onto an Android Canvas using Path, Paint and StaticLayout. The
 * artwork covers three promotional panels, a framed text button, a map pin with a turning needle,
 * a progress bar, a spinner, a GPS badge and three small icons. Several drawings come in pairs: a
 * short overload passes a fixed design rectangle (50x50, 200x300 or 50x14) to a full overload,
 * which calls resizingBehaviorApply to place that design in a target frame and then translates and
 * scales the canvas so hard-coded coordinates land inside it. The promotional panels work
 * differently: each position is a fraction of the caller's frame, and text size comes from a scale
 * argument. Methods that load fonts read assets through the static context field, so it must be
 * set before they run. Each method pairs its canvas save calls with restores, so the caller's
 * transform and clip are unchanged afterwards.
 */
package com.zaltavik.ondago.engine.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.Stack;

/**
 * This class contains all the visual UI elements for Ondago
 */
public class OndagoUI {

    // colors
    public static int ondagoBlue      = Color.argb(0xFF,0x00,0x78,0x86);    // 0x007886
    /**
     * Public and non-final, so code anywhere can reassign it and the next pin drawn picks up the
     * new value. drawOndagoPin fills its outer pin shape with this color, read at draw time rather
     * than copied.
     */
    public static int ondagoGreen     = Color.argb(0xFF,0x34,0x8b,0x36);    // 0x348B36
    /**
     * Fill for both parts of drawActivityIndicator, the curved band and the rotating needle, so
     * changing it recolors the whole spinner.
     */
    public static int ondagoPaleGray  = Color.argb(0xFF,0xBA,0xBA,0xBA);    // 0xBABABA
    /**
     * Color.argb takes alpha first. The leading 0xFF makes each of these colors fully opaque, and
     * the trailing hex comment gives the remaining RGB part.
     */
    public static int gpsBarActiveColor     = Color.argb(0xFF,0xFF,0xFF,0xFF);  // 0xffffff
    public static int gpsBarInactiveColor   = Color.argb(0xFF,0x71,0x71,0x71);  // 0x717171
    public static int gpsBarBadSignalColor  = Color.argb(0xFF,0xFF,0x00,0x00);  // 0xff0000
    public static int actionIconColor = Color.argb(0xFF,0x00,0x00,0xff);        // 0x0000ff

    /**
     * Tells resizingBehaviorApply how to map a design-space rectangle onto a caller's target
     * rectangle. The full overloads of the icon, pin and GPS drawings take this as their behaviour
     * argument, and the short overloads always pass AspectFit.
     */
    public enum ResizingBehavior {
        AspectFit,          //!< The content is proportionally resized to fit into the target rectangle.
        AspectFill,         //!< The content is proportionally resized to completely fill the target rectangle.
        Stretch,            //!< The content is stretched to match the entire target rectangle.
        Center,              //!< The content is centered in the target rectangle, but it is NOT resized.

    }

    /**
     * Shared by all text-drawing methods for getAssets(), and by drawGoPremiumShareLocation for
     * display density. drawGoPremiumStar, drawGoPremiumNoAds, drawGoPremiumShareLocation and
     * drawGPSSignalIndicator dereference it without a null check, so it has to be assigned before
     * any of them is called. drawFrameButton is the only one that checks it and falls back to the
     * default typeface when it is null.
     */
    public static Context context;

    /**
     * Draw the "GO PREMIUM" star
     * @param canvas
     * @param frame
     * @param text
     * @param scale
     */
    public static void drawGoPremiumStar(Canvas canvas, RectF frame, String text, float scale) {
        //// Color Declarations
        int go_brown = Color.argb(0xFF,0xe0,0x50,0x10);     //0xe05010
        // go_white, white and text_white hold the same opaque white, and go_whiteFade is one step
        // lower in each channel. Every color here is fully opaque, so the badge's translucency
        // comes only from the alpha layer opened at the start of the group.
        int go_white = Color.argb(0xFF,0xFF,0xFF,0xFF);     //0xffffff
        int go_whiteFade = Color.argb(0xFF,0xFE,0xFE,0xFE); //0xfefefe
        int white = Color.argb(0xFF,0xFF,0xFF,0xFF);        //0xffffff
        int text_white = Color.argb(0xFF,0xFF,0xFF,0xFF);   //0xffffff

        //GO PREMIUM Text scaling
        final float go_text_fontSize = 34f*scale/454f;


        //// GO PREMIUM
        {
            // Everything up to the final restore is drawn into an offscreen layer, which is
            // composited at alpha 217 of 255 (about 85 percent) when it is popped. Overlapping
            // white and brown shapes therefore blend as opaque inside the layer, and the finished
            // badge is faded as one piece instead of each shape being faded separately.
            canvas.saveLayerAlpha(null, 217, Canvas.ALL_SAVE_FLAG);
            // A second save level. The restore just before the block's closing brace pops it, and
            // the last restore of the method then pops the alpha layer, so the two must stay in
            // this order.
            canvas.save();
            // Same as frame except that the height is rounded to whole pixels, so frame height
            // 99.6 gives a bottom at top + 100. Every shape below is placed as a fraction of this
            // rectangle's width and height, so the whole badge scales with frame.
            RectF rectangle2 = new RectF(frame.left, frame.top, frame.right, frame.top + (float)Math.floor((frame.height()) + 0.5f));
            new RectF(rectangle2.left, rectangle2.top, rectangle2.left + (float)Math.floor((rectangle2.width()) + 0.5f), rectangle2.top + (float)Math.floor((rectangle2.height()) + 0.5f));


            //// starShape Drawing
            Path starShapePath = new Path();
            // The first subpath is a circle reaching from 0.10289 to 0.89711 of the size, traced
            // bottom, left, top, right. On screen, with y growing downward, that direction is
            // clockwise.
            starShapePath.moveTo(rectangle2.left + rectangle2.width()*0.5f, rectangle2.top + rectangle2.height()*0.89711f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.28103f, rectangle2.top + rectangle2.height()*0.89711f, rectangle2.left + rectangle2.width()*0.10289f, rectangle2.top + rectangle2.height()*0.71897f, rectangle2.left + rectangle2.width()*0.10289f, rectangle2.top + rectangle2.height()*0.5f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.10289f, rectangle2.top + rectangle2.height()*0.28103f, rectangle2.left + rectangle2.width()*0.28103f, rectangle2.top + rectangle2.height()*0.10289f, rectangle2.left + rectangle2.width()*0.5f, rectangle2.top + rectangle2.height()*0.10289f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.71897f, rectangle2.top + rectangle2.height()*0.10289f, rectangle2.left + rectangle2.width()*0.89711f, rectangle2.top + rectangle2.height()*0.28103f, rectangle2.left + rectangle2.width()*0.89711f, rectangle2.top + rectangle2.height()*0.5f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.89711f, rectangle2.top + rectangle2.height()*0.71897f, rectangle2.left + rectangle2.width()*0.71897f, rectangle2.top + rectangle2.height()*0.89711f, rectangle2.left + rectangle2.width()*0.5f, rectangle2.top + rectangle2.height()*0.89711f);
            starShapePath.close();
            // The second subpath is the toothed rim. It starts on the right edge, climbs over the
            // top at (0.5, 0), comes down the left at (0, 0.5), rounds the bottom and returns,
            // which is counter-clockwise on screen. It winds against the circle above, so the
            // default non-zero fill leaves the circle as a hole and only the toothed ring is
            // painted.
            starShapePath.moveTo(rectangle2.left + rectangle2.width()*0.9275f, rectangle2.top + rectangle2.height()*0.54211f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.952f, rectangle2.top + rectangle2.height()*0.52787f, rectangle2.left + rectangle2.width()*0.97531f, rectangle2.top + rectangle2.height()*0.51434f, rectangle2.left + rectangle2.width(), rectangle2.top + rectangle2.height()*0.49998f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.97492f, rectangle2.top + rectangle2.height()*0.48543f, rectangle2.left + rectangle2.width()*0.95157f, rectangle2.top + rectangle2.height()*0.47186f, rectangle2.left + rectangle2.width()*0.92752f, rectangle2.top + rectangle2.height()*0.45791f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.94874f, rectangle2.top + rectangle2.height()*0.43919f, rectangle2.left + rectangle2.width()*0.96915f, rectangle2.top + rectangle2.height()*0.42118f, rectangle2.left + rectangle2.width()*0.99046f, rectangle2.top + rectangle2.height()*0.40238f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.96287f, rectangle2.top + rectangle2.height()*0.39296f, rectangle2.left + rectangle2.width()*0.9374f, rectangle2.top + rectangle2.height()*0.38428f, rectangle2.left + rectangle2.width()*0.91105f, rectangle2.top + rectangle2.height()*0.37529f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.92831f, rectangle2.top + rectangle2.height()*0.35271f, rectangle2.left + rectangle2.width()*0.94473f, rectangle2.top + rectangle2.height()*0.33126f, rectangle2.left + rectangle2.width()*0.96202f, rectangle2.top + rectangle2.height()*0.30866f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.93337f, rectangle2.top + rectangle2.height()*0.30481f, rectangle2.left + rectangle2.width()*0.90661f, rectangle2.top + rectangle2.height()*0.3012f, rectangle2.left + rectangle2.width()*0.87886f, rectangle2.top + rectangle2.height()*0.29748f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.89128f, rectangle2.top + rectangle2.height()*0.27213f, rectangle2.left + rectangle2.width()*0.90316f, rectangle2.top + rectangle2.height()*0.24793f, rectangle2.left + rectangle2.width()*0.9158f, rectangle2.top + rectangle2.height()*0.22211f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.89089f, rectangle2.top + rectangle2.height()*0.2238f, rectangle2.left + rectangle2.width()*0.86793f, rectangle2.top + rectangle2.height()*0.22543f, rectangle2.left + rectangle2.width()*0.84494f, rectangle2.top + rectangle2.height()*0.22688f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.83184f, rectangle2.top + rectangle2.height()*0.22769f, rectangle2.left + rectangle2.width()*0.83182f, rectangle2.top + rectangle2.height()*0.22756f, rectangle2.left + rectangle2.width()*0.83527f, rectangle2.top + rectangle2.height()*0.21479f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.8413f, rectangle2.top + rectangle2.height()*0.1924f, rectangle2.left + rectangle2.width()*0.84731f, rectangle2.top + rectangle2.height()*0.17004f, rectangle2.left + rectangle2.width()*0.8537f, rectangle2.top + rectangle2.height()*0.1463f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.83246f, rectangle2.top + rectangle2.height()*0.15202f, rectangle2.left + rectangle2.width()*0.81296f, rectangle2.top + rectangle2.height()*0.15731f, rectangle2.left + rectangle2.width()*0.79345f, rectangle2.top + rectangle2.height()*0.16254f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.77151f, rectangle2.top + rectangle2.height()*0.16841f, rectangle2.left + rectangle2.width()*0.77186f, rectangle2.top + rectangle2.height()*0.16841f, rectangle2.left + rectangle2.width()*0.77391f, rectangle2.top + rectangle2.height()*0.14504f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.77564f, rectangle2.top + rectangle2.height()*0.12539f, rectangle2.left + rectangle2.width()*0.77639f, rectangle2.top + rectangle2.height()*0.10566f, rectangle2.left + rectangle2.width()*0.77769f, rectangle2.top + rectangle2.height()*0.0843f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.75178f, rectangle2.top + rectangle2.height()*0.097f, rectangle2.left + rectangle2.width()*0.72779f, rectangle2.top + rectangle2.height()*0.10878f, rectangle2.left + rectangle2.width()*0.70258f, rectangle2.top + rectangle2.height()*0.12116f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.6988f, rectangle2.top + rectangle2.height()*0.09333f, rectangle2.left + rectangle2.width()*0.69516f, rectangle2.top + rectangle2.height()*0.06639f, rectangle2.left + rectangle2.width()*0.69132f, rectangle2.top + rectangle2.height()*0.038f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.66833f, rectangle2.top + rectangle2.height()*0.05558f, rectangle2.left + rectangle2.width()*0.64684f, rectangle2.top + rectangle2.height()*0.07204f, rectangle2.left + rectangle2.width()*0.62469f, rectangle2.top + rectangle2.height()*0.08897f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.61562f, rectangle2.top + rectangle2.height()*0.06233f, rectangle2.left + rectangle2.width()*0.6069f, rectangle2.top + rectangle2.height()*0.03674f, rectangle2.left + rectangle2.width()*0.59764f, rectangle2.top + rectangle2.height()*0.00956f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.57864f, rectangle2.top + rectangle2.height()*0.03107f, rectangle2.left + rectangle2.width()*0.56064f, rectangle2.top + rectangle2.height()*0.05145f, rectangle2.left + rectangle2.width()*0.54209f, rectangle2.top + rectangle2.height()*0.07248f);
            // The rim touches the rectangle's top exactly here. Its left point (0, 0.50002),
            // bottom point (0.5, 1) and right point (1, 0.49998) touch the other edges, so the
            // star fills the full frame.
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.52789f, rectangle2.top + rectangle2.height()*0.04802f, rectangle2.left + rectangle2.width()*0.51436f, rectangle2.top + rectangle2.height()*0.02471f, rectangle2.left + rectangle2.width()*0.5f, rectangle2.top);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.48543f, rectangle2.top + rectangle2.height()*0.02508f, rectangle2.left + rectangle2.width()*0.47186f, rectangle2.top + rectangle2.height()*0.04843f, rectangle2.left + rectangle2.width()*0.45791f, rectangle2.top + rectangle2.height()*0.07246f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.43919f, rectangle2.top + rectangle2.height()*0.05128f, rectangle2.left + rectangle2.width()*0.42116f, rectangle2.top + rectangle2.height()*0.03089f, rectangle2.left + rectangle2.width()*0.40236f, rectangle2.top + rectangle2.height()*0.00959f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.39296f, rectangle2.top + rectangle2.height()*0.03713f, rectangle2.left + rectangle2.width()*0.38428f, rectangle2.top + rectangle2.height()*0.0626f, rectangle2.left + rectangle2.width()*0.37529f, rectangle2.top + rectangle2.height()*0.08895f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.35269f, rectangle2.top + rectangle2.height()*0.07169f, rectangle2.left + rectangle2.width()*0.33124f, rectangle2.top + rectangle2.height()*0.05527f, rectangle2.left + rectangle2.width()*0.30864f, rectangle2.top + rectangle2.height()*0.03798f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.30481f, rectangle2.top + rectangle2.height()*0.06663f, rectangle2.left + rectangle2.width()*0.3012f, rectangle2.top + rectangle2.height()*0.09339f, rectangle2.left + rectangle2.width()*0.29748f, rectangle2.top + rectangle2.height()*0.12114f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.27213f, rectangle2.top + rectangle2.height()*0.10872f, rectangle2.left + rectangle2.width()*0.24793f, rectangle2.top + rectangle2.height()*0.09686f, rectangle2.left + rectangle2.width()*0.22209f, rectangle2.top + rectangle2.height()*0.08422f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.22378f, rectangle2.top + rectangle2.height()*0.10882f, rectangle2.left + rectangle2.width()*0.22539f, rectangle2.top + rectangle2.height()*0.13143f, rectangle2.left + rectangle2.width()*0.22684f, rectangle2.top + rectangle2.height()*0.15407f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.22773f, rectangle2.top + rectangle2.height()*0.16822f, rectangle2.left + rectangle2.width()*0.22764f, rectangle2.top + rectangle2.height()*0.16818f, rectangle2.left + rectangle2.width()*0.21376f, rectangle2.top + rectangle2.height()*0.16444f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.1917f, rectangle2.top + rectangle2.height()*0.15849f, rectangle2.left + rectangle2.width()*0.16965f, rectangle2.top + rectangle2.height()*0.1526f, rectangle2.left + rectangle2.width()*0.14628f, rectangle2.top + rectangle2.height()*0.14632f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.15202f, rectangle2.top + rectangle2.height()*0.16754f, rectangle2.left + rectangle2.width()*0.15731f, rectangle2.top + rectangle2.height()*0.18703f, rectangle2.left + rectangle2.width()*0.16254f, rectangle2.top + rectangle2.height()*0.20657f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.16841f, rectangle2.top + rectangle2.height()*0.22851f, rectangle2.left + rectangle2.width()*0.16841f, rectangle2.top + rectangle2.height()*0.22816f, rectangle2.left + rectangle2.width()*0.14504f, rectangle2.top + rectangle2.height()*0.2261f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.12539f, rectangle2.top + rectangle2.height()*0.22436f, rectangle2.left + rectangle2.width()*0.10564f, rectangle2.top + rectangle2.height()*0.2236f, rectangle2.left + rectangle2.width()*0.08426f, rectangle2.top + rectangle2.height()*0.22232f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.09698f, rectangle2.top + rectangle2.height()*0.24822f, rectangle2.left + rectangle2.width()*0.10878f, rectangle2.top + rectangle2.height()*0.27221f, rectangle2.left + rectangle2.width()*0.12116f, rectangle2.top + rectangle2.height()*0.29744f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.09333f, rectangle2.top + rectangle2.height()*0.3012f, rectangle2.left + rectangle2.width()*0.06641f, rectangle2.top + rectangle2.height()*0.30484f, rectangle2.left + rectangle2.width()*0.038f, rectangle2.top + rectangle2.height()*0.3087f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.05558f, rectangle2.top + rectangle2.height()*0.33167f, rectangle2.left + rectangle2.width()*0.07206f, rectangle2.top + rectangle2.height()*0.35316f, rectangle2.left + rectangle2.width()*0.08899f, rectangle2.top + rectangle2.height()*0.37531f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.06236f, rectangle2.top + rectangle2.height()*0.38438f, rectangle2.left + rectangle2.width()*0.03678f, rectangle2.top + rectangle2.height()*0.3931f, rectangle2.left + rectangle2.width()*0.0095f, rectangle2.top + rectangle2.height()*0.40238f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.03134f, rectangle2.top + rectangle2.height()*0.42165f, rectangle2.left + rectangle2.width()*0.05157f, rectangle2.top + rectangle2.height()*0.4395f, rectangle2.left + rectangle2.width()*0.07246f, rectangle2.top + rectangle2.height()*0.45791f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.048f, rectangle2.top + rectangle2.height()*0.47211f, rectangle2.left + rectangle2.width()*0.02469f, rectangle2.top + rectangle2.height()*0.48566f, rectangle2.left, rectangle2.top + rectangle2.height()*0.50002f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.02508f, rectangle2.top + rectangle2.height()*0.51457f, rectangle2.left + rectangle2.width()*0.04843f, rectangle2.top + rectangle2.height()*0.52814f, rectangle2.left + rectangle2.width()*0.0725f, rectangle2.top + rectangle2.height()*0.54211f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.05126f, rectangle2.top + rectangle2.height()*0.56083f, rectangle2.left + rectangle2.width()*0.03083f, rectangle2.top + rectangle2.height()*0.57882f, rectangle2.left + rectangle2.width()*0.0095f, rectangle2.top + rectangle2.height()*0.59762f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.03711f, rectangle2.top + rectangle2.height()*0.60704f, rectangle2.left + rectangle2.width()*0.0626f, rectangle2.top + rectangle2.height()*0.61572f, rectangle2.left + rectangle2.width()*0.08893f, rectangle2.top + rectangle2.height()*0.62469f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.0717f, rectangle2.top + rectangle2.height()*0.64727f, rectangle2.left + rectangle2.width()*0.05531f, rectangle2.top + rectangle2.height()*0.66872f, rectangle2.left + rectangle2.width()*0.03804f, rectangle2.top + rectangle2.height()*0.69134f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.06659f, rectangle2.top + rectangle2.height()*0.69519f, rectangle2.left + rectangle2.width()*0.09335f, rectangle2.top + rectangle2.height()*0.69878f, rectangle2.left + rectangle2.width()*0.12114f, rectangle2.top + rectangle2.height()*0.70252f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.10872f, rectangle2.top + rectangle2.height()*0.72785f, rectangle2.left + rectangle2.width()*0.09686f, rectangle2.top + rectangle2.height()*0.75207f, rectangle2.left + rectangle2.width()*0.08422f, rectangle2.top + rectangle2.height()*0.77787f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.10977f, rectangle2.top + rectangle2.height()*0.77616f, rectangle2.left + rectangle2.width()*0.13345f, rectangle2.top + rectangle2.height()*0.7749f, rectangle2.left + rectangle2.width()*0.15706f, rectangle2.top + rectangle2.height()*0.77283f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.16634f, rectangle2.top + rectangle2.height()*0.77202f, rectangle2.left + rectangle2.width()*0.16804f, rectangle2.top + rectangle2.height()*0.77417f, rectangle2.left + rectangle2.width()*0.16537f, rectangle2.top + rectangle2.height()*0.7832f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.1586f, rectangle2.top + rectangle2.height()*0.80608f, rectangle2.left + rectangle2.width()*0.15287f, rectangle2.top + rectangle2.height()*0.82928f, rectangle2.left + rectangle2.width()*0.14636f, rectangle2.top + rectangle2.height()*0.8537f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.16748f, rectangle2.top + rectangle2.height()*0.848f, rectangle2.left + rectangle2.width()*0.18698f, rectangle2.top + rectangle2.height()*0.84271f, rectangle2.left + rectangle2.width()*0.20647f, rectangle2.top + rectangle2.height()*0.83748f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.22851f, rectangle2.top + rectangle2.height()*0.83159f, rectangle2.left + rectangle2.width()*0.22816f, rectangle2.top + rectangle2.height()*0.83159f, rectangle2.left + rectangle2.width()*0.2261f, rectangle2.top + rectangle2.height()*0.85486f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.22438f, rectangle2.top + rectangle2.height()*0.87455f, rectangle2.left + rectangle2.width()*0.22361f, rectangle2.top + rectangle2.height()*0.89432f, rectangle2.left + rectangle2.width()*0.22231f, rectangle2.top + rectangle2.height()*0.91574f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.24826f, rectangle2.top + rectangle2.height()*0.903f, rectangle2.left + rectangle2.width()*0.27238f, rectangle2.top + rectangle2.height()*0.89116f, rectangle2.left + rectangle2.width()*0.29748f, rectangle2.top + rectangle2.height()*0.87884f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.30128f, rectangle2.top + rectangle2.height()*0.90711f, rectangle2.left + rectangle2.width()*0.30488f, rectangle2.top + rectangle2.height()*0.93378f, rectangle2.left + rectangle2.width()*0.30866f, rectangle2.top + rectangle2.height()*0.96202f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.33163f, rectangle2.top + rectangle2.height()*0.94444f, rectangle2.left + rectangle2.width()*0.35314f, rectangle2.top + rectangle2.height()*0.92798f, rectangle2.left + rectangle2.width()*0.37529f, rectangle2.top + rectangle2.height()*0.91105f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.3844f, rectangle2.top + rectangle2.height()*0.93771f, rectangle2.left + rectangle2.width()*0.39322f, rectangle2.top + rectangle2.height()*0.96343f, rectangle2.left + rectangle2.width()*0.40244f, rectangle2.top + rectangle2.height()*0.99044f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.42161f, rectangle2.top + rectangle2.height()*0.9687f, rectangle2.left + rectangle2.width()*0.43946f, rectangle2.top + rectangle2.height()*0.94845f, rectangle2.left + rectangle2.width()*0.45789f, rectangle2.top + rectangle2.height()*0.92752f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.47211f, rectangle2.top + rectangle2.height()*0.95198f, rectangle2.left + rectangle2.width()*0.48566f, rectangle2.top + rectangle2.height()*0.97529f, rectangle2.left + rectangle2.width()*0.5f, rectangle2.top + rectangle2.height());
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.51457f, rectangle2.top + rectangle2.height()*0.97494f, rectangle2.left + rectangle2.width()*0.52812f, rectangle2.top + rectangle2.height()*0.95159f, rectangle2.left + rectangle2.width()*0.54211f, rectangle2.top + rectangle2.height()*0.92752f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.56074f, rectangle2.top + rectangle2.height()*0.94864f, rectangle2.left + rectangle2.width()*0.57862f, rectangle2.top + rectangle2.height()*0.96895f, rectangle2.left + rectangle2.width()*0.59756f, rectangle2.top + rectangle2.height()*0.99044f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.60688f, rectangle2.top + rectangle2.height()*0.96322f, rectangle2.left + rectangle2.width()*0.61566f, rectangle2.top + rectangle2.height()*0.93758f, rectangle2.left + rectangle2.width()*0.62475f, rectangle2.top + rectangle2.height()*0.91105f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.64735f, rectangle2.top + rectangle2.height()*0.92835f, rectangle2.left + rectangle2.width()*0.6688f, rectangle2.top + rectangle2.height()*0.94475f, rectangle2.left + rectangle2.width()*0.69134f, rectangle2.top + rectangle2.height()*0.96202f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.69521f, rectangle2.top + rectangle2.height()*0.93333f, rectangle2.left + rectangle2.width()*0.69882f, rectangle2.top + rectangle2.height()*0.90655f, rectangle2.left + rectangle2.width()*0.70254f, rectangle2.top + rectangle2.height()*0.87886f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.72787f, rectangle2.top + rectangle2.height()*0.89128f, rectangle2.left + rectangle2.width()*0.75207f, rectangle2.top + rectangle2.height()*0.90314f, rectangle2.left + rectangle2.width()*0.77791f, rectangle2.top + rectangle2.height()*0.91578f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.77626f, rectangle2.top + rectangle2.height()*0.89182f, rectangle2.left + rectangle2.width()*0.77479f, rectangle2.top + rectangle2.height()*0.86988f, rectangle2.left + rectangle2.width()*0.77326f, rectangle2.top + rectangle2.height()*0.84794f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.77213f, rectangle2.top + rectangle2.height()*0.83176f, rectangle2.left + rectangle2.width()*0.77209f, rectangle2.top + rectangle2.height()*0.83184f, rectangle2.left + rectangle2.width()*0.78727f, rectangle2.top + rectangle2.height()*0.83593f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.80897f, rectangle2.top + rectangle2.height()*0.84178f, rectangle2.left + rectangle2.width()*0.8307f, rectangle2.top + rectangle2.height()*0.84752f, rectangle2.left + rectangle2.width()*0.85372f, rectangle2.top + rectangle2.height()*0.85364f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.848f, rectangle2.top + rectangle2.height()*0.83246f, rectangle2.left + rectangle2.width()*0.84269f, rectangle2.top + rectangle2.height()*0.81294f, rectangle2.left + rectangle2.width()*0.83746f, rectangle2.top + rectangle2.height()*0.79343f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.83161f, rectangle2.top + rectangle2.height()*0.77149f, rectangle2.left + rectangle2.width()*0.83161f, rectangle2.top + rectangle2.height()*0.77186f, rectangle2.left + rectangle2.width()*0.85496f, rectangle2.top + rectangle2.height()*0.77391f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.87461f, rectangle2.top + rectangle2.height()*0.77564f, rectangle2.left + rectangle2.width()*0.89436f, rectangle2.top + rectangle2.height()*0.77639f, rectangle2.left + rectangle2.width()*0.91574f, rectangle2.top + rectangle2.height()*0.77769f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.90302f, rectangle2.top + rectangle2.height()*0.7518f, rectangle2.left + rectangle2.width()*0.89124f, rectangle2.top + rectangle2.height()*0.72781f, rectangle2.left + rectangle2.width()*0.87884f, rectangle2.top + rectangle2.height()*0.70256f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.90669f, rectangle2.top + rectangle2.height()*0.6988f, rectangle2.left + rectangle2.width()*0.93359f, rectangle2.top + rectangle2.height()*0.69515f, rectangle2.left + rectangle2.width()*0.962f, rectangle2.top + rectangle2.height()*0.6913f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.94442f, rectangle2.top + rectangle2.height()*0.66833f, rectangle2.left + rectangle2.width()*0.92795f, rectangle2.top + rectangle2.height()*0.64682f, rectangle2.left + rectangle2.width()*0.91103f, rectangle2.top + rectangle2.height()*0.62473f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.93775f, rectangle2.top + rectangle2.height()*0.61558f, rectangle2.left + rectangle2.width()*0.96345f, rectangle2.top + rectangle2.height()*0.60678f, rectangle2.left + rectangle2.width()*0.99045f, rectangle2.top + rectangle2.height()*0.59754f);
            starShapePath.cubicTo(rectangle2.left + rectangle2.width()*0.96864f, rectangle2.top + rectangle2.height()*0.57835f, rectangle2.left + rectangle2.width()*0.94841f, rectangle2.top + rectangle2.height()*0.56052f, rectangle2.left + rectangle2.width()*0.9275f, rectangle2.top + rectangle2.height()*0.54211f);
            // The rim is closed back at its starting tooth (0.9275, 0.54211). Both subpaths share
            // one Path, which is what lets the fill rule cut the round hole out of the rim.
            starShapePath.close();
            Paint starShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            starShapePaint.setStyle(Paint.Style.FILL);
            starShapePaint.setColor(go_brown);
            // Drawn with a brown fill, still inside the alpha layer, so the brown toothed ring
            // reaches the screen at 217/255 opacity along with everything else in the group.
            canvas.drawPath(starShapePath, starShapePaint);


            //// smallCircleShape Drawing
            RectF smallCircleShapeRect = new RectF(rectangle2.left + (float)Math.floor((rectangle2.width()*0.11244f + 0.45f))+0.05f, rectangle2.top + (float)Math.floor((rectangle2.height()*0.11259f + 0.39f))+0.11f, rectangle2.left + (float)Math.floor((rectangle2.width()*0.888f + 0.35f))+0.15f, rectangle2.top + (float)Math.floor((rectangle2.height()*0.88682f - 0.11f))+0.61f);
            Path smallCircleShapePath = new Path();
            smallCircleShapePath.addOval(smallCircleShapeRect, Path.Direction.CW);
            Paint smallCircleShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            smallCircleShapePaint.setStyle(Paint.Style.FILL);
            smallCircleShapePaint.setColor(go_brown);
            canvas.drawPath(smallCircleShapePath, smallCircleShapePaint);


            //// brownLabel Drawing
            RectF brownLabelRect = new RectF(rectangle2.left + (float)Math.floor((rectangle2.width()*0.337f + 0.5f)), rectangle2.top + (float)Math.floor((rectangle2.height()*0.25962f - 0.37f))+0.87f, rectangle2.left + (float)Math.floor((rectangle2.width()*0.663f + 0.5f)), rectangle2.top + (float)Math.floor((rectangle2.height()*0.37196f - 0.37f))+0.87f);
            TextPaint brownLabelPaint = new TextPaint();
            brownLabelPaint.setColor(text_white);
            // Reads the font file from the app assets through the static context on every call. If
            // context is still null, this line throws a NullPointerException.
            Typeface brownLabelFont = Typeface.createFromAsset(context.getAssets(),
                    "Roboto-LightItalic.ttf");
            brownLabelPaint.setTypeface(brownLabelFont);
            brownLabelPaint.setTextSize(go_text_fontSize);
            // Wraps text to the integer width of the box and centres each line. Long text wraps
            // onto extra lines rather than shrinking, and the extra lines may then be cropped by
            // the clip below.
            StaticLayout brownLabelStaticLayout =
                    new StaticLayout(text, brownLabelPaint, (int) brownLabelRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            canvas.save();
            // The clip keeps wrapped or oversized text inside the label box. The save and restore
            // around it remove both the clip and the translate, so later shapes are not cut off.
            canvas.clipRect(brownLabelRect);
            // Centres the laid-out block vertically. A 30 px box holding a 20 px layout starts the
            // text 5 px below the box top. A layout taller than the box gives a negative offset,
            // and the clip then crops its top and bottom evenly.
            canvas.translate(brownLabelRect.left, brownLabelRect.top + (brownLabelRect.height() - brownLabelStaticLayout.getHeight()) / 2);
            brownLabelStaticLayout.draw(canvas);
            canvas.restore();


            //// leftStroke Drawing
            RectF leftStrokeRect = new RectF(rectangle2.left + (float)Math.floor((rectangle2.width()*0.66298f - 0.49f))+0.99f, rectangle2.top + (float)Math.floor((rectangle2.height()*0.32588f - 0.45f))+0.95f, rectangle2.left + (float)Math.floor((rectangle2.width()*0.76243f + 0.36f))+0.14f, rectangle2.top + (float)Math.floor((rectangle2.height()*0.32589f - 0.45f))+0.95f);
            Path leftStrokePath = new Path();
            // A white horizontal rule at 0.32589 of the height, running from 0.66298 to 0.76243 of
            // the width and starting right at the label box's right edge (0.663). Its 1.25 px
            // stroke width is fixed in pixels and does not grow with frame.
            leftStrokePath.moveTo(rectangle2.left + rectangle2.width()*0.66298f, rectangle2.top + rectangle2.height()*0.32589f);
            leftStrokePath.lineTo(rectangle2.left + rectangle2.width()*0.76243f, rectangle2.top + rectangle2.height()*0.32589f);
            Paint leftStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            leftStrokePaint.setStrokeWidth(1.25f);
            leftStrokePaint.setStrokeMiter(10.f);

            canvas.save();
            leftStrokePaint.setStyle(Paint.Style.STROKE);
            leftStrokePaint.setColor(go_white);
            canvas.drawPath(leftStrokePath, leftStrokePaint);
            canvas.restore();


            //// rightStroke Drawing
            RectF rightStrokeRect = new RectF(rectangle2.left + (float)Math.floor((rectangle2.width()*0.23757f - 0.36f))+0.86f, rectangle2.top + (float)Math.floor((rectangle2.height()*0.32588f - 0.45f))+0.95f, rectangle2.left + (float)Math.floor((rectangle2.width()*0.33702f + 0.49f))+0.01f, rectangle2.top + (float)Math.floor((rectangle2.height()*0.32589f - 0.45f))+0.95f);
            Path rightStrokePath = new Path();
            // Mirror of the previous rule: from 0.23757 to 0.33702 of the width, ending at the
            // label box's left edge (0.337), at the same height.
            rightStrokePath.moveTo(rectangle2.left + rectangle2.width()*0.23757f, rectangle2.top + rectangle2.height()*0.32589f);
            rightStrokePath.lineTo(rectangle2.left + rectangle2.width()*0.33702f, rectangle2.top + rectangle2.height()*0.32589f);
            Paint rightStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rightStrokePaint.setStrokeWidth(1.25f);
            rightStrokePaint.setStrokeMiter(10.f);

            canvas.save();
            rightStrokePaint.setStyle(Paint.Style.STROKE);
            rightStrokePaint.setColor(go_white);
            canvas.drawPath(rightStrokePath, rightStrokePaint);
            canvas.restore();


            //// Shape Drawing
            RectF ShapeRect = new RectF(rectangle2.left + (float)Math.floor((rectangle2.width()*0.32004f + 0.2f))+0.3f, rectangle2.top + (float)Math.floor((rectangle2.height()*0.65939f + 0.14f))+0.36f, rectangle2.left + (float)Math.floor((rectangle2.width()*0.38172f + 0.2f))+0.3f, rectangle2.top + (float)Math.floor((rectangle2.height()*0.72107f + 0.14f))+0.36f);
            Path ShapePath = new Path();
            // A ten-vertex, five-pointed star centred at x 0.35088, with its top tip at 0.65939
            // and its lower tips at 0.71518 of the height. It is the first of five identical stars
            // whose centres step by 0.07456 of the width: 0.35088, 0.42544, 0.5, 0.57456 and
            // 0.64912.
            ShapePath.moveTo(rectangle2.left + rectangle2.width()*0.35088f, rectangle2.top + rectangle2.height()*0.65939f);
            ShapePath.lineTo(rectangle2.left + rectangle2.width()*0.35994f, rectangle2.top + rectangle2.height()*0.67776f);
            ShapePath.lineTo(rectangle2.left + rectangle2.width()*0.38021f, rectangle2.top + rectangle2.height()*0.6807f);
            ShapePath.lineTo(rectangle2.left + rectangle2.width()*0.36554f, rectangle2.top + rectangle2.height()*0.695f);
            ShapePath.lineTo(rectangle2.left + rectangle2.width()*0.36901f, rectangle2.top + rectangle2.height()*0.71518f);
            ShapePath.lineTo(rectangle2.left + rectangle2.width()*0.35088f, rectangle2.top + rectangle2.height()*0.70565f);
            ShapePath.lineTo(rectangle2.left + rectangle2.width()*0.33276f, rectangle2.top + rectangle2.height()*0.71518f);
            ShapePath.lineTo(rectangle2.left + rectangle2.width()*0.33622f, rectangle2.top + rectangle2.height()*0.695f);
            ShapePath.lineTo(rectangle2.left + rectangle2.width()*0.32155f, rectangle2.top + rectangle2.height()*0.6807f);
            ShapePath.lineTo(rectangle2.left + rectangle2.width()*0.34182f, rectangle2.top + rectangle2.height()*0.67776f);
            ShapePath.lineTo(rectangle2.left + rectangle2.width()*0.35088f, rectangle2.top + rectangle2.height()*0.65939f);
            ShapePath.close();
            Paint ShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ShapePaint.setStyle(Paint.Style.FILL);
            ShapePaint.setColor(white);
            canvas.drawPath(ShapePath, ShapePaint);


            //// shape5 Drawing
            RectF shape5Rect = new RectF(rectangle2.left + (float)Math.floor((rectangle2.width()*0.3946f + 0.35f))+0.15f, rectangle2.top + (float)Math.floor((rectangle2.height()*0.65939f + 0.14f))+0.36f, rectangle2.left + (float)Math.floor((rectangle2.width()*0.45628f + 0.35f))+0.15f, rectangle2.top + (float)Math.floor((rectangle2.height()*0.72107f + 0.14f))+0.36f);
            Path shape5Path = new Path();
            shape5Path.moveTo(rectangle2.left + rectangle2.width()*0.42544f, rectangle2.top + rectangle2.height()*0.65939f);
            shape5Path.lineTo(rectangle2.left + rectangle2.width()*0.4345f, rectangle2.top + rectangle2.height()*0.67776f);
            shape5Path.lineTo(rectangle2.left + rectangle2.width()*0.45477f, rectangle2.top + rectangle2.height()*0.6807f);
            shape5Path.lineTo(rectangle2.left + rectangle2.width()*0.4401f, rectangle2.top + rectangle2.height()*0.695f);
            shape5Path.lineTo(rectangle2.left + rectangle2.width()*0.44357f, rectangle2.top + rectangle2.height()*0.71518f);
            shape5Path.lineTo(rectangle2.left + rectangle2.width()*0.42544f, rectangle2.top + rectangle2.height()*0.70565f);
            shape5Path.lineTo(rectangle2.left + rectangle2.width()*0.40731f, rectangle2.top + rectangle2.height()*0.71518f);
            shape5Path.lineTo(rectangle2.left + rectangle2.width()*0.41078f, rectangle2.top + rectangle2.height()*0.695f);
            shape5Path.lineTo(rectangle2.left + rectangle2.width()*0.39611f, rectangle2.top + rectangle2.height()*0.6807f);
            shape5Path.lineTo(rectangle2.left + rectangle2.width()*0.41638f, rectangle2.top + rectangle2.height()*0.67776f);
            shape5Path.lineTo(rectangle2.left + rectangle2.width()*0.42544f, rectangle2.top + rectangle2.height()*0.65939f);
            shape5Path.close();
            Paint shape5Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shape5Paint.setStyle(Paint.Style.FILL);
            shape5Paint.setColor(white);
            canvas.drawPath(shape5Path, shape5Paint);


            //// shape6 Drawing
            RectF shape6Rect = new RectF(rectangle2.left + (float)Math.floor((rectangle2.width()*0.46916f + 0.5f)), rectangle2.top + (float)Math.floor((rectangle2.height()*0.65939f + 0.14f))+0.36f, rectangle2.left + (float)Math.floor((rectangle2.width()*0.53084f + 0.5f)), rectangle2.top + (float)Math.floor((rectangle2.height()*0.72107f + 0.14f))+0.36f);
            Path shape6Path = new Path();
            // The middle star of the row. Its vertices pair up symmetrically about x 0.5 (for
            // example 0.50906 and 0.49094, 0.52933 and 0.47067), so the row of stars is centred on
            // the badge's vertical axis.
            shape6Path.moveTo(rectangle2.left + rectangle2.width()*0.5f, rectangle2.top + rectangle2.height()*0.65939f);
            shape6Path.lineTo(rectangle2.left + rectangle2.width()*0.50906f, rectangle2.top + rectangle2.height()*0.67776f);
            shape6Path.lineTo(rectangle2.left + rectangle2.width()*0.52933f, rectangle2.top + rectangle2.height()*0.6807f);
            shape6Path.lineTo(rectangle2.left + rectangle2.width()*0.51466f, rectangle2.top + rectangle2.height()*0.695f);
            shape6Path.lineTo(rectangle2.left + rectangle2.width()*0.51813f, rectangle2.top + rectangle2.height()*0.71518f);
            shape6Path.lineTo(rectangle2.left + rectangle2.width()*0.5f, rectangle2.top + rectangle2.height()*0.70565f);
            shape6Path.lineTo(rectangle2.left + rectangle2.width()*0.48187f, rectangle2.top + rectangle2.height()*0.71518f);
            shape6Path.lineTo(rectangle2.left + rectangle2.width()*0.48534f, rectangle2.top + rectangle2.height()*0.695f);
            shape6Path.lineTo(rectangle2.left + rectangle2.width()*0.47067f, rectangle2.top + rectangle2.height()*0.6807f);
            shape6Path.lineTo(rectangle2.left + rectangle2.width()*0.49094f, rectangle2.top + rectangle2.height()*0.67776f);
            shape6Path.lineTo(rectangle2.left + rectangle2.width()*0.5f, rectangle2.top + rectangle2.height()*0.65939f);
            shape6Path.close();
            Paint shape6Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shape6Paint.setStyle(Paint.Style.FILL);
            shape6Paint.setColor(white);
            canvas.drawPath(shape6Path, shape6Paint);


            //// shape7 Drawing
            RectF shape7Rect = new RectF(rectangle2.left + (float)Math.floor((rectangle2.width()*0.54372f - 0.35f))+0.85f, rectangle2.top + (float)Math.floor((rectangle2.height()*0.65939f + 0.14f))+0.36f, rectangle2.left + (float)Math.floor((rectangle2.width()*0.6054f - 0.35f))+0.85f, rectangle2.top + (float)Math.floor((rectangle2.height()*0.72107f + 0.14f))+0.36f);
            Path shape7Path = new Path();
            shape7Path.moveTo(rectangle2.left + rectangle2.width()*0.57456f, rectangle2.top + rectangle2.height()*0.65939f);
            shape7Path.lineTo(rectangle2.left + rectangle2.width()*0.58362f, rectangle2.top + rectangle2.height()*0.67776f);
            shape7Path.lineTo(rectangle2.left + rectangle2.width()*0.60389f, rectangle2.top + rectangle2.height()*0.6807f);
            shape7Path.lineTo(rectangle2.left + rectangle2.width()*0.58922f, rectangle2.top + rectangle2.height()*0.695f);
            shape7Path.lineTo(rectangle2.left + rectangle2.width()*0.59269f, rectangle2.top + rectangle2.height()*0.71518f);
            shape7Path.lineTo(rectangle2.left + rectangle2.width()*0.57456f, rectangle2.top + rectangle2.height()*0.70565f);
            shape7Path.lineTo(rectangle2.left + rectangle2.width()*0.55643f, rectangle2.top + rectangle2.height()*0.71518f);
            shape7Path.lineTo(rectangle2.left + rectangle2.width()*0.5599f, rectangle2.top + rectangle2.height()*0.695f);
            shape7Path.lineTo(rectangle2.left + rectangle2.width()*0.54523f, rectangle2.top + rectangle2.height()*0.6807f);
            shape7Path.lineTo(rectangle2.left + rectangle2.width()*0.5655f, rectangle2.top + rectangle2.height()*0.67776f);
            shape7Path.lineTo(rectangle2.left + rectangle2.width()*0.57456f, rectangle2.top + rectangle2.height()*0.65939f);
            shape7Path.close();
            Paint shape7Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shape7Paint.setStyle(Paint.Style.FILL);
            shape7Paint.setColor(white);
            canvas.drawPath(shape7Path, shape7Paint);


            //// shape8 Drawing
            RectF shape8Rect = new RectF(rectangle2.left + (float)Math.floor((rectangle2.width()*0.61828f - 0.2f))+0.7f, rectangle2.top + (float)Math.floor((rectangle2.height()*0.65939f + 0.14f))+0.36f, rectangle2.left + (float)Math.floor((rectangle2.width()*0.67996f - 0.2f))+0.7f, rectangle2.top + (float)Math.floor((rectangle2.height()*0.72107f + 0.14f))+0.36f);
            Path shape8Path = new Path();
            shape8Path.moveTo(rectangle2.left + rectangle2.width()*0.64912f, rectangle2.top + rectangle2.height()*0.65939f);
            shape8Path.lineTo(rectangle2.left + rectangle2.width()*0.65818f, rectangle2.top + rectangle2.height()*0.67776f);
            shape8Path.lineTo(rectangle2.left + rectangle2.width()*0.67845f, rectangle2.top + rectangle2.height()*0.6807f);
            shape8Path.lineTo(rectangle2.left + rectangle2.width()*0.66378f, rectangle2.top + rectangle2.height()*0.695f);
            shape8Path.lineTo(rectangle2.left + rectangle2.width()*0.66724f, rectangle2.top + rectangle2.height()*0.71518f);
            shape8Path.lineTo(rectangle2.left + rectangle2.width()*0.64912f, rectangle2.top + rectangle2.height()*0.70565f);
            shape8Path.lineTo(rectangle2.left + rectangle2.width()*0.63099f, rectangle2.top + rectangle2.height()*0.71518f);
            shape8Path.lineTo(rectangle2.left + rectangle2.width()*0.63446f, rectangle2.top + rectangle2.height()*0.695f);
            shape8Path.lineTo(rectangle2.left + rectangle2.width()*0.61979f, rectangle2.top + rectangle2.height()*0.6807f);
            shape8Path.lineTo(rectangle2.left + rectangle2.width()*0.64006f, rectangle2.top + rectangle2.height()*0.67776f);
            shape8Path.lineTo(rectangle2.left + rectangle2.width()*0.64912f, rectangle2.top + rectangle2.height()*0.65939f);
            shape8Path.close();
            Paint shape8Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shape8Paint.setStyle(Paint.Style.FILL);
            shape8Paint.setColor(white);
            canvas.drawPath(shape8Path, shape8Paint);


            //// goPremiumLabel Drawing
            RectF goPremiumLabelRect = new RectF(rectangle2.left + (float)Math.floor((rectangle2.width()*0.18065f + 0.48f))+0.02f, rectangle2.top + (float)Math.floor((rectangle2.height()*0.44495f + 0.49f))+0.01f, rectangle2.left + (float)Math.floor((rectangle2.width()*0.82129f - 0.37f))+0.87f, rectangle2.top + (float)Math.floor((rectangle2.height()*0.54028f + 0.21f))+0.29f);
            RectF goPremiumLabelOval = new RectF(goPremiumLabelRect.left, goPremiumLabelRect.top, goPremiumLabelRect.left + (float)Math.floor((goPremiumLabelRect.width()*0.15121f - 0.48f))+0.98f, goPremiumLabelRect.top + (float)Math.floor((goPremiumLabelRect.height() + 0.22f))+0.28f);
            Path goPremiumLabelOvalPath = new Path();
            // The inner subpath runs right, top, left, bottom, which is counter-clockwise on
            // screen. The outer subpath that starts at the box bottom runs the other way, so the
            // non-zero fill leaves the centre empty and an O-shaped ring remains. The Circle,
            // Diagonal and Circle 3 shapes below cut their holes the same way.
            goPremiumLabelOvalPath.moveTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.11849f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.49998f);
            goPremiumLabelOvalPath.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.11849f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.33426f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.10061f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.19613f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.0754f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.19613f);
            goPremiumLabelOvalPath.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.0502f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.19613f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.03272f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.33149f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.03272f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.49721f);
            goPremiumLabelOvalPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.03272f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.49998f);
            goPremiumLabelOvalPath.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.03272f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.6657f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.05061f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.80383f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.07581f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.80383f);
            goPremiumLabelOvalPath.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.10101f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.80383f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.11849f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.66847f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.11849f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.50279f);
            goPremiumLabelOvalPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.11849f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.49998f);
            goPremiumLabelOvalPath.close();
            // The outer subpath spans 0 to 0.15121 of the box width and the full box height. The
            // short lineTo steps between near-equal heights such as 0.49721 and 0.49998 join the
            // curve halves exactly.
            goPremiumLabelOvalPath.moveTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.0754f, goPremiumLabelRect.top + goPremiumLabelRect.height());
            goPremiumLabelOvalPath.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.0315f, goPremiumLabelRect.top + goPremiumLabelRect.height(), goPremiumLabelRect.left, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.77761f, goPremiumLabelRect.left, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.50279f);
            goPremiumLabelOvalPath.lineTo(goPremiumLabelRect.left, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.49998f);
            goPremiumLabelOvalPath.cubicTo(goPremiumLabelRect.left, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.22512f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.03191f, goPremiumLabelRect.top, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.07581f, goPremiumLabelRect.top);
            goPremiumLabelOvalPath.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.11972f, goPremiumLabelRect.top, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.15121f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.22239f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.15121f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.49721f);
            goPremiumLabelOvalPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.15121f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.49998f);
            goPremiumLabelOvalPath.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.15121f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.77484f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.11931f, goPremiumLabelRect.top + goPremiumLabelRect.height(), goPremiumLabelRect.left + goPremiumLabelRect.width()*0.0754f, goPremiumLabelRect.top + goPremiumLabelRect.height());
            goPremiumLabelOvalPath.close();
            Paint goPremiumLabelOvalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            goPremiumLabelOvalPaint.setStyle(Paint.Style.FILL);
            goPremiumLabelOvalPaint.setColor(go_whiteFade);
            canvas.drawPath(goPremiumLabelOvalPath, goPremiumLabelOvalPaint);


            //// goPremiumLabel Leg Drawing
            RectF goPremiumLabelLegRect = new RectF(goPremiumLabelRect.left + (float)Math.floor((goPremiumLabelRect.width()*0.1623f + 0.3f))+0.2f, goPremiumLabelRect.top + (float)Math.floor((goPremiumLabelRect.height()*0.0166f - 0.22f))+0.72f, goPremiumLabelRect.left + (float)Math.floor((goPremiumLabelRect.width()*0.28872f - 0.47f))+0.97f, goPremiumLabelRect.top + (float)Math.floor((goPremiumLabelRect.height()*0.98338f - 0.06f))+0.56f);
            Path goPremiumLabelLegPath = new Path();
            // One closed outline with no hole. It is made of two verticals, from 0.1623 to 0.1932
            // and from 0.25782 to 0.28872 of the box width, joined by a slanted stroke that runs
            // from the top left down to the lower right.
            goPremiumLabelLegPath.moveTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.26209f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.98338f);
            goPremiumLabelLegPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.1932f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.36877f);
            goPremiumLabelLegPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.1932f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.98338f);
            goPremiumLabelLegPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.1623f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.98338f);
            goPremiumLabelLegPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.1623f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.0166f);
            goPremiumLabelLegPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.19116f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.0166f);
            goPremiumLabelLegPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.25782f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.61188f);
            goPremiumLabelLegPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.25782f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.0166f);
            goPremiumLabelLegPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.28872f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.0166f);
            goPremiumLabelLegPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.28872f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.98338f);
            goPremiumLabelLegPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.26209f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.98338f);
            goPremiumLabelLegPath.close();
            Paint goPremiumLabelLegPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            goPremiumLabelLegPaint.setStyle(Paint.Style.FILL);
            goPremiumLabelLegPaint.setColor(go_whiteFade);
            canvas.drawPath(goPremiumLabelLegPath, goPremiumLabelLegPaint);


            //// goPremiumLabel Circle Drawing
            RectF goPremiumLabelCircleRect = new RectF(goPremiumLabelRect.left + (float)Math.floor((goPremiumLabelRect.width()*0.30741f + 0.09f))+0.41f, goPremiumLabelRect.top + (float)Math.floor((goPremiumLabelRect.height()*0.01661f - 0.22f))+0.72f, goPremiumLabelRect.left + (float)Math.floor((goPremiumLabelRect.width()*0.4385f - 0.04f))+0.54f, goPremiumLabelRect.top + (float)Math.floor((goPremiumLabelRect.height()*0.98339f - 0.06f))+0.56f);
            Path goPremiumLabelCirclePath = new Path();
            // Inner D-shaped counter from x 0.33871 to 0.40578, traced counter-clockwise. The
            // outer outline, from 0.30741 to 0.4385, is traced clockwise from its bottom, so the
            // counter stays unfilled.
            goPremiumLabelCirclePath.moveTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.40578f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.49998f);
            goPremiumLabelCirclePath.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.40578f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.32872f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.3885f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.20855f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.36289f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.20855f);
            goPremiumLabelCirclePath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.33871f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.20855f);
            goPremiumLabelCirclePath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.33871f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.79141f);
            goPremiumLabelCirclePath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.36289f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.79141f);
            goPremiumLabelCirclePath.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.3885f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.79141f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.40578f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.67401f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.40578f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.50279f);
            goPremiumLabelCirclePath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.40578f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.49998f);
            goPremiumLabelCirclePath.close();
            goPremiumLabelCirclePath.moveTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.36289f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.98339f);
            goPremiumLabelCirclePath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.30741f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.98339f);
            goPremiumLabelCirclePath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.30741f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.01661f);
            goPremiumLabelCirclePath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.36289f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.01661f);
            goPremiumLabelCirclePath.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.4076f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.01661f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.4385f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.22512f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.4385f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.49721f);
            goPremiumLabelCirclePath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.4385f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.49998f);
            goPremiumLabelCirclePath.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.4385f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.77207f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.4076f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.98339f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.36289f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.98339f);
            goPremiumLabelCirclePath.close();
            Paint goPremiumLabelCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            goPremiumLabelCirclePaint.setStyle(Paint.Style.FILL);
            goPremiumLabelCirclePaint.setColor(go_whiteFade);
            canvas.drawPath(goPremiumLabelCirclePath, goPremiumLabelCirclePaint);


            //// goPremiumLabel Diagonal Drawing
            RectF goPremiumLabelDiagonalRect = new RectF(goPremiumLabelRect.left + (float)Math.floor((goPremiumLabelRect.width()*0.42774f + 0.09f))+0.41f, goPremiumLabelRect.top + (float)Math.floor((goPremiumLabelRect.height()*0.0097f + 0.08f))+0.42f, goPremiumLabelRect.left + (float)Math.floor((goPremiumLabelRect.width()*0.57854f + 0.23f))+0.27f, goPremiumLabelRect.top + (float)Math.floor((goPremiumLabelRect.height()*0.9834f - 0.06f))+0.56f);
            Path goPremiumLabelDiagonalPath = new Path();
            // A small triangle between 0.265 and 0.579 of the height forms the counter. The outer
            // outline rises from feet at 0.9834 to a flat top at 0.0097 and has a notch cut under
            // the crossbar at 0.76655. The two subpaths wind in opposite directions.
            goPremiumLabelDiagonalPath.moveTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.50273f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.26519f);
            goPremiumLabelDiagonalPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.48383f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.57868f);
            goPremiumLabelDiagonalPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.52163f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.57868f);
            goPremiumLabelDiagonalPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.50273f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.26519f);
            goPremiumLabelDiagonalPath.close();
            goPremiumLabelDiagonalPath.moveTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.54583f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.9834f);
            goPremiumLabelDiagonalPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.53282f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.76655f);
            goPremiumLabelDiagonalPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.47265f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.76655f);
            goPremiumLabelDiagonalPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.45964f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.9834f);
            goPremiumLabelDiagonalPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.42774f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.9834f);
            goPremiumLabelDiagonalPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.48871f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.0097f);
            goPremiumLabelDiagonalPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.51757f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.0097f);
            goPremiumLabelDiagonalPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.57854f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.9834f);
            goPremiumLabelDiagonalPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.54583f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.9834f);
            goPremiumLabelDiagonalPath.close();
            Paint goPremiumLabelDiagonalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            goPremiumLabelDiagonalPaint.setStyle(Paint.Style.FILL);
            goPremiumLabelDiagonalPaint.setColor(go_whiteFade);
            canvas.drawPath(goPremiumLabelDiagonalPath, goPremiumLabelDiagonalPaint);


            //// goPremiumLabel Circle 2 Drawing
            RectF goPremiumLabelCircle2Rect = new RectF(goPremiumLabelRect.left + (float)Math.floor((goPremiumLabelRect.width()*0.56817f + 0.25f))+0.25f, goPremiumLabelRect.top + (float)Math.floor((goPremiumLabelRect.height()*0.00002f + 0.5f))+0.0f, goPremiumLabelRect.left + (float)Math.floor((goPremiumLabelRect.width()*0.70374f - 0.18f))+0.68f, goPremiumLabelRect.top + (float)Math.floor((goPremiumLabelRect.height()*0.99998f + 0.22f))+0.28f);
            Path goPremiumLabelCircle2Path = new Path();
            // One outline with no separate counter. The inner curve at x 0.60089 and the step
            // inward between heights 0.42677 and 0.61049 all belong to one boundary, so the
            // shape's interior is formed by that single path.
            goPremiumLabelCircle2Path.moveTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.64297f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.99998f);
            goPremiumLabelCircle2Path.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.59866f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.99998f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.56817f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.78867f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.56817f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.50277f);
            goPremiumLabelCircle2Path.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.56817f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.49996f);
            goPremiumLabelCircle2Path.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.56817f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.22514f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.59968f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.00002f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.64276f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.00002f);
            goPremiumLabelCircle2Path.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.66837f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.00002f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.68382f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.04696f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.69865f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.13261f);
            goPremiumLabelCircle2Path.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.67894f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.29418f);
            goPremiumLabelCircle2Path.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.66796f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.23202f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.65821f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.19612f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.64175f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.19612f);
            goPremiumLabelCircle2Path.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.61898f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.19612f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.60089f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.33286f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.60089f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.49724f);
            goPremiumLabelCircle2Path.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.60089f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.49996f);
            goPremiumLabelCircle2Path.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.60089f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.67676f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.61878f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.80662f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.64398f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.80662f);
            goPremiumLabelCircle2Path.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.65536f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.80662f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.66553f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.78728f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.67345f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.74861f);
            goPremiumLabelCircle2Path.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.67345f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.61049f);
            goPremiumLabelCircle2Path.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.64195f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.61049f);
            goPremiumLabelCircle2Path.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.64195f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.42677f);
            goPremiumLabelCircle2Path.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.70374f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.42677f);
            goPremiumLabelCircle2Path.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.70374f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.84668f);
            goPremiumLabelCircle2Path.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.6891f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.9309f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.66898f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.99998f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.64297f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.99998f);
            goPremiumLabelCircle2Path.close();
            Paint goPremiumLabelCircle2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            goPremiumLabelCircle2Paint.setStyle(Paint.Style.FILL);
            goPremiumLabelCircle2Paint.setColor(go_whiteFade);
            canvas.drawPath(goPremiumLabelCircle2Path, goPremiumLabelCircle2Paint);


            //// goPremiumLabel Circle 3 Drawing
            RectF goPremiumLabelCircle3Rect = new RectF(goPremiumLabelRect.left + (float)Math.floor((goPremiumLabelRect.width()*0.71092f - 0.27f))+0.77f, goPremiumLabelRect.top, goPremiumLabelRect.left + (float)Math.floor((goPremiumLabelRect.width()*0.86214f - 0.25f))+0.75f, goPremiumLabelRect.top + (float)Math.floor((goPremiumLabelRect.height() + 0.22f))+0.28f);
            Path goPremiumLabelCircle3Path = new Path();
            // The same O construction as the first oval, shifted right by 0.71092 of the box
            // width. The inner right edge is 0.82941 against 0.11849, and the outer left edge is
            // 0.71092 against 0, so both subpaths keep identical offsets.
            goPremiumLabelCircle3Path.moveTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.82941f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.49998f);
            goPremiumLabelCircle3Path.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.82941f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.33426f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.81153f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.19613f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.78632f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.19613f);
            goPremiumLabelCircle3Path.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.76112f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.19613f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.74364f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.33149f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.74364f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.49721f);
            goPremiumLabelCircle3Path.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.74364f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.49998f);
            goPremiumLabelCircle3Path.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.74364f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.6657f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.76153f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.80383f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.78673f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.80383f);
            goPremiumLabelCircle3Path.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.81194f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.80383f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.82941f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.66847f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.82941f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.50279f);
            goPremiumLabelCircle3Path.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.82941f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.49998f);
            goPremiumLabelCircle3Path.close();
            goPremiumLabelCircle3Path.moveTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.78632f, goPremiumLabelRect.top + goPremiumLabelRect.height());
            goPremiumLabelCircle3Path.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.74243f, goPremiumLabelRect.top + goPremiumLabelRect.height(), goPremiumLabelRect.left + goPremiumLabelRect.width()*0.71092f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.77761f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.71092f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.50279f);
            goPremiumLabelCircle3Path.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.71092f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.49998f);
            goPremiumLabelCircle3Path.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.71092f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.22512f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.74283f, goPremiumLabelRect.top, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.78673f, goPremiumLabelRect.top);
            goPremiumLabelCircle3Path.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.83063f, goPremiumLabelRect.top, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.86214f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.22239f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.86214f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.49721f);
            goPremiumLabelCircle3Path.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.86214f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.49998f);
            goPremiumLabelCircle3Path.cubicTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.86214f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.77484f, goPremiumLabelRect.left + goPremiumLabelRect.width()*0.83023f, goPremiumLabelRect.top + goPremiumLabelRect.height(), goPremiumLabelRect.left + goPremiumLabelRect.width()*0.78632f, goPremiumLabelRect.top + goPremiumLabelRect.height());
            goPremiumLabelCircle3Path.close();
            Paint goPremiumLabelCircle3Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            goPremiumLabelCircle3Paint.setStyle(Paint.Style.FILL);
            goPremiumLabelCircle3Paint.setColor(go_whiteFade);
            canvas.drawPath(goPremiumLabelCircle3Path, goPremiumLabelCircle3Paint);


            //// GO label Drawing
            RectF gOLabelRect = new RectF(goPremiumLabelRect.left + (float)Math.floor((goPremiumLabelRect.width()*0.88637f - 0.3f))+0.8f, goPremiumLabelRect.top + (float)Math.floor((goPremiumLabelRect.height()*0.10239f + 0.07f))+0.43f, goPremiumLabelRect.left + (float)Math.floor((goPremiumLabelRect.width() - 0.35f))+0.85f, goPremiumLabelRect.top + (float)Math.floor((goPremiumLabelRect.height()*0.8976f - 0.35f))+0.85f);
            Path gOLabelPath = new Path();
            // A plus-shaped outline: a vertical bar from 0.93143 to 0.95472 of the box width,
            // spanning 0.10239 to 0.8976 of its height, crossed by a horizontal bar from 0.88637
            // to the box's right edge, between 0.4268 and 0.57165.
            gOLabelPath.moveTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.95472f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.10239f);
            gOLabelPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.95472f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.4268f);
            gOLabelPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width(), goPremiumLabelRect.top + goPremiumLabelRect.height()*0.4268f);
            gOLabelPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width(), goPremiumLabelRect.top + goPremiumLabelRect.height()*0.57165f);
            gOLabelPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.95472f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.57165f);
            gOLabelPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.95472f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.8976f);
            gOLabelPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.93143f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.8976f);
            gOLabelPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.93143f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.57165f);
            gOLabelPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.88637f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.57165f);
            gOLabelPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.88637f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.4268f);
            gOLabelPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.93143f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.4268f);
            gOLabelPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.93143f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.10239f);
            gOLabelPath.lineTo(goPremiumLabelRect.left + goPremiumLabelRect.width()*0.95472f, goPremiumLabelRect.top + goPremiumLabelRect.height()*0.10239f);
            gOLabelPath.close();
            Paint gOLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            gOLabelPaint.setStyle(Paint.Style.FILL);
            gOLabelPaint.setColor(go_whiteFade);
            canvas.drawPath(gOLabelPath, gOLabelPaint);


            // Pops the save made just after the layer was opened. The layer itself is still
            // pending here, so nothing drawn in the block has reached the target canvas yet.
            canvas.restore();
        }

        // Pops the alpha layer, compositing the finished badge onto the canvas at 217/255 opacity.
        // Removing either restore would leave the caller's canvas with an extra saved level.
        canvas.restore();
    }


    /**
     * Draw the "GO PREMIUM - NO ADS" black ring icon
     * @param canvas
     * @param frame
     * @param go_no_ads
     * @param line1
     * @param line2
     * @param line3
     * @param line4
     * @param scale
     */
    public static void drawGoPremiumNoAds(Canvas canvas, RectF frame, String go_no_ads, String line1, String line2, String line3, String line4, float scale) {
        //// Color Declarations
        int shadow = Color.argb(77, 0x00, 0 ,0);
        // shadow is black at alpha 77 of 255, about 30 percent opaque, and it backs the whole
        // panel. white and white_copy are the same opaque white, and go_no_ads_green and leg_green
        // are the same dark green.
        int white = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
        int white_copy = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
        int go_no_ads_green = Color.argb(0xFF, 0x18, 0x5d, 0x25);
        int leg_green = Color.argb(0xFF, 0x18, 0x5d, 0x25);

        //ring Text Scaling
        final float ring_text_fontSize = 54f*scale/500f;
        final float legText_fontSize = 40f*scale/500f;

        //// linesToGO Drawing
        RectF linesToGORect = new RectF(frame.left + (float)Math.floor((frame.width()*0.00022f + 0.37f))+0.13f, frame.top + (float)Math.floor((frame.height()*0.006f + 0.5f)), frame.left + (float)Math.floor((frame.width()*1.00006f + 0.46f))+0.04f, frame.top + (float)Math.floor((frame.height()*0.994f + 0.5f)));

        //Up Top Text Scaling
        final float up_top_text_fontSize = 36f*scale/500f;


        //// ring Drawing
        RectF ringRect = new RectF(linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.02145f - 0.37f))+0.87f, linesToGORect.top, linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.98327f - 0.37f))+0.87f, linesToGORect.top + (float)Math.floor((linesToGORect.height() + 0.5f)));
        Path ringPath = new Path();
        ringPath.addRoundRect(ringRect, 20, 20, Path.Direction.CW);
        Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.FILL);
        ringPaint.setColor(shadow);
        canvas.drawPath(ringPath, ringPaint);


        //// noAdsLabel Drawing
        RectF noAdsLabelRect = new RectF(linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.3465f - 0.37f))+0.87f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.3651f + 0.14f))+0.36f, linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.66322f - 0.37f))+0.87f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.48454f + 0.14f))+0.36f);
        TextPaint noAdsLabelPaint = new TextPaint();
        noAdsLabelPaint.setColor(leg_green);
        Typeface noAdsLabelFont = Typeface.createFromAsset(context.getAssets(),
                "Roboto-Italic.ttf");
        noAdsLabelPaint.setTypeface(noAdsLabelFont);
        // line1 uses the smaller, proportional leg size, which is 40 px at scale 500, in a green
        // italic face.
        noAdsLabelPaint.setTextSize(legText_fontSize);
        StaticLayout noAdsLabelStaticLayout =
                new StaticLayout(line1, noAdsLabelPaint, (int) noAdsLabelRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        canvas.save();
        canvas.clipRect(noAdsLabelRect);
        canvas.translate(noAdsLabelRect.left, noAdsLabelRect.top + (noAdsLabelRect.height() - noAdsLabelStaticLayout.getHeight()) / 2);
        noAdsLabelStaticLayout.draw(canvas);
        canvas.restore();


        //// right line inner Drawing
        RectF rightLineInnerRect = new RectF(linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.66428f - 0.01f))+0.51f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.43162f + 0.28f))+0.22f, linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.76116f - 0.13f))+0.63f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.43162f + 0.28f))+0.22f);
        Path rightLineInnerPath = new Path();
        // A dark-green rule at 0.43162 of the height, from 0.66428 to 0.76116 of the width,
        // starting just right of the line1 box's right edge (0.6632). The left rule below mirrors
        // it and ends at 0.34672, next to the box's left edge (0.3465). The 1.43 px stroke is
        // fixed in pixels.
        rightLineInnerPath.moveTo(linesToGORect.left + linesToGORect.width()*0.66428f, linesToGORect.top + linesToGORect.height()*0.43162f);
        rightLineInnerPath.lineTo(linesToGORect.left + linesToGORect.width()*0.76116f, linesToGORect.top + linesToGORect.height()*0.43162f);
        Paint rightLineInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightLineInnerPaint.setStrokeWidth(1.43f);
        rightLineInnerPaint.setStrokeMiter(10.f);

        canvas.save();
        rightLineInnerPaint.setStyle(Paint.Style.STROKE);
        rightLineInnerPaint.setColor(go_no_ads_green);
        canvas.drawPath(rightLineInnerPath, rightLineInnerPaint);
        canvas.restore();


        //// left line Drawing
        RectF leftLineRect = new RectF(linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.24984f - 0.38f))+0.88f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.43162f + 0.28f))+0.22f, linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.34672f + 0.5f))+0f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.43162f + 0.28f))+0.22f);
        Path leftLinePath = new Path();
        leftLinePath.moveTo(linesToGORect.left + linesToGORect.width()*0.24984f, linesToGORect.top + linesToGORect.height()*0.43162f);
        leftLinePath.lineTo(linesToGORect.left + linesToGORect.width()*0.34672f, linesToGORect.top + linesToGORect.height()*0.43162f);
        Paint leftLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        leftLinePaint.setStrokeWidth(1.43f);
        leftLinePaint.setStrokeMiter(10.f);

        canvas.save();
        leftLinePaint.setStyle(Paint.Style.STROKE);
        leftLinePaint.setColor(go_no_ads_green);
        canvas.drawPath(leftLinePath, leftLinePaint);
        canvas.restore();


        //// line2 Drawing
        RectF line2Rect = new RectF(linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.07313f - 0.37f))+0.87f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.45852f - 0.01f))+0.51f, linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.9516f - 0.37f))+0.87f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.61642f - 0.01f))+0.51f);
        TextPaint line2Paint = new TextPaint();
        line2Paint.setColor(leg_green);
        Typeface line2Font = Typeface.createFromAsset(context.getAssets(),
                "Roboto-Bold.ttf");
        line2Paint.setTypeface(line2Font);
        // line2 and line4 use the bold face at the larger ring size (54 px at scale 500). line3
        // below uses the italic face at the smaller leg size, giving a large, small, large rhythm.
        line2Paint.setTextSize(ring_text_fontSize);
        StaticLayout line2StaticLayout =
                new StaticLayout(line2, line2Paint, (int) line2Rect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        canvas.save();
        canvas.clipRect(line2Rect);
        canvas.translate(line2Rect.left, line2Rect.top + (line2Rect.height() - line2StaticLayout.getHeight()) / 2);
        line2StaticLayout.draw(canvas);
        canvas.restore();


        //// line3 Drawing
        RectF line3Rect = new RectF(linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.07313f - 0.37f))+0.87f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.57691f - 0.49f))+0.99f, linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.9516f - 0.37f))+0.87f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.70241f - 0.49f))+0.99f);
        TextPaint line3Paint = new TextPaint();
        line3Paint.setColor(leg_green);
        Typeface line3Font = Typeface.createFromAsset(context.getAssets(),
                "Roboto-Italic.ttf");
        line3Paint.setTypeface(line3Font);
        line3Paint.setTextSize(legText_fontSize);
        StaticLayout line3StaticLayout =
                new StaticLayout(line3, line3Paint, (int) line3Rect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        canvas.save();
        canvas.clipRect(line3Rect);
        canvas.translate(line3Rect.left, line3Rect.top + (line3Rect.height() - line3StaticLayout.getHeight()) / 2);
        line3StaticLayout.draw(canvas);
        canvas.restore();


        //// line4 Drawing
        RectF line4Rect = new RectF(linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.07313f - 0.37f))+0.87f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.67029f + 0.38f))+0.12f, linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.9516f - 0.37f))+0.87f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.82818f + 0.38f))+0.12f);
        TextPaint line4Paint = new TextPaint();
        line4Paint.setColor(leg_green);
        Typeface line4Font = Typeface.createFromAsset(context.getAssets(),
                "Roboto-Bold.ttf");
        line4Paint.setTypeface(line4Font);
        line4Paint.setTextSize(ring_text_fontSize);
        StaticLayout line4StaticLayout =
                new StaticLayout(line4, line4Paint, (int) line4Rect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        canvas.save();
        canvas.clipRect(line4Rect);
        canvas.translate(line4Rect.left, line4Rect.top + (line4Rect.height() - line4StaticLayout.getHeight()) / 2);
        line4StaticLayout.draw(canvas);
        canvas.restore();


        //// Go Premium Up Top Drawing
        RectF goPremiumUpTopRect = new RectF(linesToGORect.left, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.08166f + 0.16f))+0.34f, linesToGORect.left + (float)Math.floor((linesToGORect.width() - 0.41f))+0.91f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.20312f + 0.16f))+0.34f);
        TextPaint goPremiumUpTopPaint = new TextPaint();
        goPremiumUpTopPaint.setColor(white_copy);
        Typeface goPremiumUpTopFont = Typeface.createFromAsset(context.getAssets(),
                "Roboto-Medium.ttf");
        goPremiumUpTopPaint.setTypeface(goPremiumUpTopFont);
        goPremiumUpTopPaint.setTextSize(up_top_text_fontSize);
        StaticLayout goPremiumUpTopStaticLayout =
                new StaticLayout(go_no_ads, goPremiumUpTopPaint, (int) goPremiumUpTopRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        canvas.save();
        canvas.clipRect(goPremiumUpTopRect);
        canvas.translate(goPremiumUpTopRect.left, goPremiumUpTopRect.top + (goPremiumUpTopRect.height() - goPremiumUpTopStaticLayout.getHeight()) / 2);
        goPremiumUpTopStaticLayout.draw(canvas);
        canvas.restore();


        //// ring inner Drawing
        RectF ringInnerRect = new RectF(linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.44685f + 0.43f))+0.07f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.22196f - 0.15f))+0.65f, linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.55353f + 0.43f))+0.07f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.33532f - 0.15f))+0.65f);
        Path ringInnerPath = new Path();
        ringInnerPath.addOval(ringInnerRect, Path.Direction.CW);
        Paint ringInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringInnerPaint.setStrokeWidth(4.0f);
        ringInnerPaint.setStrokeMiter(10.f);

        canvas.save();
        ringInnerPaint.setStyle(Paint.Style.STROKE);
        ringInnerPaint.setColor(white);
        canvas.drawPath(ringInnerPath, ringInnerPaint);
        canvas.restore();


        //// Path 2 Drawing
        RectF path2Rect = new RectF(linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.46225f + 0.19f))+0.31f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.23797f - 0.06f))+0.56f, linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.53777f - 0.11f))+0.61f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.31898f - 0.08f))+0.58f);
        Path path2Path = new Path();
        // A straight white 4 px line from (0.46225, 0.23797) to (0.53777, 0.31898) of the panel.
        // It crosses the previous oval's box from near its top left to near its bottom right.
        path2Path.moveTo(linesToGORect.left + linesToGORect.width()*0.46225f, linesToGORect.top + linesToGORect.height()*0.23797f);
        path2Path.lineTo(linesToGORect.left + linesToGORect.width()*0.53777f, linesToGORect.top + linesToGORect.height()*0.31898f);
        Paint path2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        path2Paint.setStrokeWidth(4.0f);
        path2Paint.setStrokeMiter(10.f);

        canvas.save();
        path2Paint.setStyle(Paint.Style.STROKE);
        path2Paint.setColor(white);
        canvas.drawPath(path2Path, path2Paint);
        canvas.restore();
    }

    /**
     * Draw the "GO PREMIUM - SHARE YOUR LOCATION" icon
     * @param canvas
     * @param frame
     * @param share_your_location
     * @param line1
     * @param line2
     * @param line3
     * @param line4
     * @param iOS_instructions1
     * @param iOS_instructions2
     * @param scale
     */
    public static void drawGoPremiumShareLocation(Canvas canvas, RectF frame, String share_your_location, String line1, String line2, String line3, String line4, String iOS_instructions1, String iOS_instructions2, float scale) {
        //// Color Declarations
        int white = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
        // shadow1 is black at alpha 77 of 255, about 30 percent opaque, and it backs the panel.
        // darkGreen and darkGreenCopy hold the same green, and white and whiteCopy the same opaque
        // white.
        int shadow1 = Color.argb(77, 0x00, 0 ,0);
        int darkGreen = Color.argb(0xFF, 0x18, 0x5d, 0x25);
        int whiteCopy = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
        int darkGreenCopy = Color.argb(0xFF, 0x18, 0x5d, 0x25);

        //ring Text Scaling
        final float line1size =  40f*scale/500f;
        final float line3size =  43f*scale/500f;

        //Up Top Text Scaling
        final float upTopSize =  36f*scale/500f;

        //BIG GO PREMIUM Scaling
        final float bigSize = 54f*scale/500f;

        //// linesToGO Drawing
        RectF linesToGORect = new RectF(frame.left + 13, frame.top + (float)Math.floor((frame.height()*0.006f + 0.5f)), frame.right - 12, frame.top + (float)Math.floor((frame.height()*1.014f + 0.5f)));


        //// LargeRect Drawing
        RectF largeRectRect = new RectF(linesToGORect.left, linesToGORect.top, linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.99826f + 0.5f)), linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.98016f + 0.5f)));
        Path largeRectPath = new Path();
        largeRectPath.addRoundRect(largeRectRect, 20, 20, Path.Direction.CW);
        Paint largeRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        largeRectPaint.setStyle(Paint.Style.FILL);
        largeRectPaint.setColor(shadow1);
        canvas.drawPath(largeRectPath, largeRectPaint);


        //// line1 Drawing
        RectF line1Rect = new RectF(linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.3287f + 0.5f)), linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.2646f + 0.14f))+0.36f, linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.6713f + 0.5f)), linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.38167f + 0.14f))+0.36f);
        TextPaint line1Paint = new TextPaint();
        line1Paint.setColor(darkGreenCopy);
        Typeface line1Font = Typeface.createFromAsset(context.getAssets(),
                "Roboto-Italic.ttf");
        line1Paint.setTypeface(line1Font);
        line1Paint.setTextSize(line1size);
        StaticLayout line1StaticLayout =
                new StaticLayout(line1, line1Paint, (int) line1Rect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        canvas.save();
        canvas.clipRect(line1Rect);
        canvas.translate(line1Rect.left, line1Rect.top + (line1Rect.height() - line1StaticLayout.getHeight()) / 2);
        line1StaticLayout.draw(canvas);
        canvas.restore();

        //// right line inner Drawing
        RectF rightLineInnerRect = new RectF(linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.67171f + 0.27f))+0.23f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.33179f + 0.28f))+0.22f, linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.77648f + 0.02f))+0.48f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.33179f + 0.28f))+0.22f);
        Path rightLineInnerPath = new Path();
        // A dark-green rule at 0.33179 of the height, from 0.67171 to 0.77648 of the width, just
        // right of the line1 box (0.6713). The left rule below mirrors it, from 0.22352 to
        // 0.32829, ending just left of the box (0.3287). Both use a fixed 1.43 px stroke.
        rightLineInnerPath.moveTo(linesToGORect.left + linesToGORect.width()*0.67171f, linesToGORect.top + linesToGORect.height()*0.33179f);
        rightLineInnerPath.lineTo(linesToGORect.left + linesToGORect.width()*0.77648f, linesToGORect.top + linesToGORect.height()*0.33179f);
        Paint rightLineInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightLineInnerPaint.setStrokeWidth(1.43f);
        rightLineInnerPaint.setStrokeMiter(10.f);

        canvas.save();
        rightLineInnerPaint.setStyle(Paint.Style.STROKE);
        rightLineInnerPaint.setColor(darkGreen);
        canvas.drawPath(rightLineInnerPath, rightLineInnerPaint);
        canvas.restore();


        //// left line Drawing
        RectF leftLineRect = new RectF(linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.22352f - 0.02f))+0.52f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.33179f + 0.28f))+0.22f, linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.32829f - 0.27f))+0.77f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.33179f + 0.28f))+0.22f);
        Path leftLinePath = new Path();
        leftLinePath.moveTo(linesToGORect.left + linesToGORect.width()*0.22352f, linesToGORect.top + linesToGORect.height()*0.33179f);
        leftLinePath.lineTo(linesToGORect.left + linesToGORect.width()*0.32829f, linesToGORect.top + linesToGORect.height()*0.33179f);
        Paint leftLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        leftLinePaint.setStrokeWidth(1.43f);
        leftLinePaint.setStrokeMiter(10.f);

        canvas.save();
        leftLinePaint.setStyle(Paint.Style.STROKE);
        leftLinePaint.setColor(darkGreen);
        canvas.drawPath(leftLinePath, leftLinePaint);
        canvas.restore();


        //// line2 Drawing
        RectF line2Rect = new RectF(linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.00174f + 0.5f)), linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.35617f - 0.01f))+0.51f, linesToGORect.left + (float)Math.floor((linesToGORect.width() + 0.5f)), linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.51093f - 0.01f))+0.51f);
        TextPaint line2Paint = new TextPaint();
        line2Paint.setColor(darkGreenCopy);
        Typeface line2Font = Typeface.createFromAsset(context.getAssets(),
                "Roboto-Bold.ttf");
        line2Paint.setTypeface(line2Font);
        // line2 and line4 use the bold face at bigSize, which is 54 px at scale 500. line3 between
        // them uses the italic face at line3size, 43 px at the same scale.
        line2Paint.setTextSize(bigSize);
        StaticLayout line2StaticLayout =
                new StaticLayout(line2, line2Paint, (int) line2Rect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        canvas.save();
        canvas.clipRect(line2Rect);
        canvas.translate(line2Rect.left, line2Rect.top + (line2Rect.height() - line2StaticLayout.getHeight()) / 2);
        line2StaticLayout.draw(canvas);
        canvas.restore();


        //// line3 Drawing
        RectF line3Rect = new RectF(linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.00174f + 0.5f)), linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.47221f - 0.49f))+0.99f, linesToGORect.left + (float)Math.floor((linesToGORect.width() + 0.5f)), linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.59522f - 0.49f))+0.99f);
        TextPaint line3Paint = new TextPaint();
        line3Paint.setColor(darkGreenCopy);
        Typeface line3Font = Typeface.createFromAsset(context.getAssets(),
                "Roboto-Italic.ttf");
        line3Paint.setTypeface(line3Font);
        line3Paint.setTextSize(line3size);
        StaticLayout line3StaticLayout =
                new StaticLayout(line3, line3Paint, (int) line3Rect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        canvas.save();
        canvas.clipRect(line3Rect);
        canvas.translate(line3Rect.left, line3Rect.top + (line3Rect.height() - line3StaticLayout.getHeight()) / 2);
        line3StaticLayout.draw(canvas);
        canvas.restore();


        //// line4 Drawing
        RectF line4Rect = new RectF(linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.00174f + 0.5f)), linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.56373f + 0.38f))+0.12f, linesToGORect.left + (float)Math.floor((linesToGORect.width() + 0.5f)), linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.71849f + 0.38f))+0.12f);
        TextPaint line4Paint = new TextPaint();
        line4Paint.setColor(darkGreenCopy);
        Typeface line4Font = Typeface.createFromAsset(context.getAssets(),
                "Roboto-Bold.ttf");
        line4Paint.setTypeface(line4Font);
        line4Paint.setTextSize(bigSize);
        StaticLayout line4StaticLayout =
                new StaticLayout(line4, line4Paint, (int) line4Rect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        canvas.save();
        canvas.clipRect(line4Rect);
        canvas.translate(line4Rect.left, line4Rect.top + (line4Rect.height() - line4StaticLayout.getHeight()) / 2);
        line4StaticLayout.draw(canvas);
        canvas.restore();


        //// goPremiumUpTop Drawing
        RectF goPremiumUpTopRect = new RectF(linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.00174f + 0.5f)), linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.00595f + 0.5f)), linesToGORect.left + (float)Math.floor((linesToGORect.width() + 0.5f)), linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.125f + 0.5f)));
        TextPaint goPremiumUpTopPaint = new TextPaint();
        goPremiumUpTopPaint.setColor(whiteCopy);
        Typeface goPremiumUpTopFont = Typeface.createFromAsset(context.getAssets(),
                "Roboto-Medium.ttf");
        goPremiumUpTopPaint.setTypeface(goPremiumUpTopFont);
        goPremiumUpTopPaint.setTextSize(upTopSize);
        StaticLayout goPremiumUpTopStaticLayout =
                new StaticLayout(share_your_location, goPremiumUpTopPaint, (int) goPremiumUpTopRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        canvas.save();
        canvas.clipRect(goPremiumUpTopRect);
        canvas.translate(goPremiumUpTopRect.left, goPremiumUpTopRect.top + (goPremiumUpTopRect.height() - goPremiumUpTopStaticLayout.getHeight()) / 2);
        goPremiumUpTopStaticLayout.draw(canvas);
        canvas.restore();


        //// iPhoneIcon Drawing
        {
            RectF iPhoneIconRect = new RectF(linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.45497f - 0.11f))+0.61f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.16820f - 0.27f))+0.77f, linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.54503f + 0.11f))+0.39f, linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.24692f + 0.05f))+0.45f);
            // A filled white figure made of straight segments joined by small rounded corners. It
            // occupies about 0.455 to 0.545 of the width and 0.168 to 0.247 of the height, below
            // the three arcs drawn later in this block.
            Path iPhoneIconPath = new Path();
            iPhoneIconPath.moveTo(linesToGORect.left + linesToGORect.width() * 0.54488f, linesToGORect.top + linesToGORect.height() * 0.20494f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.54470f, linesToGORect.top + linesToGORect.height() * 0.20563f);
            iPhoneIconPath.cubicTo(linesToGORect.left + linesToGORect.width() * 0.54405f, linesToGORect.top + linesToGORect.height() * 0.20812f, linesToGORect.left + linesToGORect.width() * 0.54151f, linesToGORect.top + linesToGORect.height() * 0.20962f, linesToGORect.left + linesToGORect.width() * 0.53901f, linesToGORect.top + linesToGORect.height() * 0.20897f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.52504f, linesToGORect.top + linesToGORect.height() * 0.20531f);
            iPhoneIconPath.cubicTo(linesToGORect.left + linesToGORect.width() * 0.52371f, linesToGORect.top + linesToGORect.height() * 0.20496f, linesToGORect.left + linesToGORect.width() * 0.52268f, linesToGORect.top + linesToGORect.height() * 0.20407f, linesToGORect.left + linesToGORect.width() * 0.52208f, linesToGORect.top + linesToGORect.height() * 0.20294f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.51925f, linesToGORect.top + linesToGORect.height() * 0.19687f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.51674f, linesToGORect.top + linesToGORect.height() * 0.19257f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.50427f, linesToGORect.top + linesToGORect.height() * 0.20914f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.51232f, linesToGORect.top + linesToGORect.height() * 0.22544f);
            iPhoneIconPath.cubicTo(linesToGORect.left + linesToGORect.width() * 0.51232f, linesToGORect.top + linesToGORect.height() * 0.22544f, linesToGORect.left + linesToGORect.width() * 0.51047f, linesToGORect.top + linesToGORect.height() * 0.22791f, linesToGORect.left + linesToGORect.width() * 0.50990f, linesToGORect.top + linesToGORect.height() * 0.22865f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.49755f, linesToGORect.top + linesToGORect.height() * 0.24507f);
            iPhoneIconPath.cubicTo(linesToGORect.left + linesToGORect.width() * 0.49663f, linesToGORect.top + linesToGORect.height() * 0.24628f, linesToGORect.left + linesToGORect.width() * 0.49524f, linesToGORect.top + linesToGORect.height() * 0.24692f, linesToGORect.left + linesToGORect.width() * 0.49382f, linesToGORect.top + linesToGORect.height() * 0.24692f);
            iPhoneIconPath.cubicTo(linesToGORect.left + linesToGORect.width() * 0.49285f, linesToGORect.top + linesToGORect.height() * 0.24692f, linesToGORect.left + linesToGORect.width() * 0.49187f, linesToGORect.top + linesToGORect.height() * 0.24662f, linesToGORect.left + linesToGORect.width() * 0.49102f, linesToGORect.top + linesToGORect.height() * 0.24598f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.49046f, linesToGORect.top + linesToGORect.height() * 0.24556f);
            iPhoneIconPath.cubicTo(linesToGORect.left + linesToGORect.width() * 0.48841f, linesToGORect.top + linesToGORect.height() * 0.24400f, linesToGORect.left + linesToGORect.width() * 0.48800f, linesToGORect.top + linesToGORect.height() * 0.24106f, linesToGORect.left + linesToGORect.width() * 0.48955f, linesToGORect.top + linesToGORect.height() * 0.23901f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.50059f, linesToGORect.top + linesToGORect.height() * 0.22433f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.49290f, linesToGORect.top + linesToGORect.height() * 0.20875f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.48147f, linesToGORect.top + linesToGORect.height() * 0.22412f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.45834f, linesToGORect.top + linesToGORect.height() * 0.21739f);
            iPhoneIconPath.cubicTo(linesToGORect.left + linesToGORect.width() * 0.45587f, linesToGORect.top + linesToGORect.height() * 0.21668f, linesToGORect.left + linesToGORect.width() * 0.45444f, linesToGORect.top + linesToGORect.height() * 0.21408f, linesToGORect.left + linesToGORect.width() * 0.45515f, linesToGORect.top + linesToGORect.height() * 0.21160f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.45535f, linesToGORect.top + linesToGORect.height() * 0.21093f);
            iPhoneIconPath.cubicTo(linesToGORect.left + linesToGORect.width() * 0.45606f, linesToGORect.top + linesToGORect.height() * 0.20845f, linesToGORect.left + linesToGORect.width() * 0.45865f, linesToGORect.top + linesToGORect.height() * 0.20702f, linesToGORect.left + linesToGORect.width() * 0.46112f, linesToGORect.top + linesToGORect.height() * 0.20773f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.47764f, linesToGORect.top + linesToGORect.height() * 0.21252f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.48792f, linesToGORect.top + linesToGORect.height() * 0.19868f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.50156f, linesToGORect.top + linesToGORect.height() * 0.18057f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.49458f, linesToGORect.top + linesToGORect.height() * 0.17923f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.48440f, linesToGORect.top + linesToGORect.height() * 0.19277f);
            iPhoneIconPath.cubicTo(linesToGORect.left + linesToGORect.width() * 0.48349f, linesToGORect.top + linesToGORect.height() * 0.19399f, linesToGORect.left + linesToGORect.width() * 0.48209f, linesToGORect.top + linesToGORect.height() * 0.19463f, linesToGORect.left + linesToGORect.width() * 0.48068f, linesToGORect.top + linesToGORect.height() * 0.19463f);
            iPhoneIconPath.cubicTo(linesToGORect.left + linesToGORect.width() * 0.47970f, linesToGORect.top + linesToGORect.height() * 0.19463f, linesToGORect.left + linesToGORect.width() * 0.47872f, linesToGORect.top + linesToGORect.height() * 0.19432f, linesToGORect.left + linesToGORect.width() * 0.47788f, linesToGORect.top + linesToGORect.height() * 0.19368f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.47731f, linesToGORect.top + linesToGORect.height() * 0.19326f);
            iPhoneIconPath.cubicTo(linesToGORect.left + linesToGORect.width() * 0.47527f, linesToGORect.top + linesToGORect.height() * 0.19170f, linesToGORect.left + linesToGORect.width() * 0.47486f, linesToGORect.top + linesToGORect.height() * 0.18877f, linesToGORect.left + linesToGORect.width() * 0.47641f, linesToGORect.top + linesToGORect.height() * 0.18671f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.48511f, linesToGORect.top + linesToGORect.height() * 0.17514f);
            iPhoneIconPath.cubicTo(linesToGORect.left + linesToGORect.width() * 0.48615f, linesToGORect.top + linesToGORect.height() * 0.17376f, linesToGORect.left + linesToGORect.width() * 0.49034f, linesToGORect.top + linesToGORect.height() * 0.16820f, linesToGORect.left + linesToGORect.width() * 0.49034f, linesToGORect.top + linesToGORect.height() * 0.16820f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.50830f, linesToGORect.top + linesToGORect.height() * 0.17161f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.50831f, linesToGORect.top + linesToGORect.height() * 0.17159f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.52372f, linesToGORect.top + linesToGORect.height() * 0.18330f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.52600f, linesToGORect.top + linesToGORect.height() * 0.18791f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.52992f, linesToGORect.top + linesToGORect.height() * 0.19620f);
            iPhoneIconPath.lineTo(linesToGORect.left + linesToGORect.width() * 0.54155f, linesToGORect.top + linesToGORect.height() * 0.19924f);
            iPhoneIconPath.cubicTo(linesToGORect.left + linesToGORect.width() * 0.54403f, linesToGORect.top + linesToGORect.height() * 0.19990f, linesToGORect.left + linesToGORect.width() * 0.54553f, linesToGORect.top + linesToGORect.height() * 0.20245f, linesToGORect.left + linesToGORect.width() * 0.54488f, linesToGORect.top + linesToGORect.height() * 0.20494f);
            iPhoneIconPath.close();
            Paint iPhoneIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            iPhoneIconPaint.setStyle(Paint.Style.FILL);
            iPhoneIconPaint.setColor(white);
            canvas.drawPath(iPhoneIconPath, iPhoneIconPaint);

            // A white dot from 0.5165 to 0.5339 of the width and 0.157 to 0.175 of the height,
            // just up and to the right of the figure's top. Its edges are rounded to whole pixels,
            // so on small frames it can lose or gain a pixel of width.
            RectF iOS_dotRect = new RectF(linesToGORect.left + (float) Math.floor((linesToGORect.width() * 0.51652f + 0.5f)), linesToGORect.top + (float) Math.floor((linesToGORect.height() * 0.15675f + 0.5f)), linesToGORect.left + (float) Math.floor((linesToGORect.width() * 0.53391f + 0.5f)), linesToGORect.top + (float) Math.floor((linesToGORect.height() * 0.17460f + 0.5f)));
            Path iOS_dotPath = new Path();
            iOS_dotPath.addOval(iOS_dotRect, Path.Direction.CW);
            Paint iOS_dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            iOS_dotPaint.setStyle(Paint.Style.FILL);
            iOS_dotPaint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
            canvas.drawPath(iOS_dotPath, iOS_dotPaint);

            // empty text layout clipped to the dot
            TextPaint iOS_dotPaint2 = new TextPaint();
            iOS_dotPaint2.setColor(Color.argb(0xFF, 0x00, 0x00, 0x00));
            Typeface iOS_dotFont2 = Typeface.createFromAsset(context.getAssets(),
                    "Roboto-Regular.ttf");
            iOS_dotPaint2.setTypeface(iOS_dotFont2);
            iOS_dotPaint2.setTextSize(12);
            StaticLayout iOS_dotStaticLayout2 =
                    new StaticLayout("\n", iOS_dotPaint2, (int) iOS_dotRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            canvas.save();
            canvas.clipRect(iOS_dotRect);
            canvas.translate(iOS_dotRect.left, iOS_dotRect.top);
            iOS_dotStaticLayout2.draw(canvas);
            canvas.restore();

            //// Path 3 Drawing
            RectF path3Rect = new RectF(linesToGORect.left + (float) Math.floor((linesToGORect.width() * 0.47299f - 0.47f)) + 0.97f, linesToGORect.top + (float) Math.floor((linesToGORect.height() * 0.13733f + 0.29f)) + 0.21f, linesToGORect.left + (float) Math.floor((linesToGORect.width() * 0.51674f + 0.38f)) + 0.12f, linesToGORect.top + (float) Math.floor((linesToGORect.height() * 0.15746f + 0.14f)) + 0.36f);
            Path path3Path = new Path();
            // The first of three thin closed bands. Each runs from one rounded end along an outer
            // curve, then back along a curve a little inside it. path4 spans about 0.482 to 0.512
            // of the width, path3 0.473 to 0.517 and path5 0.459 to 0.526, at heights of roughly
            // 0.16, 0.15 and 0.14, so from smallest to largest they step upward above the figure.
            path3Path.moveTo(linesToGORect.left + linesToGORect.width() * 0.47330f, linesToGORect.top + linesToGORect.height() * 0.15354f);
            path3Path.cubicTo(linesToGORect.left + linesToGORect.width() * 0.47260f, linesToGORect.top + linesToGORect.height() * 0.15485f, linesToGORect.left + linesToGORect.width() * 0.47312f, linesToGORect.top + linesToGORect.height() * 0.15646f, linesToGORect.left + linesToGORect.width() * 0.47447f, linesToGORect.top + linesToGORect.height() * 0.15715f);
            path3Path.cubicTo(linesToGORect.left + linesToGORect.width() * 0.47581f, linesToGORect.top + linesToGORect.height() * 0.15784f, linesToGORect.left + linesToGORect.width() * 0.47748f, linesToGORect.top + linesToGORect.height() * 0.15733f, linesToGORect.left + linesToGORect.width() * 0.47818f, linesToGORect.top + linesToGORect.height() * 0.15602f);
            path3Path.cubicTo(linesToGORect.left + linesToGORect.width() * 0.48472f, linesToGORect.top + linesToGORect.height() * 0.14387f, linesToGORect.left + linesToGORect.width() * 0.50021f, linesToGORect.top + linesToGORect.height() * 0.13915f, linesToGORect.left + linesToGORect.width() * 0.51271f, linesToGORect.top + linesToGORect.height() * 0.14551f);
            path3Path.cubicTo(linesToGORect.left + linesToGORect.width() * 0.51406f, linesToGORect.top + linesToGORect.height() * 0.14619f, linesToGORect.left + linesToGORect.width() * 0.51572f, linesToGORect.top + linesToGORect.height() * 0.14569f, linesToGORect.left + linesToGORect.width() * 0.51642f, linesToGORect.top + linesToGORect.height() * 0.14438f);
            path3Path.cubicTo(linesToGORect.left + linesToGORect.width() * 0.51713f, linesToGORect.top + linesToGORect.height() * 0.14307f, linesToGORect.left + linesToGORect.width() * 0.51661f, linesToGORect.top + linesToGORect.height() * 0.14145f, linesToGORect.left + linesToGORect.width() * 0.51526f, linesToGORect.top + linesToGORect.height() * 0.14076f);
            path3Path.cubicTo(linesToGORect.left + linesToGORect.width() * 0.50007f, linesToGORect.top + linesToGORect.height() * 0.13304f, linesToGORect.left + linesToGORect.width() * 0.48125f, linesToGORect.top + linesToGORect.height() * 0.13877f, linesToGORect.left + linesToGORect.width() * 0.47330f, linesToGORect.top + linesToGORect.height() * 0.15354f);
            path3Path.close();
            Paint path3Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            path3Paint.setStyle(Paint.Style.FILL);
            path3Paint.setColor(white);
            canvas.drawPath(path3Path, path3Paint);

            //// Path 4 Drawing
            RectF path4Rect = new RectF(linesToGORect.left + (float) Math.floor((linesToGORect.width() * 0.48250f + 0.06f)) + 0.44f, linesToGORect.top + (float) Math.floor((linesToGORect.height() * 0.14776f + 0.03f)) + 0.47f, linesToGORect.left + (float) Math.floor((linesToGORect.width() * 0.51176f + 0.24f)) + 0.26f, linesToGORect.top + (float) Math.floor((linesToGORect.height() * 0.16229f - 0.3f)) + 0.8f);
            Path path4Path = new Path();
            // The smallest and lowest of the three bands. Its rounded ends sit at about (0.4834,
            // 0.1602) and (0.5109, 0.1524).
            path4Path.moveTo(linesToGORect.left + linesToGORect.width() * 0.48281f, linesToGORect.top + linesToGORect.height() * 0.15837f);
            path4Path.cubicTo(linesToGORect.left + linesToGORect.width() * 0.48211f, linesToGORect.top + linesToGORect.height() * 0.15968f, linesToGORect.left + linesToGORect.width() * 0.48263f, linesToGORect.top + linesToGORect.height() * 0.16130f, linesToGORect.left + linesToGORect.width() * 0.48398f, linesToGORect.top + linesToGORect.height() * 0.16199f);
            path4Path.cubicTo(linesToGORect.left + linesToGORect.width() * 0.48532f, linesToGORect.top + linesToGORect.height() * 0.16267f, linesToGORect.left + linesToGORect.width() * 0.48699f, linesToGORect.top + linesToGORect.height() * 0.16216f, linesToGORect.left + linesToGORect.width() * 0.48769f, linesToGORect.top + linesToGORect.height() * 0.16085f);
            path4Path.cubicTo(linesToGORect.left + linesToGORect.width() * 0.49149f, linesToGORect.top + linesToGORect.height() * 0.15380f, linesToGORect.left + linesToGORect.width() * 0.50048f, linesToGORect.top + linesToGORect.height() * 0.15107f, linesToGORect.left + linesToGORect.width() * 0.50773f, linesToGORect.top + linesToGORect.height() * 0.15475f);
            path4Path.cubicTo(linesToGORect.left + linesToGORect.width() * 0.50908f, linesToGORect.top + linesToGORect.height() * 0.15544f, linesToGORect.left + linesToGORect.width() * 0.51075f, linesToGORect.top + linesToGORect.height() * 0.15493f, linesToGORect.left + linesToGORect.width() * 0.51145f, linesToGORect.top + linesToGORect.height() * 0.15362f);
            path4Path.cubicTo(linesToGORect.left + linesToGORect.width() * 0.51216f, linesToGORect.top + linesToGORect.height() * 0.15231f, linesToGORect.left + linesToGORect.width() * 0.51163f, linesToGORect.top + linesToGORect.height() * 0.15069f, linesToGORect.left + linesToGORect.width() * 0.51029f, linesToGORect.top + linesToGORect.height() * 0.15001f);
            path4Path.cubicTo(linesToGORect.left + linesToGORect.width() * 0.50034f, linesToGORect.top + linesToGORect.height() * 0.14495f, linesToGORect.left + linesToGORect.width() * 0.48801f, linesToGORect.top + linesToGORect.height() * 0.14870f, linesToGORect.left + linesToGORect.width() * 0.48281f, linesToGORect.top + linesToGORect.height() * 0.15837f);
            path4Path.close();
            Paint path4Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            path4Paint.setStyle(Paint.Style.FILL);
            path4Paint.setColor(white);
            canvas.drawPath(path4Path, path4Paint);

            //// Path 5 Drawing
            RectF path5Rect = new RectF(linesToGORect.left + (float) Math.floor((linesToGORect.width() * 0.45920f + 0.46f)) + 0.04f, linesToGORect.top + (float) Math.floor((linesToGORect.height() * 0.12432f - 0.16f)) + 0.66f, linesToGORect.left + (float) Math.floor((linesToGORect.width() * 0.52612f - 0.02f)) + 0.52f, linesToGORect.top + (float) Math.floor((linesToGORect.height() * 0.15512f + 0.32f)) + 0.18f);
            Path path5Path = new Path();
            // The largest and highest band. Its rounded ends are at about (0.4604, 0.1519) and
            // (0.5227, 0.1321), so it spans widest over the other two.
            path5Path.moveTo(linesToGORect.left + linesToGORect.width() * 0.45968f, linesToGORect.top + linesToGORect.height() * 0.14912f);
            path5Path.cubicTo(linesToGORect.left + linesToGORect.width() * 0.45860f, linesToGORect.top + linesToGORect.height() * 0.15112f, linesToGORect.left + linesToGORect.width() * 0.45939f, linesToGORect.top + linesToGORect.height() * 0.15360f, linesToGORect.left + linesToGORect.width() * 0.46146f, linesToGORect.top + linesToGORect.height() * 0.15465f);
            path5Path.cubicTo(linesToGORect.left + linesToGORect.width() * 0.46352f, linesToGORect.top + linesToGORect.height() * 0.15570f, linesToGORect.left + linesToGORect.width() * 0.46607f, linesToGORect.top + linesToGORect.height() * 0.15492f, linesToGORect.left + linesToGORect.width() * 0.46715f, linesToGORect.top + linesToGORect.height() * 0.15292f);
            path5Path.cubicTo(linesToGORect.left + linesToGORect.width() * 0.47715f, linesToGORect.top + linesToGORect.height() * 0.13433f, linesToGORect.left + linesToGORect.width() * 0.50084f, linesToGORect.top + linesToGORect.height() * 0.12712f, linesToGORect.left + linesToGORect.width() * 0.51996f, linesToGORect.top + linesToGORect.height() * 0.13684f);
            path5Path.cubicTo(linesToGORect.left + linesToGORect.width() * 0.52202f, linesToGORect.top + linesToGORect.height() * 0.13789f, linesToGORect.left + linesToGORect.width() * 0.52457f, linesToGORect.top + linesToGORect.height() * 0.13711f, linesToGORect.left + linesToGORect.width() * 0.52565f, linesToGORect.top + linesToGORect.height() * 0.13511f);
            path5Path.cubicTo(linesToGORect.left + linesToGORect.width() * 0.52672f, linesToGORect.top + linesToGORect.height() * 0.13310f, linesToGORect.left + linesToGORect.width() * 0.52592f, linesToGORect.top + linesToGORect.height() * 0.13063f, linesToGORect.left + linesToGORect.width() * 0.52386f, linesToGORect.top + linesToGORect.height() * 0.12958f);
            path5Path.cubicTo(linesToGORect.left + linesToGORect.width() * 0.50062f, linesToGORect.top + linesToGORect.height() * 0.11777f, linesToGORect.left + linesToGORect.width() * 0.47183f, linesToGORect.top + linesToGORect.height() * 0.12653f, linesToGORect.left + linesToGORect.width() * 0.45968f, linesToGORect.top + linesToGORect.height() * 0.14912f);
            path5Path.close();
            Paint path5Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            path5Paint.setStyle(Paint.Style.FILL);
            path5Paint.setColor(white);
            canvas.drawPath(path5Path, path5Paint);
        }


        //// line5 Drawing
        float scaleFactor = context.getResources().getDisplayMetrics().density;

        // Box for iOS_instructions1, from 0.718 to 0.772 of linesToGORect's height and across the
        // full width, below line4. Its text is white and bold.
        RectF line5Rect = new RectF(linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.00174f + 0.5f)), linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.71825f + 0.5f)), linesToGORect.left + (float)Math.floor((linesToGORect.width() + 0.5f)), linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.77183f + 0.5f)));
        TextPaint line5Paint = new TextPaint();
        line5Paint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
        Typeface line5Font = Typeface.createFromAsset(context.getAssets(),
                "Roboto-Bold.ttf");
        line5Paint.setTypeface(line5Font);
        line5Paint.setTextSize(13 * scaleFactor);
        StaticLayout line5StaticLayout =
                new StaticLayout(iOS_instructions1, line5Paint, (int) line5Rect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        canvas.save();
        canvas.clipRect(line5Rect);
        canvas.translate(line5Rect.left, line5Rect.top + (line5Rect.height() - line5StaticLayout.getHeight()) / 2);
        line5StaticLayout.draw(canvas);
        canvas.restore();


        //// line6 Drawing
        RectF line6Rect = new RectF(linesToGORect.left + (float)Math.floor((linesToGORect.width()*0.00174f + 0.5f)), linesToGORect.top + (float)Math.floor((linesToGORect.height()*0.78968f + 0.5f)), linesToGORect.left + (float)Math.floor((linesToGORect.width() + 0.5f)), linesToGORect.top + (float)Math.floor((linesToGORect.height() + 0.5f)));
        TextPaint line6Paint = new TextPaint();
        line6Paint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
        Typeface line6Font = Typeface.createFromAsset(context.getAssets(),
                "Roboto-Bold.ttf");
        line6Paint.setTypeface(line6Font);
        line6Paint.setTextSize(scaleFactor * 12);
        StaticLayout line6StaticLayout =
                new StaticLayout(iOS_instructions2, line6Paint, (int) line6Rect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        canvas.save();
        canvas.clipRect(line6Rect);
        canvas.translate(line6Rect.left, line6Rect.top + (line6Rect.height() - line6StaticLayout.getHeight()) / 2);
        line6StaticLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Draw a frame button with text, highlighted when selected
     * @param canvas
     * @param rect
     * @param borderColor
     * @param fillColor
     * @param cornerRadius
     * @param lineWidth
     * @param isSelected
     * @param text
     * @param fontSize
     */
    public static void drawFrameButton(Canvas canvas,
                                           RectF rect,
                                           int borderColor,
                                           int fillColor,
                                           float cornerRadius,
                                           float lineWidth,
                                           boolean isSelected,
                                           String text,
                                           float fontSize) {

        // The overlay color for the selected state, derived from borderColor through
        // PaintCodeColor.colorByChangingAlpha with 77. It is used only inside the isSelected
        // branch.
        int selectedColor = PaintCodeColor.colorByChangingAlpha(borderColor, 77);
        // Inset applied to rect: btnRect is 5 px in from the left, top and right and 6 px in from
        // the bottom. rect 0,0,150,55 gives 5,5,145,49, a 140 x 44 button.
        float offset = 5;
        //// btn Drawing
        RectF btnRect = new RectF(rect.left + offset, rect.top + offset, rect.right - offset, rect.bottom - offset - 1);

        // button background
        RectF frameRect1 = new RectF(btnRect.left, btnRect.top, btnRect.left + (float)Math.floor((btnRect.width() + 0.5f)), btnRect.top + (float)Math.floor((btnRect.height() + 0.5f)));
        Path btnPath = new Path();
        btnPath.addRoundRect(frameRect1, cornerRadius, cornerRadius, Path.Direction.CW);
        Paint btnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        btnPaint.setStyle(Paint.Style.FILL);
        btnPaint.setColor(fillColor);
        canvas.drawPath(btnPath, btnPaint);

        // button contour
        RectF frameRect1Border = new RectF(btnRect.left, btnRect.top, btnRect.left + (float) Math.floor((btnRect.width() + 0.5f)), btnRect.top + (float) Math.floor((btnRect.height() + 0.5f)));
        Path btnPathBorder = new Path();
        btnPathBorder.addRoundRect(frameRect1Border, cornerRadius, cornerRadius, Path.Direction.CW);
        Paint btnPaintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        btnPaintBorder.setStrokeWidth(lineWidth);
        btnPaintBorder.setStrokeMiter(10.f);

        canvas.save();
        btnPaintBorder.setStyle(Paint.Style.STROKE);
        btnPaintBorder.setColor(borderColor);
        canvas.drawPath(btnPathBorder, btnPaintBorder);
        canvas.restore();

        //### Selected highlight
        if(isSelected){

            // selected bg
            RectF checkRectBG = new RectF(btnRect.left, btnRect.top, btnRect.left + (float)Math.floor((btnRect.width() + 0.5f)), btnRect.top + (float)Math.floor((btnRect.height() + 0.5f)));
            Path checkPathBG = new Path();
            checkPathBG.addRoundRect(checkRectBG, cornerRadius, cornerRadius, Path.Direction.CW);
            Paint checkPaintBG = new Paint(Paint.ANTI_ALIAS_FLAG);
            checkPaintBG.setStyle(Paint.Style.FILL);
            checkPaintBG.setColor(selectedColor);
            canvas.drawPath(checkPathBG, checkPaintBG);


            //// selected contour
            Paint checkPaintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
            checkPaintBorder.setStrokeWidth(lineWidth);
            checkPaintBorder.setStrokeMiter(10.f);

            canvas.save();
            checkPaintBorder.setStyle(Paint.Style.STROKE);
            checkPaintBorder.setColor(borderColor);
            canvas.drawPath(checkPathBG, checkPaintBorder);
            canvas.restore();
        }

        //// Label
        float paddingPercentX = 0.02857f;
        float paddingPercentY = 0.09091f;
        float widthPercent = 0.94286f;
        float heightPercent = 0.81818f;
        RectF labelRect = new RectF(btnRect.left + (float) Math.floor((btnRect.width() * paddingPercentX + 0.5f)), btnRect.top + (float) Math.floor((btnRect.height() * paddingPercentY + 0.5f)), btnRect.left + (float) Math.floor((btnRect.width() * (widthPercent + paddingPercentX) + 0.5f)), btnRect.top + (float) Math.floor((btnRect.height() * (heightPercent + paddingPercentY) + 0.5f)));
        TextPaint labelPaint = new TextPaint();
        // The label is drawn in the border color, so the text and outline always match, whatever
        // fillColor is.
        labelPaint.setColor(borderColor);
        // This local copy shadows the static field for the null check. With no context, the label
        // keeps TextPaint's default typeface instead of throwing, unlike the other text-drawing
        // methods.
        Context context = OndagoUI.context;
        if (context != null) {
            Typeface labelFont = Typeface.createFromAsset(context.getAssets(),
                    "Roboto-Bold.ttf");
            labelPaint.setTypeface(labelFont);
        }

        // fontSize is taken as raw pixels and is not scaled by the button size. A long text wraps
        // inside the 94 percent wide label box and is then clipped to it.
        labelPaint.setTextSize(fontSize);
        StaticLayout labelStaticLayout =
                new StaticLayout(text, labelPaint, (int) labelRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        canvas.save();
        canvas.clipRect(labelRect);
        canvas.translate(labelRect.left, labelRect.top + (labelRect.height() - labelStaticLayout.getHeight()) / 2);
        labelStaticLayout.draw(canvas);
        canvas.restore();
    }

    //// Share Location icon Drawing
    private static void drawShareLocationIcon(Canvas targetCanvas,
                                              int color) {
        // Passes the design rectangle as the target. resizingBehaviorApply returns it unchanged
        // because the two are equal, so the scale is 1 and the icon is drawn at its native 50 x 50
        // units.
        drawShareLocationIcon(targetCanvas, new RectF(0.f, 0.f, 50.f, 50.f), ResizingBehavior.AspectFit, color);
    }

    private static void drawShareLocationIcon(Canvas targetCanvas,
                                              RectF targetFrame,
                                              ResizingBehavior behaviour,
                                              int color) {
        //// Resize to Target Frame
        Stack stack = new Stack<Matrix>();
        stack.push(new Matrix());
        targetCanvas.save();
        // Fits the 50 x 50 design into targetFrame. With AspectFit and target 0,0,100,60, the
        // scales are 2 and 1.2; the smaller, 1.2, gives a 60 x 60 square centred at (50, 30), so
        // the result is 20,0,80,60 and both scale factors become 1.2.
        RectF resizedFrame = resizingBehaviorApply(behaviour, new RectF(0.f, 0.f, 50.f, 50.f), targetFrame);
        float resizedScaleX = resizedFrame.width() / 50.f;
        float resizedScaleY = resizedFrame.height() / 50.f;
        // Translate before scale, so the offset is in target pixels and every later coordinate is
        // in 50-unit design space. Reversing the two calls would multiply the offset by the scale.
        targetCanvas.translate(new PointF(resizedFrame.left, resizedFrame.top).x, new PointF(resizedFrame.left, resizedFrame.top).y);
        targetCanvas.scale(resizedScaleX, resizedScaleY);


        //// Group
        {
            //// bezier Drawing
            RectF bezierRect = new RectF(7.94f, 18.69f, 40.07f, 47.45f);
            // A filled figure in the 50-unit design space, from 7.94 to 40.07 across and 18.69 to
            // 47.45 down, taking up the lower part of the icon in the caller's color.
            Path bezierPath = new Path();
            bezierPath.moveTo(40.01f, 32.11f);
            bezierPath.lineTo(39.95f, 32.36f);
            bezierPath.cubicTo(39.72f, 33.27f, 38.81f, 33.82f, 37.92f, 33.58f);
            bezierPath.lineTo(32.93f, 32.25f);
            bezierPath.cubicTo(32.46f, 32.12f, 32.09f, 31.79f, 31.88f, 31.38f);
            bezierPath.lineTo(30.87f, 29.16f);
            bezierPath.lineTo(29.97f, 27.59f);
            bezierPath.lineTo(25.52f, 33.64f);
            bezierPath.lineTo(28.40f, 39.60f);
            bezierPath.cubicTo(28.40f, 39.60f, 27.73f, 40.50f, 27.53f, 40.77f);
            bezierPath.lineTo(23.13f, 46.77f);
            bezierPath.cubicTo(22.80f, 47.22f, 22.30f, 47.45f, 21.80f, 47.45f);
            bezierPath.cubicTo(21.45f, 47.45f, 21.10f, 47.34f, 20.80f, 47.10f);
            bezierPath.lineTo(20.60f, 46.95f);
            bezierPath.cubicTo(19.87f, 46.38f, 19.72f, 45.31f, 20.27f, 44.56f);
            bezierPath.lineTo(24.21f, 39.20f);
            bezierPath.lineTo(21.47f, 33.50f);
            bezierPath.lineTo(17.39f, 39.12f);
            bezierPath.lineTo(9.14f, 36.66f);
            bezierPath.cubicTo(8.26f, 36.40f, 7.75f, 35.45f, 8.00f, 34.54f);
            bezierPath.lineTo(8.07f, 34.30f);
            bezierPath.cubicTo(8.32f, 33.39f, 9.25f, 32.87f, 10.13f, 33.13f);
            bezierPath.lineTo(16.02f, 34.88f);
            bezierPath.lineTo(19.69f, 29.82f);
            bezierPath.lineTo(24.56f, 23.21f);
            bezierPath.lineTo(22.07f, 22.72f);
            bezierPath.lineTo(18.44f, 27.67f);
            bezierPath.cubicTo(18.11f, 28.11f, 17.61f, 28.34f, 17.11f, 28.34f);
            bezierPath.cubicTo(16.76f, 28.34f, 16.41f, 28.23f, 16.11f, 28.00f);
            bezierPath.lineTo(15.91f, 27.84f);
            bezierPath.cubicTo(15.18f, 27.27f, 15.03f, 26.20f, 15.58f, 25.45f);
            bezierPath.lineTo(18.69f, 21.22f);
            bezierPath.cubicTo(19.06f, 20.72f, 20.55f, 18.69f, 20.55f, 18.69f);
            bezierPath.lineTo(26.96f, 19.94f);
            bezierPath.lineTo(26.97f, 19.93f);
            bezierPath.lineTo(32.46f, 24.20f);
            bezierPath.lineTo(33.28f, 25.89f);
            bezierPath.lineTo(34.68f, 28.92f);
            bezierPath.lineTo(38.82f, 30.03f);
            bezierPath.cubicTo(39.71f, 30.27f, 40.24f, 31.20f, 40.01f, 32.11f);
            bezierPath.close();
            Paint bezierPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bezierPaint.setStyle(Paint.Style.FILL);
            bezierPaint.setColor(color);
            targetCanvas.drawPath(bezierPath, bezierPaint);


            //// Group 2
            {
                // Moves the origin to (32.81, 18.09) and tilts it by -0.4 degrees for the small
                // oval only. The restore right after the oval undoes both, so the three curved
                // bands that follow are drawn in the untilted 50-unit space.
                targetCanvas.save();
                targetCanvas.translate(32.81f, 18.09f);
                ((Matrix) stack.peek()).postTranslate(32.81f, 18.09f);
                targetCanvas.rotate(-0.4f);
                ((Matrix) stack.peek()).postRotate(-0.4f);


                //// OvalShape Drawing
                RectF OvalShapeRect = new RectF(-3.28f, -3.37f, 3.28f, 3.37f);
                // An oval 6.56 units wide and 6.74 high, centred on the translated origin, so its
                // centre lands at (32.81, 18.09) in design space.
                Path OvalShapePath = new Path();
                OvalShapePath.addOval(OvalShapeRect, Path.Direction.CW);
                Paint OvalShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                OvalShapePaint.setStyle(Paint.Style.FILL);
                OvalShapePaint.setColor(color);
                targetCanvas.drawPath(OvalShapePath, OvalShapePaint);
                targetCanvas.restore();


                //// anglesLeft Drawing
                RectF anglesLeftRect = new RectF(14.36f, 7.41f, 29.97f, 14.76f);
                Path anglesLeftPath = new Path();
                // Three closed bands with rounded ends fill the upper part of the icon, from about
                // y 2.7 to 16.5. anglesMiddle is the smallest, anglesLeft the next, and
                // anglesRight the widest, reaching from 9.44 to 33.32 across.
                anglesLeftPath.moveTo(14.48f, 13.33f);
                anglesLeftPath.cubicTo(14.22f, 13.81f, 14.41f, 14.40f, 14.89f, 14.65f);
                anglesLeftPath.cubicTo(15.37f, 14.90f, 15.97f, 14.72f, 16.22f, 14.24f);
                anglesLeftPath.cubicTo(18.55f, 9.80f, 24.08f, 8.08f, 28.53f, 10.40f);
                anglesLeftPath.cubicTo(29.01f, 10.65f, 29.61f, 10.46f, 29.86f, 9.99f);
                anglesLeftPath.cubicTo(30.11f, 9.51f, 29.92f, 8.92f, 29.44f, 8.67f);
                anglesLeftPath.cubicTo(24.02f, 5.84f, 17.31f, 7.94f, 14.48f, 13.33f);
                anglesLeftPath.close();
                Paint anglesLeftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                anglesLeftPaint.setStyle(Paint.Style.FILL);
                anglesLeftPaint.setColor(color);
                targetCanvas.drawPath(anglesLeftPath, anglesLeftPaint);


                //// anglesMiddle Drawing
                RectF anglesMiddleRect = new RectF(17.76f, 11.22f, 28.20f, 16.53f);
                Path anglesMiddlePath = new Path();
                anglesMiddlePath.moveTo(17.87f, 15.10f);
                anglesMiddlePath.cubicTo(17.62f, 15.58f, 17.80f, 16.17f, 18.28f, 16.42f);
                anglesMiddlePath.cubicTo(18.76f, 16.67f, 19.36f, 16.48f, 19.61f, 16.00f);
                anglesMiddlePath.cubicTo(20.96f, 13.43f, 24.17f, 12.43f, 26.76f, 13.78f);
                anglesMiddlePath.cubicTo(27.24f, 14.03f, 27.83f, 13.84f, 28.08f, 13.36f);
                anglesMiddlePath.cubicTo(28.34f, 12.88f, 28.15f, 12.29f, 27.67f, 12.04f);
                anglesMiddlePath.cubicTo(24.12f, 10.19f, 19.72f, 11.56f, 17.87f, 15.10f);
                anglesMiddlePath.close();
                Paint anglesMiddlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                anglesMiddlePaint.setStyle(Paint.Style.FILL);
                anglesMiddlePaint.setColor(color);
                targetCanvas.drawPath(anglesMiddlePath, anglesMiddlePaint);


                //// anglesRight Drawing
                RectF anglesRightRect = new RectF(9.44f, 2.66f, 33.32f, 13.91f);
                Path anglesRightPath = new Path();
                anglesRightPath.moveTo(9.61f, 11.72f);
                anglesRightPath.cubicTo(9.23f, 12.45f, 9.51f, 13.35f, 10.25f, 13.74f);
                anglesRightPath.cubicTo(10.99f, 14.12f, 11.89f, 13.84f, 12.28f, 13.11f);
                anglesRightPath.cubicTo(15.85f, 6.31f, 24.30f, 3.68f, 31.12f, 7.23f);
                anglesRightPath.cubicTo(31.86f, 7.61f, 32.76f, 7.33f, 33.15f, 6.60f);
                anglesRightPath.cubicTo(33.53f, 5.87f, 33.25f, 4.96f, 32.51f, 4.58f);
                anglesRightPath.cubicTo(24.22f, 0.26f, 13.95f, 3.46f, 9.61f, 11.72f);
                anglesRightPath.close();
                Paint anglesRightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                anglesRightPaint.setStyle(Paint.Style.FILL);
                anglesRightPaint.setColor(color);
                targetCanvas.drawPath(anglesRightPath, anglesRightPaint);
            }
        }


        // Pops the save taken before the resize, so the caller's canvas loses the translate and
        // scale again.
        targetCanvas.restore();
    }


    //// Not Allowed icon Drawing
    private static void drawNotAllowedIcon(Canvas targetCanvas,
                                           int color) {

        // No resize step here: coordinates are used as raw pixels, so the drawing fits a 50 x 50
        // area such as the bitmap from imageOfNotAllowedIcon. The circle is 35.8 across with a 4
        // px stroke.
        RectF notAllowedIconRect = new RectF(7.20f, 6.65f, 43.00f, 42.45f);
        Path notAllowedIconPath = new Path();
        notAllowedIconPath.addOval(notAllowedIconRect, Path.Direction.CW);
        Paint notAllowedIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        notAllowedIconPaint.setStrokeWidth(4f);
        notAllowedIconPaint.setStrokeMiter(10.f);

        targetCanvas.save();
        notAllowedIconPaint.setStyle(Paint.Style.STROKE);
        notAllowedIconPaint.setColor(color);
        targetCanvas.drawPath(notAllowedIconPath, notAllowedIconPaint);
        targetCanvas.restore();

        RectF sharp__path = new RectF(12.26f, 11.72f, 37.93f, 37.40f);
        Path sharp__pathPath = new Path();
        // A diagonal from (12.26, 11.72) to (37.93, 37.4). Both ends lie about 18 units from the
        // circle's centre (25.1, 24.55), close to its 17.9 radius, so the bar runs edge to edge
        // across the circle.
        sharp__pathPath.moveTo(12.26f, 11.72f);
        sharp__pathPath.lineTo(37.93f, 37.4f);
        Paint sharp__pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sharp__pathPaint.setStrokeWidth(4.0f);
        sharp__pathPaint.setStrokeMiter(10.f);

        targetCanvas.save();
        sharp__pathPaint.setStyle(Paint.Style.STROKE);
        sharp__pathPaint.setColor(color);
        targetCanvas.drawPath(sharp__pathPath, sharp__pathPaint);
        targetCanvas.restore();
    }


    //// Configure icon Drawing
    private static void drawConfigureIcon(Canvas targetCanvas,
                                          int color){

        // Passes the design rectangle itself as the target, so the resize below keeps a scale of 1
        // and the icon is drawn at its native 50 x 50 units.
        drawConfigureIcon(targetCanvas, new RectF(0.f, 0.f, 50.f, 50.f), ResizingBehavior.AspectFit, color);
    }

    private static void drawConfigureIcon(Canvas targetCanvas,
                                          RectF targetFrame,
                                          ResizingBehavior behaviour,
                                          int color){
        //// Resize to Target Frame
        targetCanvas.save();
        // Same fitting as drawShareLocationIcon: the 50 x 50 design is placed in targetFrame by
        // behaviour, then the translate comes before the scale so later coordinates are design
        // units.
        RectF resizedFrame = resizingBehaviorApply(behaviour, new RectF(0.f, 0.f, 50.f, 50.f), targetFrame);
        float resizedScaleX = resizedFrame.width() / 50.f;
        float resizedScaleY = resizedFrame.height() / 50.f;
        targetCanvas.translate(new PointF(resizedFrame.left, resizedFrame.top).x, new PointF(resizedFrame.left, resizedFrame.top).y);
        targetCanvas.scale(resizedScaleX, resizedScaleY);


        //// configureIcon Drawing
        RectF configureIconRect = new RectF(3.5f, 4.5f, 45.01f, 46.02f);
        Path configureIconPath = new Path();
        // The outer subpath traces the toothed rim and the second one the inner ring. The paint
        // strokes rather than fills, so the winding of the two does not matter: both appear as
        // outlines.
        configureIconPath.moveTo(40.73f, 22.05f);
        configureIconPath.cubicTo(40.02f, 21.95f, 39.27f, 21.31f, 39.05f, 20.63f);
        configureIconPath.lineTo(37.99f, 18.07f);
        configureIconPath.cubicTo(37.66f, 17.44f, 37.74f, 16.45f, 38.17f, 15.88f);
        configureIconPath.lineTo(39.88f, 13.60f);
        configureIconPath.cubicTo(40.30f, 13.03f, 40.27f, 12.12f, 39.8f, 11.59f);
        configureIconPath.lineTo(37.92f, 9.71f);
        configureIconPath.cubicTo(37.39f, 9.24f, 36.48f, 9.21f, 35.91f, 9.64f);
        configureIconPath.lineTo(33.63f, 11.34f);
        configureIconPath.cubicTo(33.06f, 11.77f, 32.08f, 11.85f, 31.44f, 11.52f);
        configureIconPath.lineTo(28.88f, 10.47f);
        configureIconPath.cubicTo(28.20f, 10.25f, 27.56f, 9.49f, 27.46f, 8.79f);
        configureIconPath.lineTo(27.06f, 5.97f);
        configureIconPath.cubicTo(26.96f, 5.26f, 26.30f, 4.62f, 25.59f, 4.54f);
        configureIconPath.cubicTo(25.59f, 4.54f, 25.15f, 4.5f, 24.26f, 4.5f);
        configureIconPath.cubicTo(23.37f, 4.5f, 22.93f, 4.54f, 22.93f, 4.54f);
        configureIconPath.cubicTo(22.22f, 4.62f, 21.55f, 5.26f, 21.45f, 5.97f);
        configureIconPath.lineTo(21.05f, 8.79f);
        configureIconPath.cubicTo(20.95f, 9.49f, 20.31f, 10.25f, 19.63f, 10.47f);
        configureIconPath.lineTo(17.07f, 11.52f);
        configureIconPath.cubicTo(16.44f, 11.85f, 15.45f, 11.77f, 14.88f, 11.34f);
        configureIconPath.lineTo(12.6f, 9.63f);
        configureIconPath.cubicTo(12.03f, 9.2f, 11.12f, 9.24f, 10.59f, 9.71f);
        configureIconPath.lineTo(8.71f, 11.59f);
        configureIconPath.cubicTo(8.24f, 12.12f, 8.21f, 13.03f, 8.64f, 13.6f);
        configureIconPath.lineTo(10.34f, 15.88f);
        configureIconPath.cubicTo(10.78f, 16.45f, 10.85f, 17.44f, 10.52f, 18.07f);
        configureIconPath.lineTo(9.46f, 20.63f);
        configureIconPath.cubicTo(9.25f, 21.31f, 8.49f, 21.95f, 7.78f, 22.05f);
        configureIconPath.lineTo(4.97f, 22.45f);
        configureIconPath.cubicTo(4.26f, 22.55f, 3.62f, 23.22f, 3.55f, 23.93f);
        configureIconPath.cubicTo(3.55f, 23.93f, 3.5f, 24.37f, 3.5f, 25.26f);
        configureIconPath.cubicTo(3.5f, 26.15f, 3.55f, 26.59f, 3.55f, 26.59f);
        configureIconPath.cubicTo(3.62f, 27.3f, 4.26f, 27.96f, 4.97f, 28.07f);
        configureIconPath.lineTo(7.78f, 28.47f);
        configureIconPath.cubicTo(8.49f, 28.57f, 9.25f, 29.21f, 9.46f, 29.89f);
        configureIconPath.lineTo(10.52f, 32.45f);
        configureIconPath.cubicTo(10.85f, 33.08f, 10.77f, 34.07f, 10.34f, 34.63f);
        configureIconPath.lineTo(8.64f, 36.91f);
        configureIconPath.cubicTo(8.21f, 37.48f, 8.1f, 38.26f, 8.41f, 38.63f);
        configureIconPath.cubicTo(8.71f, 39.01f, 9.58f, 39.93f, 9.58f, 39.94f);
        configureIconPath.cubicTo(9.58f, 39.94f, 9.88f, 40.21f, 10.23f, 40.53f);
        configureIconPath.cubicTo(10.58f, 40.86f, 12.03f, 41.31f, 12.6f, 40.88f);
        configureIconPath.lineTo(14.88f, 39.17f);
        configureIconPath.cubicTo(15.45f, 38.75f, 16.43f, 38.66f, 17.07f, 39.0f);
        configureIconPath.lineTo(19.63f, 40.05f);
        configureIconPath.cubicTo(20.31f, 40.27f, 20.95f, 41.02f, 21.05f, 41.73f);
        configureIconPath.lineTo(21.45f, 44.55f);
        configureIconPath.cubicTo(21.55f, 45.26f, 22.21f, 45.9f, 22.92f, 45.97f);
        configureIconPath.cubicTo(22.92f, 45.97f, 23.37f, 46.02f, 24.26f, 46.02f);
        configureIconPath.cubicTo(25.15f, 46.02f, 25.59f, 45.97f, 25.59f, 45.97f);
        configureIconPath.cubicTo(26.30f, 45.90f, 26.96f, 45.26f, 27.06f, 44.55f);
        configureIconPath.lineTo(27.46f, 41.73f);
        configureIconPath.cubicTo(27.56f, 41.03f, 28.20f, 40.27f, 28.88f, 40.05f);
        configureIconPath.lineTo(31.44f, 38.99f);
        configureIconPath.cubicTo(32.07f, 38.66f, 33.06f, 38.74f, 33.63f, 39.17f);
        configureIconPath.lineTo(35.91f, 40.88f);
        configureIconPath.cubicTo(36.48f, 41.31f, 37.39f, 41.28f, 37.92f, 40.8f);
        configureIconPath.lineTo(39.8f, 38.93f);
        configureIconPath.cubicTo(40.27f, 38.39f, 40.3f, 37.48f, 39.88f, 36.91f);
        configureIconPath.lineTo(38.16f, 34.63f);
        configureIconPath.cubicTo(37.74f, 34.07f, 37.66f, 33.08f, 37.99f, 32.45f);
        configureIconPath.lineTo(39.04f, 29.89f);
        configureIconPath.cubicTo(39.26f, 29.21f, 40.02f, 28.57f, 40.73f, 28.47f);
        configureIconPath.lineTo(43.54f, 28.07f);
        configureIconPath.cubicTo(44.25f, 27.96f, 44.89f, 27.30f, 44.97f, 26.59f);
        configureIconPath.cubicTo(44.97f, 26.59f, 45.01f, 26.15f, 45.01f, 25.26f);
        configureIconPath.cubicTo(45.01f, 24.37f, 44.97f, 23.93f, 44.97f, 23.93f);
        configureIconPath.cubicTo(44.89f, 23.22f, 44.25f, 22.55f, 43.54f, 22.45f);
        configureIconPath.lineTo(40.73f, 22.05f);
        configureIconPath.close();
        configureIconPath.moveTo(24.26f, 30.45f);
        configureIconPath.cubicTo(21.39f, 30.45f, 19.07f, 28.12f, 19.07f, 25.26f);
        configureIconPath.cubicTo(19.07f, 22.39f, 21.63f, 20.5f, 24.5f, 20.5f);
        configureIconPath.cubicTo(27.37f, 20.5f, 29.45f, 22.39f, 29.45f, 25.26f);
        configureIconPath.cubicTo(29.45f, 28.12f, 27.12f, 30.45f, 24.26f, 30.45f);
        configureIconPath.close();
        Paint configureIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The stroke width is in design units and is scaled by the canvas, so a 1-unit line
        // becomes 2 px when the icon is drawn twice as large.
        configureIconPaint.setStrokeWidth(1.0f);

        targetCanvas.save();
        configureIconPaint.setStyle(Paint.Style.STROKE);
        configureIconPaint.setColor(color);
        targetCanvas.drawPath(configureIconPath, configureIconPaint);
        targetCanvas.restore();


        targetCanvas.restore();
        }


    //// Ondago Pin Drawing
    public static void drawOndagoPin(Canvas canvas,
                                     boolean showLetters,
                                     float pinRotation) {
        // Passes the 200 x 300 design rectangle as the target, so the pin is drawn at its native
        // size with scale 1.
        drawOndagoPin(canvas, new RectF(0.f, 0.f, 200.f, 300.f), ResizingBehavior.AspectFit, showLetters, pinRotation);
    }

    public static void drawOndagoPin(Canvas canvas,
                                     RectF targetFrame,
                                     ResizingBehavior behaviour,
                                     boolean showLetters,
                                     float pinRotation) {
        Stack stack = new Stack<Matrix>();
        stack.push(new Matrix());

        // Almost pure white (0xFFFFFE), used only for the dial disc.
        int pinWhite = Color.argb(0xFF, 0xFF, 0xFF, 0xFE);

        //// Resize to Target Frame
        canvas.save();
        // Fits the 200 x 300 design into targetFrame. With AspectFit and target 0,0,100,100, the
        // scales are 0.5 and 0.333; the smaller gives a 66.7 x 100 box centred at (50, 50), so the
        // left edge is 16.7 and both scale factors are 0.333.
        RectF resizedFrame = resizingBehaviorApply(behaviour, new RectF(0.f, 0.f, 200.f, 300.f), targetFrame);
        float resizedScaleX = resizedFrame.width() / 200.f;
        float resizedScaleY = resizedFrame.height() / 300.f;
        canvas.translate(new PointF(resizedFrame.left, resizedFrame.top).x, new PointF(resizedFrame.left, resizedFrame.top).y);
        canvas.scale(resizedScaleX, resizedScaleY);


        //// dial Drawing
        RectF dialRect = new RectF(16.2f, 33.15f, 181.2f, 197.15f);
        Path dialPath = new Path();
        dialPath.addOval(dialRect, Path.Direction.CW);
        Paint dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dialPaint.setStyle(Paint.Style.FILL);
        dialPaint.setColor(pinWhite);
        canvas.drawPath(dialPath, dialPaint);


        //// needle Drawing
        canvas.save();
        // Moves the origin to the dial centre, so the needle rotates about the middle of the disc
        // instead of the canvas corner.
        canvas.translate(98.7f, 115.15f);
        ((Matrix) stack.peek()).postTranslate(98.7f, 115.15f);
        // On Android a positive rotate turns clockwise on screen, so the negation makes a positive
        // pinRotation turn the needle counter-clockwise: pinRotation 90 turns it a quarter turn
        // that way.
        canvas.rotate(-pinRotation);
        ((Matrix) stack.peek()).postRotate(-pinRotation);

        RectF needleRect = new RectF(-48.77f, -50.04f, 50.43f, 48.91f);
        Path needlePath = new Path();
        // The small round subpath is traced clockwise on screen and the diamond after it
        // counter-clockwise. With the default winding fill, this leaves a round hole in the needle
        // at the pivot.
        needlePath.moveTo(5.36f, 3.96f);
        needlePath.cubicTo(2.86f, 6.45f, -1.2f, 6.45f, -3.7f, 3.95f);
        needlePath.cubicTo(-6.2f, 1.46f, -6.21f, -2.59f, -3.7f, -5.08f);
        needlePath.cubicTo(-1.19f, -7.58f, 2.86f, -7.58f, 5.36f, -5.08f);
        needlePath.cubicTo(7.86f, -2.59f, 7.86f, 1.46f, 5.36f, 3.96f);
        needlePath.close();
        needlePath.moveTo(-9.61f, -10.97f);
        // The diamond's tips are at (-48.77, 48.91) and (50.43, -50.04), so with pinRotation 0 the
        // needle lies on a diagonal from lower left to upper right, close to 45 degrees.
        needlePath.lineTo(-48.77f, 48.91f);
        needlePath.lineTo(11.27f, 9.85f);
        needlePath.lineTo(50.43f, -50.04f);
        needlePath.lineTo(-9.61f, -10.97f);
        needlePath.close();
        Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needlePaint.setStyle(Paint.Style.FILL);
        needlePaint.setColor(ondagoBlue);
        canvas.drawPath(needlePath, needlePaint);
        // Ends the rotation before the letters and outline, so pinRotation turns only the needle.
        canvas.restore();


        // With showLetters false the N and S shapes are skipped, and the dial, needle and outline
        // are drawn the same as before.
        if (showLetters) {
            //// N letter Drawing
            RectF nLetterRect = new RectF(85.06f, 49.99f, 113.57f, 78.46f);
            Path nLetterPath = new Path();
            nLetterPath.moveTo(85.06f, 49.99f);
            nLetterPath.lineTo(92.48f, 49.99f);
            nLetterPath.lineTo(106.07f, 67.4f);
            nLetterPath.lineTo(106.15f, 67.4f);
            nLetterPath.lineTo(106.15f, 49.99f);
            nLetterPath.lineTo(113.57f, 49.99f);
            nLetterPath.lineTo(113.57f, 78.46f);
            nLetterPath.lineTo(106.15f, 78.46f);
            nLetterPath.lineTo(92.56f, 61.02f);
            nLetterPath.lineTo(92.48f, 61.02f);
            nLetterPath.lineTo(92.48f, 78.46f);
            nLetterPath.lineTo(85.06f, 78.46f);
            nLetterPath.lineTo(85.06f, 49.99f);
            nLetterPath.close();
            Paint nLetterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            nLetterPaint.setStyle(Paint.Style.FILL);
            nLetterPaint.setColor(ondagoBlue);
            canvas.drawPath(nLetterPath, nLetterPaint);


            //// S letter Drawing
            RectF sLetterRect = new RectF(88.77f, 153.1f, 109.86f, 183.09f);
            Path sLetterPath = new Path();
            sLetterPath.moveTo(105.73f, 161.18f);
            sLetterPath.cubicTo(104.37f, 160.04f, 102.63f, 159.29f, 100.81f, 159.29f);
            sLetterPath.cubicTo(99.45f, 159.29f, 97.63f, 160.09f, 97.63f, 161.68f);
            sLetterPath.cubicTo(97.63f, 163.33f, 99.64f, 163.98f, 100.92f, 164.39f);
            sLetterPath.lineTo(102.82f, 164.95f);
            sLetterPath.cubicTo(106.79f, 166.13f, 109.86f, 168.13f, 109.86f, 172.73f);
            sLetterPath.cubicTo(109.86f, 175.57f, 109.18f, 178.48f, 106.91f, 180.41f);
            sLetterPath.cubicTo(104.67f, 182.29f, 101.68f, 183.09f, 98.81f, 183.09f);
            sLetterPath.cubicTo(95.21f, 183.09f, 91.69f, 181.88f, 88.77f, 179.84f);
            sLetterPath.lineTo(91.95f, 173.87f);
            sLetterPath.cubicTo(93.81f, 175.5f, 96.0f, 176.82f, 98.54f, 176.82f);
            sLetterPath.cubicTo(100.28f, 176.82f, 102.13f, 175.94f, 102.13f, 173.95f);
            sLetterPath.cubicTo(102.13f, 171.87f, 99.22f, 171.15f, 97.63f, 170.7f);
            sLetterPath.cubicTo(92.97f, 169.38f, 89.91f, 168.16f, 89.91f, 162.66f);
            sLetterPath.cubicTo(89.91f, 156.87f, 94.03f, 153.1f, 99.75f, 153.1f);
            sLetterPath.cubicTo(102.63f, 153.1f, 106.15f, 154.01f, 108.68f, 155.44f);
            sLetterPath.lineTo(105.73f, 161.18f);
            sLetterPath.close();
            Paint sLetterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sLetterPaint.setStyle(Paint.Style.FILL);
            sLetterPaint.setColor(ondagoBlue);
            canvas.drawPath(sLetterPath, sLetterPaint);
        }


        //// pin outline Drawing
        RectF pinOutlineRect = new RectF(8.98f, 24.26f, 190.09f, 276.02f);
        Path pinOutlinePath = new Path();
        // The inner circle runs clockwise on screen and the outer shape that ends in the point
        // counter-clockwise. The default winding fill therefore paints only the ring and the
        // point, and the dial shows through the middle.
        pinOutlinePath.moveTo(99.53f, 39.4f);
        pinOutlinePath.cubicTo(141.1f, 39.4f, 174.91f, 73.12f, 174.91f, 114.58f);
        pinOutlinePath.cubicTo(174.91f, 156.04f, 141.1f, 189.77f, 99.53f, 189.77f);
        pinOutlinePath.cubicTo(57.97f, 189.77f, 24.15f, 156.04f, 24.15f, 114.58f);
        pinOutlinePath.cubicTo(24.15f, 73.12f, 57.97f, 39.4f, 99.53f, 39.4f);
        pinOutlinePath.close();
        pinOutlinePath.moveTo(190.09f, 114.58f);
        pinOutlinePath.cubicTo(190.09f, 64.78f, 149.46f, 24.26f, 99.53f, 24.26f);
        pinOutlinePath.cubicTo(49.6f, 24.26f, 8.98f, 64.78f, 8.98f, 114.58f);
        pinOutlinePath.cubicTo(8.98f, 133.12f, 14.61f, 150.37f, 24.26f, 164.73f);
        // The point of the pin, at (99.63, 276.02), near the bottom of the 300-unit design. With
        // AspectFit it lands at the bottom centre of the resized frame.
        pinOutlinePath.lineTo(99.63f, 276.02f);
        pinOutlinePath.lineTo(173.82f, 166.14f);
        pinOutlinePath.cubicTo(184.06f, 151.51f, 190.09f, 133.74f, 190.09f, 114.58f);
        pinOutlinePath.close();
        Paint pinOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pinOutlinePaint.setStyle(Paint.Style.FILL);
        // Drawn last, so the ring covers the edge of the dial disc drawn first.
        pinOutlinePaint.setColor(ondagoGreen);
        canvas.drawPath(pinOutlinePath, pinOutlinePaint);

        canvas.restore();
    }


    //// ProgressBar drawing
    public static void drawProgressBar(Canvas canvas,
                                       RectF rect,
                                       int backgroundColor,
                                       int borderColor,
                                       int progressColor,
                                       float progressWidth){

        // All three are fixed pixel values. The bar is always 15 px tall with 5 px corners,
        // whatever rect's height.
        float cornerRadius = 5f;
        float offsetW = 6f;
        float heightDiff = 15f;

        // A fill is drawn only when progressWidth is more than 6. A value of 6 draws no fill; 6.5
        // draws a 6.5 px fill whose 5 px corner radius is reduced to fit.
        boolean hasProgress = (progressWidth > offsetW) ? true : false;

        //// Progressbar background
        RectF RoundedProgressBackgroundRect = new RectF(rect.left + offsetW, rect.top + 5f, rect.right - 4f, rect.top + heightDiff + 5f);
        Path RoundedProgressBackgroundPath = new Path();
        RoundedProgressBackgroundPath.addRoundRect(RoundedProgressBackgroundRect, cornerRadius, cornerRadius, Path.Direction.CW);
        Paint RoundedProgressBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RoundedProgressBackgroundPaint.setStyle(Paint.Style.FILL);
        RoundedProgressBackgroundPaint.setColor(backgroundColor);
        canvas.drawPath(RoundedProgressBackgroundPath, RoundedProgressBackgroundPaint);


        if(hasProgress) {

            //// Progress fill
            RectF ColoredRect = new RectF(rect.left + offsetW, rect.top + 5f, Math.min(rect.left + progressWidth + offsetW, rect.right - 4f), rect.top + heightDiff + 5f);
            // The fill is placed from rect with the track's insets. progressWidth is a width in
            // pixels, not a fraction, and the fill's right end is capped at the track's, rect.right
            // - 4. Example: rect 0,0,200,30 gives a track from 6 to 196, and a progressWidth of 95
            // fills from 6 to 101.
            Path ColoredRectPath = new Path();
            ColoredRectPath.addRoundRect(ColoredRect, cornerRadius, cornerRadius, Path.Direction.CW);
            Paint ColoredRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ColoredRectPaint.setStyle(Paint.Style.FILL);
            ColoredRectPaint.setColor(progressColor);
            canvas.drawPath(ColoredRectPath, ColoredRectPaint);
        }

        //// Rounded Border
        RectF RoundedBorderRect = new RectF(rect.left + offsetW, rect.top + 5f, rect.right - 4f, rect.top + heightDiff + 5f);
        Path RoundedBorderPath = new Path();
        RoundedBorderPath.addRoundRect(RoundedBorderRect, cornerRadius, cornerRadius, Path.Direction.CW);
        Paint RoundedBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RoundedBorderPaint.setStrokeWidth(1f);
        RoundedBorderPaint.setStrokeMiter(10.f);

        canvas.save();
        RoundedBorderPaint.setStyle(Paint.Style.STROKE);
        RoundedBorderPaint.setColor(borderColor);
        canvas.drawPath(RoundedBorderPath, RoundedBorderPaint);
        canvas.restore();
    }

    //// ActivityIndicator drawing
    public static void drawActivityIndicator(Canvas canvas,
                                             RectF frame,
                                             float indicatorRotation){
        Stack stack = new Stack<Matrix>();
        stack.push(new Matrix());

        //// Rectangle Drawing
        RectF RectangleRect = new RectF(frame.left + (float)Math.floor(((frame.width() - 74.17f) * 0.50511f - 0.02f))+0.52f, frame.top + (float)Math.floor(((frame.height() - 84f) * 0.47244f + 0.19f))+0.31f, frame.left + (float)Math.floor(((frame.width() - 74.17f) * 0.50511f - 0.02f))+0.52f + 74.17f, frame.top + (float)Math.floor(((frame.height() - 84f) * 0.47244f + 0.19f))+0.31f + 84f);
        Path RectanglePath = new Path();
        // A thick curved band placed by fractions of frame. The outer curve runs from (0.11, 0.20)
        // around the right side to (0.11, 0.79), and the inner curve runs back, leaving the band
        // open on the left.
        RectanglePath.moveTo(frame.left + frame.width()*0.11073f, frame.top + frame.height()*0.20121f);
        RectanglePath.cubicTo(frame.left + frame.width()*0.26767f, frame.top + frame.height()*0.00594f, frame.left + frame.width()*0.54653f, frame.top + frame.height()*-0.01953f, frame.left + frame.width()*0.73358f, frame.top + frame.height()*0.14432f);
        RectanglePath.cubicTo(frame.left + frame.width()*0.92062f, frame.top + frame.height()*0.30817f, frame.left + frame.width()*0.94502f, frame.top + frame.height()*0.59929f, frame.left + frame.width()*0.78807f, frame.top + frame.height()*0.79455f);
        RectanglePath.cubicTo(frame.left + frame.width()*0.63112f, frame.top + frame.height()*0.98982f, frame.left + frame.width()*0.35226f, frame.top + frame.height()*1.01529f, frame.left + frame.width()*0.16522f, frame.top + frame.height()*0.85144f);
        RectanglePath.cubicTo(frame.left + frame.width()*0.14550f, frame.top + frame.height()*0.83417f, frame.left + frame.width()*0.12727f, frame.top + frame.height()*0.81513f, frame.left + frame.width()*0.11073f, frame.top + frame.height()*0.79455f);
        RectanglePath.lineTo(frame.left + frame.width()*0.15104f, frame.top + frame.height()*0.75923f);
        RectanglePath.cubicTo(frame.left + frame.width()*0.16562f, frame.top + frame.height()*0.77737f, frame.left + frame.width()*0.18168f, frame.top + frame.height()*0.79413f, frame.left + frame.width()*0.19905f, frame.top + frame.height()*0.80935f);
        RectanglePath.cubicTo(frame.left + frame.width()*0.36383f, frame.top + frame.height()*0.95369f, frame.left + frame.width()*0.60949f, frame.top + frame.height()*0.93125f, frame.left + frame.width()*0.74775f, frame.top + frame.height()*0.75923f);
        RectanglePath.cubicTo(frame.left + frame.width()*0.88602f, frame.top + frame.height()*0.58721f, frame.left + frame.width()*0.86452f, frame.top + frame.height()*0.33075f, frame.left + frame.width()*0.69975f, frame.top + frame.height()*0.18641f);
        RectanglePath.cubicTo(frame.left + frame.width()*0.53497f, frame.top + frame.height()*0.04207f, frame.left + frame.width()*0.28931f, frame.top + frame.height()*0.06451f, frame.left + frame.width()*0.15104f, frame.top + frame.height()*0.23653f);
        RectanglePath.lineTo(frame.left + frame.width()*0.11073f, frame.top + frame.height()*0.20121f);
        RectanglePath.close();
        Paint RectanglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectanglePaint.setStyle(Paint.Style.FILL);
        RectanglePaint.setColor(ondagoPaleGray);
        canvas.drawPath(RectanglePath, RectanglePaint);


        canvas.save();
        // Moves the origin to about the centre of frame. No scale is applied, so the needle below
        // keeps a fixed size of about 34 x 35 px whatever frame's size.
        canvas.translate(frame.left + frame.width()*0.48547f, frame.top + frame.height()*0.50975f);
        // A positive indicatorRotation turns the needle counter-clockwise on screen, because
        // Android's rotate is clockwise for positive angles.
        canvas.rotate(-indicatorRotation);
        ((Matrix) stack.peek()).postRotate(-indicatorRotation);

        //// Shape 2 Drawing
        RectF Shape2Rect = new RectF(-16.88f, -17.39f, 16.88f, 17.39f);
        Path Shape2Path = new Path();
        // The same construction as the pin's needle at a smaller size. The round subpath winds
        // against the diamond, so the default fill leaves a hole at the pivot.
        Shape2Path.moveTo(1.54f, 1.59f);
        Shape2Path.cubicTo(0.69f, 2.47f, -0.69f, 2.46f, -1.54f, 1.59f);
        Shape2Path.cubicTo(-2.39f, 0.71f, -2.39f, -0.71f, -1.54f, -1.59f);
        Shape2Path.cubicTo(-0.69f, -2.47f, 0.69f, -2.47f, 1.54f, -1.59f);
        Shape2Path.cubicTo(2.39f, -0.71f, 2.39f, 0.71f, 1.54f, 1.59f);
        Shape2Path.close();
        Shape2Path.moveTo(-3.55f, -3.66f);
        Shape2Path.lineTo(-16.88f, 17.39f);
        Shape2Path.lineTo(3.55f, 3.66f);
        Shape2Path.lineTo(16.88f, -17.39f);
        Shape2Path.lineTo(-3.55f, -3.66f);
        Shape2Path.close();
        Paint Shape2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Shape2Paint.setStyle(Paint.Style.FILL);
        Shape2Paint.setColor(ondagoPaleGray);
        canvas.drawPath(Shape2Path, Shape2Paint);
        // Undoes the translate and rotate, so a caller drawing after this is not offset or turned.
        canvas.restore();

    }

    //// GPS Signal Icon Drawing
    public static void drawGPSSignalIndicator(Canvas canvas,
                                              int greenColor,
                                              int yellowColor,
                                              int orangeColor,
                                              int redColor,
                                              int greyColor,
                                              float indicatorRotation){
        // Passes the 50 x 14 design rectangle as the target, so the badge is drawn at its native
        // size in pixels.
        drawGPSSignalIndicator(canvas, new RectF(0.f, 0.f, 50.f, 14.f), ResizingBehavior.AspectFit, greenColor, yellowColor, orangeColor, redColor, greyColor, indicatorRotation);
    }

    public static void drawGPSSignalIndicator(Canvas canvas,
                                              RectF targetFrame,
                                              ResizingBehavior behaviour,
                                              int greenColor,
                                              int yellowColor,
                                              int orangeColor,
                                              int redColor,
                                              int greyColor,
                                              float indicatorRotation){
        Stack stack = new Stack<Matrix>();
        stack.push(new Matrix());

        // Alpha 0xCC is 204 of 255, about 80 percent opaque, for the white arc and the gray
        // backdrop.
        int white_08 = Color.argb(0xCC, 0xFF, 0xFF, 0xFF);
        int grey_08 = Color.argb(0xCC, 0x80, 0x80, 0x80);

        //// Resize to Target Frame
        canvas.save();
        // With AspectFit and target 0,0,100,40, the scales are 2 and 2.857. The smaller, 2, gives
        // a 100 x 28 box centred at (50, 20), so the badge spans 0,6,100,34 and both scale factors
        // are 2.
        RectF resizedFrame = OndagoUI.resizingBehaviorApply(behaviour, new RectF(0.f, 0.f, 50.f, 14.f), targetFrame);
        float resizedScaleX = resizedFrame.width() / 50.f;
        float resizedScaleY = resizedFrame.height() / 14.f;
        canvas.translate(new PointF(resizedFrame.left, resizedFrame.top).x, new PointF(resizedFrame.left, resizedFrame.top).y);
        canvas.scale(resizedScaleX, resizedScaleY);


        //// rectangle Drawing
        RectF rectangleRect = new RectF(0, 0, 50, 14);
        Path rectanglePath = new Path();
        // The rounded backdrop covers the whole 50 x 14 design with 4-unit corners, which are
        // scaled by the canvas along with everything else.
        rectanglePath.addRoundRect(rectangleRect, 4, 4, Path.Direction.CW);
        Paint rectanglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectanglePaint.setStyle(Paint.Style.FILL);
        rectanglePaint.setColor(grey_08);
        canvas.drawPath(rectanglePath, rectanglePaint);


        //// GPS label Drawing
        RectF gPSLabelRect = new RectF(5f, 2f, 25f, 13f);
        TextPaint gPSLabelPaint = new TextPaint();
        gPSLabelPaint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
        Typeface gPSLabelFont = Typeface.createFromAsset(context.getAssets(),
                "Roboto-Bold.ttf");
        gPSLabelPaint.setTypeface(gPSLabelFont);
        gPSLabelPaint.setTextSize(10);
        StaticLayout gPSLabelStaticLayout =
                new StaticLayout("GPS", gPSLabelPaint, (int) gPSLabelRect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        canvas.save();
        canvas.clipRect(gPSLabelRect);
        canvas.translate(gPSLabelRect.left, gPSLabelRect.top + (gPSLabelRect.height() - gPSLabelStaticLayout.getHeight()) / 2);
        gPSLabelStaticLayout.draw(canvas);
        canvas.restore();


        //// SignalIndicatorTest Drawing
        {
            canvas.save();
            // The arc centre is at (38, 7), on the right of the badge, beside the text. Rotation
            // is applied about this point.
            canvas.translate(38, 7);
            ((Matrix) stack.peek()).postTranslate(38f, 7f);
            canvas.rotate(-indicatorRotation);
            ((Matrix) stack.peek()).postRotate(-indicatorRotation);


            //// DesiredArc Drawing
            RectF desiredArcRect = new RectF(-5, -5, 5, 5);
            Path desiredArcPath = new Path();
            // Android measures arc angles clockwise from 3 o'clock. The arc therefore starts at
            // -140 degrees, up and to the left, sweeps 307 degrees clockwise and ends at 167
            // degrees, just below 9 o'clock, leaving a 53 degree gap that turns with
            // indicatorRotation.
            desiredArcPath.addArc(desiredArcRect, -140f, 307f);
            Paint desiredArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            desiredArcPaint.setStrokeWidth(1f);
            desiredArcPaint.setStrokeMiter(10.f);

            canvas.save();
            desiredArcPaint.setStyle(Paint.Style.STROKE);
            desiredArcPaint.setColor(white_08);
            canvas.drawPath(desiredArcPath, desiredArcPaint);
            canvas.restore();
            // Pops the translate and rotate made for the arc. The next restore pops the resize.
            canvas.restore();
        }


        canvas.restore();
    }


    //// Generated Images
    public static Bitmap imageOfShareLocationIcon(int color) {
        // A new bitmap on every call. ARGB_8888 pixels start fully transparent, so only the icon's
        // strokes and fills are visible when it is shown.
        Bitmap bitmap =
                Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Goes through the short overload, whose design rectangle matches the 50 x 50 bitmap, so
        // the icon fills it at scale 1.
        drawShareLocationIcon(canvas, color);

        return bitmap;
    }

    public static Bitmap imageOfNotAllowedIcon(int color) {
        Bitmap bitmap =
                Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // drawNotAllowedIcon has no resize step, and its coordinates were laid out within 50
        // units, so it fits this bitmap exactly.
        drawNotAllowedIcon(canvas, color);

        return bitmap;
    }

    public static Bitmap imageOfConfigureIcon(int color) {
        Bitmap bitmap =
                Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The short overload uses a 50 x 50 design rectangle that equals the bitmap size, so no
        // scaling happens.
        drawConfigureIcon(canvas, color);

        return bitmap;
    }


    //// Resizing Behavior
    public static RectF resizingBehaviorApply(ResizingBehavior behavior, RectF rect, RectF target) {
        // If target is null, the equals test is false and the null test returns rect. An equal
        // target also returns rect itself, not a copy, so a caller who changes the result changes
        // its own argument.
        if (rect.equals(target) || target == null) {
            return rect;
        }

        // Stretch returns the target object unchanged, so the design's aspect ratio is dropped and
        // the callers' separate x and y scale factors differ.
        if (behavior == ResizingBehavior.Stretch) {
            return target;
        }

        PointF scales = new PointF();
        // abs keeps both scale factors positive even if a rectangle has left greater than right,
        // or top greater than bottom.
        scales.x = Math.abs(target.width()/rect.width());
        scales.y = Math.abs(target.height()/rect.height());


        float scale = 0.0f;

        // AspectFit takes the smaller scale so the whole design fits: rect 50 x 50 in target 100 x
        // 40 gives scale 0.8. AspectFill takes the larger, 2, so the design covers the target and
        // overflows it. Center keeps 1.
        switch(behavior) {
            case AspectFit:
                scale = Math.min(scales.x, scales.y);
                break;
            case AspectFill:
                scale = Math.max(scales.x, scales.y);
                break;
            case Center:
                scale = 1.0f;
                break;
            default:
                break;
        }

        // The design's size after scaling: 50 x 50 at scale 0.8 is 40 x 40.
        PointF size = new PointF(
                Math.abs(rect.width() * scale), Math.abs(rect.height() * scale));

        // Starts from a zero-size rectangle at the target's centre and grows it by half the size
        // on each side. Target 0,0,100,40 with size 40 x 40 gives 30,0,70,40.
        RectF newRect = new RectF(target.centerX(), target.centerY(), target.centerX(), target.centerY());
        newRect.inset(-size.x / 2, -size.y / 2);

        return newRect;
    }
}
