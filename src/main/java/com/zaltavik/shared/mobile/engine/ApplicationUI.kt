/*
 * Draws vector artwork onto an Android Canvas: a translucent seal with a title, two promotion
 * cards with centered lines of text, a rounded button, a map pin and a spinner that each carry a
 * rotatable compass needle, a progress bar, a GPS badge, and three small icons that the imageOf
 * methods render into 50×50 bitmaps. Every shape is a Path computed either from fractions of a
 * frame or from a fixed design box. Icons with a design box go through resizingBehaviorApply, then
 * a translate and a scale inside save/restore, so the caller's canvas state comes back unchanged.
 * The only shared state is the public color fields set in init. Text drawing needs
 * ApplicationEx.sharedInstance() to supply its fonts.
 */
package com.zaltavik.shared.mobile.engine

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout.Alignment
import android.text.StaticLayout
import android.text.TextPaint
import com.zaltavik.shared.mobile.application.ApplicationEx
import com.zaltavik.shared.mobile.engine.ui.PaintCodeColor
import java.util.Stack

//
// This class defines Application UI elements such as
// GPS Indicator, Progress Bar, Activity Indicator,
// Actions Icons, etc..
//
object ApplicationUI {

    //
    // StyleKit Colors
    //
    var ondagoBlue: Int = 0
    /**
     * These colors start at 0, which is fully transparent, and get their real values in the init
     * block at the end of the object. That block runs when the object is first initialized, before
     * any caller can read them. They are public vars, so other code may reassign them.
     * drawOndagoPin and drawActivityIndicator read ondagoBlue, ondagoGreen and ondagoPaleGray
     * afresh on every call, so a new value shows on the next draw.
     */
    var ondagoGreen: Int = 0
    var ondagoPaleGray: Int = 0
    var gpsBarActiveColor: Int = 0
    var gpsBarInactiveColor: Int = 0
    var gpsBarBadSignalColor: Int = 0
    var actionIconColor: Int = 0

    //
    // Resizing Behavior
    //
    // The ResizingBehavior enum defines the cropping and positioning behavior of drawings when their target rectangle
    // does not match the default rectangle.
    enum class ResizingBehavior {
        /**
         * Worked through resizingBehaviorApply with a 50×50 design box and a 100×60 target,
         * AspectFit scales by min(2, 1.2) = 1.2. It returns the 60×60 rect 20,0,80,60, so the
         * whole drawing is visible, with empty bands to the left and right.
         */
        AspectFit,      //!< The content is proportionally resized to fit into the target rectangle.
        /**
         * In the same example the scale is max(2, 1.2) = 2. That gives a 100×100 rect at
         * 0,−20,100,80, so 20 units spill past the target at the top and at the bottom unless the
         * caller clips.
         */
        AspectFill,     //!< The content is proportionally resized to completely fill the target rectangle.
        /**
         * This case is handled before any scale is computed: resizingBehaviorApply returns the
         * target itself. In the example callers then scale x by 2 and y by 1.2, which changes the
         * drawing's aspect ratio.
         */
        Stretch,        //!< The content is stretched to match the entire target rectangle.
        /**
         * The scale stays 1 and the design box is only moved to the target's center: 25,5,75,55 in
         * the example. A target smaller than the design box lets the drawing overflow it.
         */
        Center          //!< The content is centered in the target rectangle, but it is NOT resized.
    }

    //
    // Canvas Drawings
    //
    fun drawGoPremiumStar(canvas: Canvas, frame: RectF, goPremiumTitle: String, goPremiumSize: Float) {
        //// Color Declarations
        val starRed = Color.argb(0xff, 0xe0, 0x50, 0x10)
        // starGrey, grey and whiteLogo are all opaque white, and starBox differs from them only in
        // its last two channels. starRed is the only other color, and it fills both the serrated
        // seal and the disc behind the title.
        val starGrey = Color.argb(0xff, 255, 255, 255)
        val starBox = Color.argb(0xff, 0xfe, 0xfe, 0xfe)
        val grey = Color.argb(0xff, 255, 255, 255)
        val whiteLogo = Color.argb(0xff, 255, 255, 255)
        // The title size scales linearly with goPremiumSize against a reference of 454:
        // goPremiumSize 454 gives 34 and 227 gives 17. It never looks at the frame, so a caller
        // has to keep goPremiumSize in step with the frame for the title to fit its box.
        val goPremiumTitleFontSize: Float = 34.0f * goPremiumSize / 454.0f

        //// starGroup
        canvas.saveLayerAlpha(null, 0xd9, Canvas.ALL_SAVE_FLAG)
        // The layer opened just above has null bounds and alpha 0xd9, which is 217 of 255 or about
        // 85%. Everything drawn until the matching restore goes into that layer and is then
        // blended onto the canvas at that opacity as a whole, so shapes inside do not show through
        // one another. This save is the second level. The two restores at the end of the method
        // pop it first and then the layer.
        canvas.save()

        //// Star frame
        val backgroundBox = RectF(
            frame.left, frame.top,
            frame.right, frame.top + Math.floor((frame.height() + 0.5f).toDouble())
                .toFloat()
        )
        val adsKitBox = RectF(
            backgroundBox.left, backgroundBox.top,
            backgroundBox.left + Math.floor((backgroundBox.width() + 0.5f).toDouble()).toFloat(),
            backgroundBox.top + Math.floor((backgroundBox.height() + 0.5f).toDouble()).toFloat()
        )

        //// Star
        val starPath = Path()
        // backgroundBox, built above, keeps the frame's left, top and right edges and rounds only
        // the height with floor(h + 0.5). A frame 120.4 tall gives 120 and one 120.6 tall gives
        // 121. Every seal coordinate is backgroundBox.left or top plus a fixed fraction of its
        // width or height, so the seal stretches into an ellipse when the frame is not square.
        starPath.moveTo(
            backgroundBox.left + backgroundBox.width() * 0.50000f, backgroundBox.top + backgroundBox.height() * 0.89711f
        )
        // The first contour is a circle built from four cubic quarter arcs, running from the
        // bottom point (0.5, 0.89711) to the left, the top, the right and back. Its radius is
        // 0.39711 of the box, about 79.4 units on a 200-wide box. Each control point lies 0.21897
        // from its end point, about 0.55 of the radius, which is the usual factor for
        // approximating a quarter circle with one cubic.
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.28103f,
            backgroundBox.top + backgroundBox.height() * 0.89711f,
            backgroundBox.left + backgroundBox.width() * 0.10289f,
            backgroundBox.top + backgroundBox.height() * 0.71897f,
            backgroundBox.left + backgroundBox.width() * 0.10289f,
            backgroundBox.top + backgroundBox.height() * 0.50000f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.10289f,
            backgroundBox.top + backgroundBox.height() * 0.28103f,
            backgroundBox.left + backgroundBox.width() * 0.28103f,
            backgroundBox.top + backgroundBox.height() * 0.10289f,
            backgroundBox.left + backgroundBox.width() * 0.50000f,
            backgroundBox.top + backgroundBox.height() * 0.10289f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.71897f,
            backgroundBox.top + backgroundBox.height() * 0.10289f,
            backgroundBox.left + backgroundBox.width() * 0.89711f,
            backgroundBox.top + backgroundBox.height() * 0.28103f,
            backgroundBox.left + backgroundBox.width() * 0.89711f,
            backgroundBox.top + backgroundBox.height() * 0.50000f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.89711f,
            backgroundBox.top + backgroundBox.height() * 0.71897f,
            backgroundBox.left + backgroundBox.width() * 0.71897f,
            backgroundBox.top + backgroundBox.height() * 0.89711f,
            backgroundBox.left + backgroundBox.width() * 0.50000f,
            backgroundBox.top + backgroundBox.height() * 0.89711f
        )
        // Closing here ends the circle, so the next moveTo begins a separate contour in the same
        // Path. The single drawPath call below paints both contours together.
        starPath.close()
        // The second contour is the serrated rim. It starts beside the right-hand point, touches
        // the box edges exactly at x = 1, y = 0, x = 0 and y = 1, and runs right, top, left,
        // bottom. Its 32 points lie about 0.50 of the width from the center and 11.25° apart, with
        // notches about 0.43 from the center between them. Each flank between a point and a notch
        // is one or two cubics.
        starPath.moveTo(
            backgroundBox.left + backgroundBox.width() * 0.92750f, backgroundBox.top + backgroundBox.height() * 0.54211f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.95200f,
            backgroundBox.top + backgroundBox.height() * 0.52787f,
            backgroundBox.left + backgroundBox.width() * 0.97531f,
            backgroundBox.top + backgroundBox.height() * 0.51434f,
            backgroundBox.left + backgroundBox.width(),
            backgroundBox.top + backgroundBox.height() * 0.49998f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.97492f,
            backgroundBox.top + backgroundBox.height() * 0.48543f,
            backgroundBox.left + backgroundBox.width() * 0.95157f,
            backgroundBox.top + backgroundBox.height() * 0.47186f,
            backgroundBox.left + backgroundBox.width() * 0.92752f,
            backgroundBox.top + backgroundBox.height() * 0.45791f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.94874f,
            backgroundBox.top + backgroundBox.height() * 0.43919f,
            backgroundBox.left + backgroundBox.width() * 0.96915f,
            backgroundBox.top + backgroundBox.height() * 0.42118f,
            backgroundBox.left + backgroundBox.width() * 0.99046f,
            backgroundBox.top + backgroundBox.height() * 0.40238f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.96287f,
            backgroundBox.top + backgroundBox.height() * 0.39296f,
            backgroundBox.left + backgroundBox.width() * 0.93740f,
            backgroundBox.top + backgroundBox.height() * 0.38428f,
            backgroundBox.left + backgroundBox.width() * 0.91105f,
            backgroundBox.top + backgroundBox.height() * 0.37529f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.92831f,
            backgroundBox.top + backgroundBox.height() * 0.35271f,
            backgroundBox.left + backgroundBox.width() * 0.94473f,
            backgroundBox.top + backgroundBox.height() * 0.33126f,
            backgroundBox.left + backgroundBox.width() * 0.96202f,
            backgroundBox.top + backgroundBox.height() * 0.30866f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.93337f,
            backgroundBox.top + backgroundBox.height() * 0.30481f,
            backgroundBox.left + backgroundBox.width() * 0.90661f,
            backgroundBox.top + backgroundBox.height() * 0.30120f,
            backgroundBox.left + backgroundBox.width() * 0.87886f,
            backgroundBox.top + backgroundBox.height() * 0.29748f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.89128f,
            backgroundBox.top + backgroundBox.height() * 0.27213f,
            backgroundBox.left + backgroundBox.width() * 0.90316f,
            backgroundBox.top + backgroundBox.height() * 0.24793f,
            backgroundBox.left + backgroundBox.width() * 0.91580f,
            backgroundBox.top + backgroundBox.height() * 0.22211f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.89089f,
            backgroundBox.top + backgroundBox.height() * 0.22380f,
            backgroundBox.left + backgroundBox.width() * 0.86793f,
            backgroundBox.top + backgroundBox.height() * 0.22543f,
            backgroundBox.left + backgroundBox.width() * 0.84494f,
            backgroundBox.top + backgroundBox.height() * 0.22688f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.83184f,
            backgroundBox.top + backgroundBox.height() * 0.22769f,
            backgroundBox.left + backgroundBox.width() * 0.83182f,
            backgroundBox.top + backgroundBox.height() * 0.22756f,
            backgroundBox.left + backgroundBox.width() * 0.83527f,
            backgroundBox.top + backgroundBox.height() * 0.21479f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.84130f,
            backgroundBox.top + backgroundBox.height() * 0.19240f,
            backgroundBox.left + backgroundBox.width() * 0.84731f,
            backgroundBox.top + backgroundBox.height() * 0.17004f,
            backgroundBox.left + backgroundBox.width() * 0.85370f,
            backgroundBox.top + backgroundBox.height() * 0.14630f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.83246f,
            backgroundBox.top + backgroundBox.height() * 0.15202f,
            backgroundBox.left + backgroundBox.width() * 0.81296f,
            backgroundBox.top + backgroundBox.height() * 0.15731f,
            backgroundBox.left + backgroundBox.width() * 0.79345f,
            backgroundBox.top + backgroundBox.height() * 0.16254f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.77151f,
            backgroundBox.top + backgroundBox.height() * 0.16841f,
            backgroundBox.left + backgroundBox.width() * 0.77186f,
            backgroundBox.top + backgroundBox.height() * 0.16841f,
            backgroundBox.left + backgroundBox.width() * 0.77391f,
            backgroundBox.top + backgroundBox.height() * 0.14504f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.77564f,
            backgroundBox.top + backgroundBox.height() * 0.12539f,
            backgroundBox.left + backgroundBox.width() * 0.77639f,
            backgroundBox.top + backgroundBox.height() * 0.10566f,
            backgroundBox.left + backgroundBox.width() * 0.77769f,
            backgroundBox.top + backgroundBox.height() * 0.08430f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.75178f,
            backgroundBox.top + backgroundBox.height() * 0.09700f,
            backgroundBox.left + backgroundBox.width() * 0.72779f,
            backgroundBox.top + backgroundBox.height() * 0.10878f,
            backgroundBox.left + backgroundBox.width() * 0.70258f,
            backgroundBox.top + backgroundBox.height() * 0.12116f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.69880f,
            backgroundBox.top + backgroundBox.height() * 0.09333f,
            backgroundBox.left + backgroundBox.width() * 0.69516f,
            backgroundBox.top + backgroundBox.height() * 0.06639f,
            backgroundBox.left + backgroundBox.width() * 0.69132f,
            backgroundBox.top + backgroundBox.height() * 0.03800f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.66833f,
            backgroundBox.top + backgroundBox.height() * 0.05558f,
            backgroundBox.left + backgroundBox.width() * 0.64684f,
            backgroundBox.top + backgroundBox.height() * 0.07204f,
            backgroundBox.left + backgroundBox.width() * 0.62469f,
            backgroundBox.top + backgroundBox.height() * 0.08897f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.61562f,
            backgroundBox.top + backgroundBox.height() * 0.06233f,
            backgroundBox.left + backgroundBox.width() * 0.60690f,
            backgroundBox.top + backgroundBox.height() * 0.03674f,
            backgroundBox.left + backgroundBox.width() * 0.59764f,
            backgroundBox.top + backgroundBox.height() * 0.00956f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.57864f,
            backgroundBox.top + backgroundBox.height() * 0.03107f,
            backgroundBox.left + backgroundBox.width() * 0.56064f,
            backgroundBox.top + backgroundBox.height() * 0.05145f,
            backgroundBox.left + backgroundBox.width() * 0.54209f,
            backgroundBox.top + backgroundBox.height() * 0.07248f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.52789f,
            backgroundBox.top + backgroundBox.height() * 0.04802f,
            backgroundBox.left + backgroundBox.width() * 0.51436f,
            backgroundBox.top + backgroundBox.height() * 0.02471f,
            backgroundBox.left + backgroundBox.width() * 0.50000f, backgroundBox.top
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.48543f,
            backgroundBox.top + backgroundBox.height() * 0.02508f,
            backgroundBox.left + backgroundBox.width() * 0.47186f,
            backgroundBox.top + backgroundBox.height() * 0.04843f,
            backgroundBox.left + backgroundBox.width() * 0.45791f,
            backgroundBox.top + backgroundBox.height() * 0.07246f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.43919f,
            backgroundBox.top + backgroundBox.height() * 0.05128f,
            backgroundBox.left + backgroundBox.width() * 0.42116f,
            backgroundBox.top + backgroundBox.height() * 0.03089f,
            backgroundBox.left + backgroundBox.width() * 0.40236f,
            backgroundBox.top + backgroundBox.height() * 0.00959f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.39296f,
            backgroundBox.top + backgroundBox.height() * 0.03713f,
            backgroundBox.left + backgroundBox.width() * 0.38428f,
            backgroundBox.top + backgroundBox.height() * 0.06260f,
            backgroundBox.left + backgroundBox.width() * 0.37529f,
            backgroundBox.top + backgroundBox.height() * 0.08895f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.35269f,
            backgroundBox.top + backgroundBox.height() * 0.07169f,
            backgroundBox.left + backgroundBox.width() * 0.33124f,
            backgroundBox.top + backgroundBox.height() * 0.05527f,
            backgroundBox.left + backgroundBox.width() * 0.30864f,
            backgroundBox.top + backgroundBox.height() * 0.03798f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.30481f,
            backgroundBox.top + backgroundBox.height() * 0.06663f,
            backgroundBox.left + backgroundBox.width() * 0.30120f,
            backgroundBox.top + backgroundBox.height() * 0.09339f,
            backgroundBox.left + backgroundBox.width() * 0.29748f,
            backgroundBox.top + backgroundBox.height() * 0.12114f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.27213f,
            backgroundBox.top + backgroundBox.height() * 0.10872f,
            backgroundBox.left + backgroundBox.width() * 0.24793f,
            backgroundBox.top + backgroundBox.height() * 0.09686f,
            backgroundBox.left + backgroundBox.width() * 0.22209f,
            backgroundBox.top + backgroundBox.height() * 0.08422f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.22378f,
            backgroundBox.top + backgroundBox.height() * 0.10882f,
            backgroundBox.left + backgroundBox.width() * 0.22539f,
            backgroundBox.top + backgroundBox.height() * 0.13143f,
            backgroundBox.left + backgroundBox.width() * 0.22684f,
            backgroundBox.top + backgroundBox.height() * 0.15407f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.22773f,
            backgroundBox.top + backgroundBox.height() * 0.16822f,
            backgroundBox.left + backgroundBox.width() * 0.22764f,
            backgroundBox.top + backgroundBox.height() * 0.16818f,
            backgroundBox.left + backgroundBox.width() * 0.21376f,
            backgroundBox.top + backgroundBox.height() * 0.16444f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.19170f,
            backgroundBox.top + backgroundBox.height() * 0.15849f,
            backgroundBox.left + backgroundBox.width() * 0.16965f,
            backgroundBox.top + backgroundBox.height() * 0.15260f,
            backgroundBox.left + backgroundBox.width() * 0.14628f,
            backgroundBox.top + backgroundBox.height() * 0.14632f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.15202f,
            backgroundBox.top + backgroundBox.height() * 0.16754f,
            backgroundBox.left + backgroundBox.width() * 0.15731f,
            backgroundBox.top + backgroundBox.height() * 0.18703f,
            backgroundBox.left + backgroundBox.width() * 0.16254f,
            backgroundBox.top + backgroundBox.height() * 0.20657f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.16841f,
            backgroundBox.top + backgroundBox.height() * 0.22851f,
            backgroundBox.left + backgroundBox.width() * 0.16841f,
            backgroundBox.top + backgroundBox.height() * 0.22816f,
            backgroundBox.left + backgroundBox.width() * 0.14504f,
            backgroundBox.top + backgroundBox.height() * 0.22610f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.12539f,
            backgroundBox.top + backgroundBox.height() * 0.22436f,
            backgroundBox.left + backgroundBox.width() * 0.10564f,
            backgroundBox.top + backgroundBox.height() * 0.22360f,
            backgroundBox.left + backgroundBox.width() * 0.08426f,
            backgroundBox.top + backgroundBox.height() * 0.22232f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.09698f,
            backgroundBox.top + backgroundBox.height() * 0.24822f,
            backgroundBox.left + backgroundBox.width() * 0.10878f,
            backgroundBox.top + backgroundBox.height() * 0.27221f,
            backgroundBox.left + backgroundBox.width() * 0.12116f,
            backgroundBox.top + backgroundBox.height() * 0.29744f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.09333f,
            backgroundBox.top + backgroundBox.height() * 0.30120f,
            backgroundBox.left + backgroundBox.width() * 0.06641f,
            backgroundBox.top + backgroundBox.height() * 0.30484f,
            backgroundBox.left + backgroundBox.width() * 0.03800f,
            backgroundBox.top + backgroundBox.height() * 0.30870f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.05558f,
            backgroundBox.top + backgroundBox.height() * 0.33167f,
            backgroundBox.left + backgroundBox.width() * 0.07206f,
            backgroundBox.top + backgroundBox.height() * 0.35316f,
            backgroundBox.left + backgroundBox.width() * 0.08899f,
            backgroundBox.top + backgroundBox.height() * 0.37531f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.06236f,
            backgroundBox.top + backgroundBox.height() * 0.38438f,
            backgroundBox.left + backgroundBox.width() * 0.03678f,
            backgroundBox.top + backgroundBox.height() * 0.39310f,
            backgroundBox.left + backgroundBox.width() * 0.00950f,
            backgroundBox.top + backgroundBox.height() * 0.40238f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.03134f,
            backgroundBox.top + backgroundBox.height() * 0.42165f,
            backgroundBox.left + backgroundBox.width() * 0.05157f,
            backgroundBox.top + backgroundBox.height() * 0.43950f,
            backgroundBox.left + backgroundBox.width() * 0.07246f,
            backgroundBox.top + backgroundBox.height() * 0.45791f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.04800f,
            backgroundBox.top + backgroundBox.height() * 0.47211f,
            backgroundBox.left + backgroundBox.width() * 0.02469f,
            backgroundBox.top + backgroundBox.height() * 0.48566f,
            backgroundBox.left, backgroundBox.top + backgroundBox.height() * 0.50002f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.02508f,
            backgroundBox.top + backgroundBox.height() * 0.51457f,
            backgroundBox.left + backgroundBox.width() * 0.04843f,
            backgroundBox.top + backgroundBox.height() * 0.52814f,
            backgroundBox.left + backgroundBox.width() * 0.07250f,
            backgroundBox.top + backgroundBox.height() * 0.54211f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.05126f,
            backgroundBox.top + backgroundBox.height() * 0.56083f,
            backgroundBox.left + backgroundBox.width() * 0.03083f,
            backgroundBox.top + backgroundBox.height() * 0.57882f,
            backgroundBox.left + backgroundBox.width() * 0.00950f,
            backgroundBox.top + backgroundBox.height() * 0.59762f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.03711f,
            backgroundBox.top + backgroundBox.height() * 0.60704f,
            backgroundBox.left + backgroundBox.width() * 0.06260f,
            backgroundBox.top + backgroundBox.height() * 0.61572f,
            backgroundBox.left + backgroundBox.width() * 0.08893f,
            backgroundBox.top + backgroundBox.height() * 0.62469f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.07170f,
            backgroundBox.top + backgroundBox.height() * 0.64727f,
            backgroundBox.left + backgroundBox.width() * 0.05531f,
            backgroundBox.top + backgroundBox.height() * 0.66872f,
            backgroundBox.left + backgroundBox.width() * 0.03804f,
            backgroundBox.top + backgroundBox.height() * 0.69134f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.06659f,
            backgroundBox.top + backgroundBox.height() * 0.69519f,
            backgroundBox.left + backgroundBox.width() * 0.09335f,
            backgroundBox.top + backgroundBox.height() * 0.69878f,
            backgroundBox.left + backgroundBox.width() * 0.12114f,
            backgroundBox.top + backgroundBox.height() * 0.70252f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.10872f,
            backgroundBox.top + backgroundBox.height() * 0.72785f,
            backgroundBox.left + backgroundBox.width() * 0.09686f,
            backgroundBox.top + backgroundBox.height() * 0.75207f,
            backgroundBox.left + backgroundBox.width() * 0.08422f,
            backgroundBox.top + backgroundBox.height() * 0.77787f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.10977f,
            backgroundBox.top + backgroundBox.height() * 0.77616f,
            backgroundBox.left + backgroundBox.width() * 0.13345f,
            backgroundBox.top + backgroundBox.height() * 0.77490f,
            backgroundBox.left + backgroundBox.width() * 0.15706f,
            backgroundBox.top + backgroundBox.height() * 0.77283f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.16634f,
            backgroundBox.top + backgroundBox.height() * 0.77202f,
            backgroundBox.left + backgroundBox.width() * 0.16804f,
            backgroundBox.top + backgroundBox.height() * 0.77417f,
            backgroundBox.left + backgroundBox.width() * 0.16537f,
            backgroundBox.top + backgroundBox.height() * 0.78320f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.15860f,
            backgroundBox.top + backgroundBox.height() * 0.80608f,
            backgroundBox.left + backgroundBox.width() * 0.15287f,
            backgroundBox.top + backgroundBox.height() * 0.82928f,
            backgroundBox.left + backgroundBox.width() * 0.14636f,
            backgroundBox.top + backgroundBox.height() * 0.85370f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.16748f,
            backgroundBox.top + backgroundBox.height() * 0.84800f,
            backgroundBox.left + backgroundBox.width() * 0.18698f,
            backgroundBox.top + backgroundBox.height() * 0.84271f,
            backgroundBox.left + backgroundBox.width() * 0.20647f,
            backgroundBox.top + backgroundBox.height() * 0.83748f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.22851f,
            backgroundBox.top + backgroundBox.height() * 0.83159f,
            backgroundBox.left + backgroundBox.width() * 0.22816f,
            backgroundBox.top + backgroundBox.height() * 0.83159f,
            backgroundBox.left + backgroundBox.width() * 0.22610f,
            backgroundBox.top + backgroundBox.height() * 0.85486f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.22438f,
            backgroundBox.top + backgroundBox.height() * 0.87455f,
            backgroundBox.left + backgroundBox.width() * 0.22361f,
            backgroundBox.top + backgroundBox.height() * 0.89432f,
            backgroundBox.left + backgroundBox.width() * 0.22231f,
            backgroundBox.top + backgroundBox.height() * 0.91574f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.24826f,
            backgroundBox.top + backgroundBox.height() * 0.90300f,
            backgroundBox.left + backgroundBox.width() * 0.27238f,
            backgroundBox.top + backgroundBox.height() * 0.89116f,
            backgroundBox.left + backgroundBox.width() * 0.29748f,
            backgroundBox.top + backgroundBox.height() * 0.87884f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.30128f,
            backgroundBox.top + backgroundBox.height() * 0.90711f,
            backgroundBox.left + backgroundBox.width() * 0.30488f,
            backgroundBox.top + backgroundBox.height() * 0.93378f,
            backgroundBox.left + backgroundBox.width() * 0.30866f,
            backgroundBox.top + backgroundBox.height() * 0.96202f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.33163f,
            backgroundBox.top + backgroundBox.height() * 0.94444f,
            backgroundBox.left + backgroundBox.width() * 0.35314f,
            backgroundBox.top + backgroundBox.height() * 0.92798f,
            backgroundBox.left + backgroundBox.width() * 0.37529f,
            backgroundBox.top + backgroundBox.height() * 0.91105f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.38440f,
            backgroundBox.top + backgroundBox.height() * 0.93771f,
            backgroundBox.left + backgroundBox.width() * 0.39322f,
            backgroundBox.top + backgroundBox.height() * 0.96343f,
            backgroundBox.left + backgroundBox.width() * 0.40244f,
            backgroundBox.top + backgroundBox.height() * 0.99044f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.42161f,
            backgroundBox.top + backgroundBox.height() * 0.96870f,
            backgroundBox.left + backgroundBox.width() * 0.43946f,
            backgroundBox.top + backgroundBox.height() * 0.94845f,
            backgroundBox.left + backgroundBox.width() * 0.45789f,
            backgroundBox.top + backgroundBox.height() * 0.92752f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.47211f,
            backgroundBox.top + backgroundBox.height() * 0.95198f,
            backgroundBox.left + backgroundBox.width() * 0.48566f,
            backgroundBox.top + backgroundBox.height() * 0.97529f,
            backgroundBox.left + backgroundBox.width() * 0.50000f,
            backgroundBox.top + backgroundBox.height()
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.51457f,
            backgroundBox.top + backgroundBox.height() * 0.97494f,
            backgroundBox.left + backgroundBox.width() * 0.52812f,
            backgroundBox.top + backgroundBox.height() * 0.95159f,
            backgroundBox.left + backgroundBox.width() * 0.54211f,
            backgroundBox.top + backgroundBox.height() * 0.92752f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.56074f,
            backgroundBox.top + backgroundBox.height() * 0.94864f,
            backgroundBox.left + backgroundBox.width() * 0.57862f,
            backgroundBox.top + backgroundBox.height() * 0.96895f,
            backgroundBox.left + backgroundBox.width() * 0.59756f,
            backgroundBox.top + backgroundBox.height() * 0.99044f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.60688f,
            backgroundBox.top + backgroundBox.height() * 0.96322f,
            backgroundBox.left + backgroundBox.width() * 0.61566f,
            backgroundBox.top + backgroundBox.height() * 0.93758f,
            backgroundBox.left + backgroundBox.width() * 0.62475f,
            backgroundBox.top + backgroundBox.height() * 0.91105f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.64735f,
            backgroundBox.top + backgroundBox.height() * 0.92835f,
            backgroundBox.left + backgroundBox.width() * 0.66880f,
            backgroundBox.top + backgroundBox.height() * 0.94475f,
            backgroundBox.left + backgroundBox.width() * 0.69134f,
            backgroundBox.top + backgroundBox.height() * 0.96202f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.69521f,
            backgroundBox.top + backgroundBox.height() * 0.93333f,
            backgroundBox.left + backgroundBox.width() * 0.69882f,
            backgroundBox.top + backgroundBox.height() * 0.90655f,
            backgroundBox.left + backgroundBox.width() * 0.70254f,
            backgroundBox.top + backgroundBox.height() * 0.87886f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.72787f,
            backgroundBox.top + backgroundBox.height() * 0.89128f,
            backgroundBox.left + backgroundBox.width() * 0.75207f,
            backgroundBox.top + backgroundBox.height() * 0.90314f,
            backgroundBox.left + backgroundBox.width() * 0.77791f,
            backgroundBox.top + backgroundBox.height() * 0.91578f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.77626f,
            backgroundBox.top + backgroundBox.height() * 0.89182f,
            backgroundBox.left + backgroundBox.width() * 0.77479f,
            backgroundBox.top + backgroundBox.height() * 0.86988f,
            backgroundBox.left + backgroundBox.width() * 0.77326f,
            backgroundBox.top + backgroundBox.height() * 0.84794f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.77213f,
            backgroundBox.top + backgroundBox.height() * 0.83176f,
            backgroundBox.left + backgroundBox.width() * 0.77209f,
            backgroundBox.top + backgroundBox.height() * 0.83184f,
            backgroundBox.left + backgroundBox.width() * 0.78727f,
            backgroundBox.top + backgroundBox.height() * 0.83593f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.80897f,
            backgroundBox.top + backgroundBox.height() * 0.84178f,
            backgroundBox.left + backgroundBox.width() * 0.83070f,
            backgroundBox.top + backgroundBox.height() * 0.84752f,
            backgroundBox.left + backgroundBox.width() * 0.85372f,
            backgroundBox.top + backgroundBox.height() * 0.85364f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.84800f,
            backgroundBox.top + backgroundBox.height() * 0.83246f,
            backgroundBox.left + backgroundBox.width() * 0.84269f,
            backgroundBox.top + backgroundBox.height() * 0.81294f,
            backgroundBox.left + backgroundBox.width() * 0.83746f,
            backgroundBox.top + backgroundBox.height() * 0.79343f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.83161f,
            backgroundBox.top + backgroundBox.height() * 0.77149f,
            backgroundBox.left + backgroundBox.width() * 0.83161f,
            backgroundBox.top + backgroundBox.height() * 0.77186f,
            backgroundBox.left + backgroundBox.width() * 0.85496f,
            backgroundBox.top + backgroundBox.height() * 0.77391f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.87461f,
            backgroundBox.top + backgroundBox.height() * 0.77564f,
            backgroundBox.left + backgroundBox.width() * 0.89436f,
            backgroundBox.top + backgroundBox.height() * 0.77639f,
            backgroundBox.left + backgroundBox.width() * 0.91574f,
            backgroundBox.top + backgroundBox.height() * 0.77769f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.90302f,
            backgroundBox.top + backgroundBox.height() * 0.75180f,
            backgroundBox.left + backgroundBox.width() * 0.89124f,
            backgroundBox.top + backgroundBox.height() * 0.72781f,
            backgroundBox.left + backgroundBox.width() * 0.87884f,
            backgroundBox.top + backgroundBox.height() * 0.70256f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.90669f,
            backgroundBox.top + backgroundBox.height() * 0.69880f,
            backgroundBox.left + backgroundBox.width() * 0.93359f,
            backgroundBox.top + backgroundBox.height() * 0.69515f,
            backgroundBox.left + backgroundBox.width() * 0.96200f,
            backgroundBox.top + backgroundBox.height() * 0.69130f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.94442f,
            backgroundBox.top + backgroundBox.height() * 0.66833f,
            backgroundBox.left + backgroundBox.width() * 0.92795f,
            backgroundBox.top + backgroundBox.height() * 0.64682f,
            backgroundBox.left + backgroundBox.width() * 0.91103f,
            backgroundBox.top + backgroundBox.height() * 0.62473f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.93775f,
            backgroundBox.top + backgroundBox.height() * 0.61558f,
            backgroundBox.left + backgroundBox.width() * 0.96345f,
            backgroundBox.top + backgroundBox.height() * 0.60678f,
            backgroundBox.left + backgroundBox.width() * 0.99045f,
            backgroundBox.top + backgroundBox.height() * 0.59754f
        )
        starPath.cubicTo(
            backgroundBox.left + backgroundBox.width() * 0.96864f,
            backgroundBox.top + backgroundBox.height() * 0.57835f,
            backgroundBox.left + backgroundBox.width() * 0.94841f,
            backgroundBox.top + backgroundBox.height() * 0.56052f,
            backgroundBox.left + backgroundBox.width() * 0.92750f,
            backgroundBox.top + backgroundBox.height() * 0.54211f
        )
        // Closing the rim completes the seal path. The inner circle runs clockwise on screen and
        // the rim counterclockwise, so under Path's default winding fill their contributions
        // cancel inside the circle. This fill therefore paints only the band between the two
        // contours, and the center stays empty for smallCircle below.
        starPath.close()
        // Each shape gets its own Paint, so no style or color carries over from one shape to the
        // next. Anti-aliasing softens the edges of the curves and the teeth.
        val paint = Paint()
        paint.setAntiAlias(true)
        paint.style = Paint.Style.FILL
        paint.color = starRed
        // Everything from here to the two final restores is painted into the layer opened at the
        // start, not directly onto the caller's canvas.
        canvas.drawPath(starPath, paint)

        //// smallCircle
        //// Oval
        val smallCircleRect = RectF(
            backgroundBox.left + Math.floor((backgroundBox.width() * 0.11244f + 0.45f).toDouble())
                .toFloat() + 0.05f,
            backgroundBox.top + Math.floor((backgroundBox.height() * 0.11259f + 0.39f).toDouble())
                .toFloat() + 0.11f,
            backgroundBox.left + Math.floor((backgroundBox.width() * 0.88800f + 0.35f).toDouble())
                .toFloat() + 0.15f,
            backgroundBox.top + Math.floor((backgroundBox.height() * 0.88682f - 0.11f).toDouble())
                .toFloat() + 0.61f
        )
        // Each edge of smallCircleRect, above, has the form floor(x + c) + (0.5 − c). That snaps x
        // to the nearest value whose fractional part is k = 0.5 − c. On the left edge c = 0.45, so
        // k = 0.05: on a 200-wide box x = 22.488 becomes 22.05, the nearer of 22.05 and 23.05. The
        // same form, with other constants, places most snapped edges in the drawGoPremium methods.
        val smallCirclePath = Path()
        smallCirclePath.addOval(smallCircleRect, Path.Direction.CW)
        val paint1 = Paint()
        paint1.setAntiAlias(true)
        paint1.style = Paint.Style.FILL
        paint1.color = starRed
        // This disc repaints the empty center of the seal in starRed. Its radius is about 0.388 of
        // the box against the hole's 0.397. A thin unpainted ring therefore stays between the disc
        // and the serrated band, about 0.009 of the width wide, close to 1.9 units on a 200-wide
        // box. Whatever lies beneath the seal shows through that ring.
        canvas.drawPath(smallCirclePath, paint1)


        //// textKit frame
        val textKit1Rect = RectF(
            backgroundBox.left + Math.floor((backgroundBox.width() * 0.33700f + 0.5f).toDouble())
                .toFloat(), backgroundBox.top + Math.floor(
                (backgroundBox.height() * 0.25962f - 0.37f).toDouble()
            ).toFloat() + 0.87f,
            backgroundBox.left + Math.floor((backgroundBox.width() * 0.66300f + 0.5f).toDouble())
                .toFloat(), backgroundBox.top + Math.floor(
                (backgroundBox.height() * 0.37196f - 0.37f).toDouble()
            ).toFloat() + 0.87f
        )
        // The title box spans 0.337 to 0.663 of the width and about 0.2596 to 0.372 of the height,
        // with edges snapped as above. On a 200×200 box that is x 67 to 133 and y 51.87 to 74.87,
        // a box 66 wide and 23 tall.
        val paint2 = TextPaint()
        paint2.color = whiteLogo
        // createFromAsset is called on every draw and reads the font from the assets of
        // ApplicationEx.sharedInstance(). The !! throws a NullPointerException when that returns
        // null, so the seal can only be drawn once the application instance is available. By then
        // the star and its stars have already been painted into the layer.
        paint2.typeface = Typeface.createFromAsset(
            ApplicationEx.sharedInstance()!!.assets, "Roboto-LightItalic.ttf"
        )
        // The text size comes from goPremiumSize alone. With goPremiumSize 454 the size is 34 even
        // when the frame, and with it the 66-wide box, is much smaller, and a long title then
        // wraps onto more lines or is clipped.
        paint2.textSize = goPremiumTitleFontSize
        // StaticLayout wraps the title to the box width truncated to an int, 66 on the 200 box,
        // and centers each line within that width. Spacing multiplier 1.0 and extra 0 keep the
        // font's own line height. includePad false leaves out the extra top and bottom padding, so
        // the layout height is just the sum of its line heights.
        val goPremiumTitleLayout = StaticLayout(
            goPremiumTitle,
            paint2,
            textKit1Rect.width().toInt(),
            Alignment.ALIGN_CENTER,
            1.0f,
            0.0f,
            false
        )
        // The save before clipRect lets the restore after drawing undo both the clip and the
        // translate. Without it, later shapes would be clipped to the title box and shifted.
        canvas.save()
        canvas.clipRect(textKit1Rect)
        // A StaticLayout draws from its own origin. Moving that origin to the box's left and to
        // top + (box height − layout height) / 2 centers the text block vertically: a 16-tall
        // layout in the 23-tall box starts 3.5 below the top. A layout taller than the box gets a
        // negative offset and is clipped at both ends.
        canvas.translate(
            textKit1Rect.left,
            textKit1Rect.top + (textKit1Rect.height() - goPremiumTitleLayout.height) / 2
        )
        goPremiumTitleLayout.draw(canvas)
        canvas.restore()


        //// verticalDoubleLine frame
        val verticalDoubleLine1Rect = RectF(
            backgroundBox.left + Math.floor((backgroundBox.width() * 0.66298f - 0.49f).toDouble())
                .toFloat() + 0.99f,
            backgroundBox.top + Math.floor((backgroundBox.height() * 0.32588f - 0.45f).toDouble())
                .toFloat() + 0.95f,
            backgroundBox.left + Math.floor((backgroundBox.width() * 0.76243f + 0.36f).toDouble())
                .toFloat() + 0.14f,
            backgroundBox.top + Math.floor((backgroundBox.height() * 0.32589f - 0.45f).toDouble())
                .toFloat() + 0.95f
        )
        // A short horizontal rule at 0.32589 of the height, from 0.66298 to 0.76243 of the width.
        // It begins at the title box's right edge (0.663), a little above that box's lower edge at
        // 0.372.
        val verticalDoubleLine1Path = Path()
        verticalDoubleLine1Path.moveTo(
            backgroundBox.left + backgroundBox.width() * 0.66298f,
            backgroundBox.top + backgroundBox.height() * 0.32589f
        )
        verticalDoubleLine1Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.76243f,
            backgroundBox.top + backgroundBox.height() * 0.32589f
        )
        val paint3 = Paint()
        paint3.setAntiAlias(true)
        // The stroke width of 1.25 is in canvas units and follows neither goPremiumSize nor the
        // frame, so both rules keep the same thickness at every seal size.
        paint3.strokeWidth = 1.25f
        paint3.strokeMiter = 10.0f
        canvas.save()
        paint3.style = Paint.Style.STROKE
        paint3.color = starGrey
        canvas.drawPath(verticalDoubleLine1Path, paint3)
        canvas.restore()


        //// verticalDoubleLine2 frame
        val verticalDoubleLine2Rect = RectF(
            backgroundBox.left + Math.floor((backgroundBox.width() * 0.23757f - 0.36f).toDouble())
                .toFloat() + 0.86f,
            backgroundBox.top + Math.floor((backgroundBox.height() * 0.32588f - 0.45f).toDouble())
                .toFloat() + 0.95f,
            backgroundBox.left + Math.floor((backgroundBox.width() * 0.33702f + 0.49f).toDouble())
                .toFloat() + 0.01f,
            backgroundBox.top + Math.floor((backgroundBox.height() * 0.32589f - 0.45f).toDouble())
                .toFloat() + 0.95f
        )
        // The matching rule on the left runs from 0.23757 to 0.33702 of the width at the same
        // height and ends at the title box's left edge (0.337). Since 0.23757 = 1 − 0.76243 and
        // 0.33702 = 1 − 0.66298, the two rules mirror each other about the vertical center line.
        val verticalDoubleLine2Path = Path()
        verticalDoubleLine2Path.moveTo(
            backgroundBox.left + backgroundBox.width() * 0.23757f,
            backgroundBox.top + backgroundBox.height() * 0.32589f
        )
        verticalDoubleLine2Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.33702f,
            backgroundBox.top + backgroundBox.height() * 0.32589f
        )
        val paint4 = Paint()
        paint4.setAntiAlias(true)
        paint4.strokeWidth = 1.25f
        paint4.strokeMiter = 10.0f
        canvas.save()
        paint4.style = Paint.Style.STROKE
        paint4.color = starGrey
        canvas.drawPath(verticalDoubleLine2Path, paint4)
        canvas.restore()


        //// footLeft frame
        val footLeft2Rect = RectF(
            backgroundBox.left + Math.floor((backgroundBox.width() * 0.32004f + 0.20f).toDouble())
                .toFloat() + 0.30f,
            backgroundBox.top + Math.floor((backgroundBox.height() * 0.65939f + 0.14f).toDouble())
                .toFloat() + 0.36f,
            backgroundBox.left + Math.floor((backgroundBox.width() * 0.38172f + 0.20f).toDouble())
                .toFloat() + 0.30f,
            backgroundBox.top + Math.floor((backgroundBox.height() * 0.72107f + 0.14f).toDouble())
                .toFloat() + 0.36f
        )
        // Five small five-pointed stars follow, all between 0.65939 and 0.71518 of the height.
        // Each is one closed polygon: a move to its top point, nine lineTo calls alternating inner
        // corners and outer points, and a last lineTo back to the top. Their centers sit at
        // 0.35088, 0.42544, 0.5, 0.57456 and 0.64912 of the width, 0.07456 apart, which is about
        // 14.9 units on a 200-wide box.
        val footLeft2Path = Path()
        footLeft2Path.moveTo(
            backgroundBox.left + backgroundBox.width() * 0.35088f,
            backgroundBox.top + backgroundBox.height() * 0.65939f
        )
        footLeft2Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.35994f,
            backgroundBox.top + backgroundBox.height() * 0.67776f
        )
        footLeft2Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.38021f,
            backgroundBox.top + backgroundBox.height() * 0.68070f
        )
        footLeft2Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.36554f,
            backgroundBox.top + backgroundBox.height() * 0.69500f
        )
        footLeft2Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.36901f,
            backgroundBox.top + backgroundBox.height() * 0.71518f
        )
        footLeft2Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.35088f,
            backgroundBox.top + backgroundBox.height() * 0.70565f
        )
        footLeft2Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.33276f,
            backgroundBox.top + backgroundBox.height() * 0.71518f
        )
        footLeft2Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.33622f,
            backgroundBox.top + backgroundBox.height() * 0.69500f
        )
        footLeft2Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.32155f,
            backgroundBox.top + backgroundBox.height() * 0.68070f
        )
        footLeft2Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.34182f,
            backgroundBox.top + backgroundBox.height() * 0.67776f
        )
        footLeft2Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.35088f,
            backgroundBox.top + backgroundBox.height() * 0.65939f
        )
        footLeft2Path.close()
        val paint5 = Paint()
        paint5.setAntiAlias(true)
        paint5.style = Paint.Style.FILL
        paint5.color = grey
        canvas.drawPath(footLeft2Path, paint5)


        //// footRight1 frame
        val footRight1Rect = RectF(
            backgroundBox.left + Math.floor((backgroundBox.width() * 0.39460f + 0.35f).toDouble())
                .toFloat() + 0.15f,
            backgroundBox.top + Math.floor((backgroundBox.height() * 0.65939f + 0.14f).toDouble())
                .toFloat() + 0.36f,
            backgroundBox.left + Math.floor((backgroundBox.width() * 0.45628f + 0.35f).toDouble())
                .toFloat() + 0.15f,
            backgroundBox.top + Math.floor((backgroundBox.height() * 0.72107f + 0.14f).toDouble())
                .toFloat() + 0.36f
        )
        // The second star adds 0.07456 to every x of the first and keeps every y, so all the stars
        // have identical shapes at any frame size.
        val footRight1Path = Path()
        footRight1Path.moveTo(
            backgroundBox.left + backgroundBox.width() * 0.42544f,
            backgroundBox.top + backgroundBox.height() * 0.65939f
        )
        footRight1Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.43450f,
            backgroundBox.top + backgroundBox.height() * 0.67776f
        )
        footRight1Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.45477f,
            backgroundBox.top + backgroundBox.height() * 0.68070f
        )
        footRight1Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.44010f,
            backgroundBox.top + backgroundBox.height() * 0.69500f
        )
        footRight1Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.44357f,
            backgroundBox.top + backgroundBox.height() * 0.71518f
        )
        footRight1Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.42544f,
            backgroundBox.top + backgroundBox.height() * 0.70565f
        )
        footRight1Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.40731f,
            backgroundBox.top + backgroundBox.height() * 0.71518f
        )
        footRight1Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.41078f,
            backgroundBox.top + backgroundBox.height() * 0.69500f
        )
        footRight1Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.39611f,
            backgroundBox.top + backgroundBox.height() * 0.68070f
        )
        footRight1Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.41638f,
            backgroundBox.top + backgroundBox.height() * 0.67776f
        )
        footRight1Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.42544f,
            backgroundBox.top + backgroundBox.height() * 0.65939f
        )
        footRight1Path.close()
        val paint6 = Paint()
        paint6.setAntiAlias(true)
        paint6.style = Paint.Style.FILL
        paint6.color = grey
        canvas.drawPath(footRight1Path, paint6)


        //// vBodyLeft frame
        val vBodyLeft1Rect = RectF(
            backgroundBox.left + Math.floor((backgroundBox.width() * 0.46916f + 0.5f).toDouble())
                .toFloat(),
            backgroundBox.top + Math.floor((backgroundBox.height() * 0.65939f + 0.14f).toDouble())
                .toFloat() + 0.36f,
            backgroundBox.left + Math.floor((backgroundBox.width() * 0.53084f + 0.5f).toDouble())
                .toFloat(),
            backgroundBox.top + Math.floor((backgroundBox.height() * 0.72107f + 0.14f).toDouble())
                .toFloat() + 0.36f
        )
        // The middle star is centered at x = 0.5, so it stays on the seal's vertical axis. Its
        // halves mirror each other: 0.50906 and 0.49094 lie 0.00906 on either side of the center.
        val vBodyLeft1Path = Path()
        vBodyLeft1Path.moveTo(
            backgroundBox.left + backgroundBox.width() * 0.50000f,
            backgroundBox.top + backgroundBox.height() * 0.65939f
        )
        vBodyLeft1Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.50906f,
            backgroundBox.top + backgroundBox.height() * 0.67776f
        )
        vBodyLeft1Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.52933f,
            backgroundBox.top + backgroundBox.height() * 0.68070f
        )
        vBodyLeft1Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.51466f,
            backgroundBox.top + backgroundBox.height() * 0.69500f
        )
        vBodyLeft1Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.51813f,
            backgroundBox.top + backgroundBox.height() * 0.71518f
        )
        vBodyLeft1Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.50000f,
            backgroundBox.top + backgroundBox.height() * 0.70565f
        )
        vBodyLeft1Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.48187f,
            backgroundBox.top + backgroundBox.height() * 0.71518f
        )
        vBodyLeft1Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.48534f,
            backgroundBox.top + backgroundBox.height() * 0.69500f
        )
        vBodyLeft1Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.47067f,
            backgroundBox.top + backgroundBox.height() * 0.68070f
        )
        vBodyLeft1Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.49094f,
            backgroundBox.top + backgroundBox.height() * 0.67776f
        )
        vBodyLeft1Path.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.50000f,
            backgroundBox.top + backgroundBox.height() * 0.65939f
        )
        vBodyLeft1Path.close()
        val paint7 = Paint()
        paint7.setAntiAlias(true)
        paint7.style = Paint.Style.FILL
        paint7.color = grey
        canvas.drawPath(vBodyLeft1Path, paint7)


        //// vBodyRight frame
        val vBodyRightRect = RectF(
            backgroundBox.left + Math.floor((backgroundBox.width() * 0.54372f - 0.35f).toDouble())
                .toFloat() + 0.85f,
            backgroundBox.top + Math.floor((backgroundBox.height() * 0.65939f + 0.14f).toDouble())
                .toFloat() + 0.36f,
            backgroundBox.left + Math.floor((backgroundBox.width() * 0.60540f - 0.35f).toDouble())
                .toFloat() + 0.85f,
            backgroundBox.top + Math.floor((backgroundBox.height() * 0.72107f + 0.14f).toDouble())
                .toFloat() + 0.36f
        )
        // The fourth star is the mirror image of the second about x = 0.5: 0.57456 = 1 − 0.42544,
        // and its outer right point 0.60389 = 1 − 0.39611.
        val vBodyRightPath = Path()
        vBodyRightPath.moveTo(
            backgroundBox.left + backgroundBox.width() * 0.57456f,
            backgroundBox.top + backgroundBox.height() * 0.65939f
        )
        vBodyRightPath.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.58362f,
            backgroundBox.top + backgroundBox.height() * 0.67776f
        )
        vBodyRightPath.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.60389f,
            backgroundBox.top + backgroundBox.height() * 0.68070f
        )
        vBodyRightPath.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.58922f,
            backgroundBox.top + backgroundBox.height() * 0.69500f
        )
        vBodyRightPath.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.59269f,
            backgroundBox.top + backgroundBox.height() * 0.71518f
        )
        vBodyRightPath.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.57456f,
            backgroundBox.top + backgroundBox.height() * 0.70565f
        )
        vBodyRightPath.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.55643f,
            backgroundBox.top + backgroundBox.height() * 0.71518f
        )
        vBodyRightPath.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.55990f,
            backgroundBox.top + backgroundBox.height() * 0.69500f
        )
        vBodyRightPath.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.54523f,
            backgroundBox.top + backgroundBox.height() * 0.68070f
        )
        vBodyRightPath.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.56550f,
            backgroundBox.top + backgroundBox.height() * 0.67776f
        )
        vBodyRightPath.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.57456f,
            backgroundBox.top + backgroundBox.height() * 0.65939f
        )
        vBodyRightPath.close()
        val paint8 = Paint()
        paint8.setAntiAlias(true)
        paint8.style = Paint.Style.FILL
        paint8.color = grey
        canvas.drawPath(vBodyRightPath, paint8)


        //// footRight
        //// vBody frame
        val footRightVBodyRect = RectF(
            backgroundBox.left + Math.floor((backgroundBox.width() * 0.61828f - 0.20f).toDouble())
                .toFloat() + 0.70f,
            backgroundBox.top + Math.floor((backgroundBox.height() * 0.65939f + 0.14f).toDouble())
                .toFloat() + 0.36f,
            backgroundBox.left + Math.floor((backgroundBox.width() * 0.67996f - 0.20f).toDouble())
                .toFloat() + 0.70f,
            backgroundBox.top + Math.floor((backgroundBox.height() * 0.72107f + 0.14f).toDouble())
                .toFloat() + 0.36f
        )
        // The fifth star is the mirror image of the first: 0.64912 = 1 − 0.35088 and 0.67845 = 1 −
        // 0.32155.
        val footRightVBodyPath = Path()
        footRightVBodyPath.moveTo(
            backgroundBox.left + backgroundBox.width() * 0.64912f,
            backgroundBox.top + backgroundBox.height() * 0.65939f
        )
        footRightVBodyPath.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.65818f,
            backgroundBox.top + backgroundBox.height() * 0.67776f
        )
        footRightVBodyPath.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.67845f,
            backgroundBox.top + backgroundBox.height() * 0.68070f
        )
        footRightVBodyPath.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.66378f,
            backgroundBox.top + backgroundBox.height() * 0.69500f
        )
        footRightVBodyPath.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.66724f,
            backgroundBox.top + backgroundBox.height() * 0.71518f
        )
        footRightVBodyPath.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.64912f,
            backgroundBox.top + backgroundBox.height() * 0.70565f
        )
        footRightVBodyPath.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.63099f,
            backgroundBox.top + backgroundBox.height() * 0.71518f
        )
        footRightVBodyPath.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.63446f,
            backgroundBox.top + backgroundBox.height() * 0.69500f
        )
        footRightVBodyPath.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.61979f,
            backgroundBox.top + backgroundBox.height() * 0.68070f
        )
        footRightVBodyPath.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.64006f,
            backgroundBox.top + backgroundBox.height() * 0.67776f
        )
        footRightVBodyPath.lineTo(
            backgroundBox.left + backgroundBox.width() * 0.64912f,
            backgroundBox.top + backgroundBox.height() * 0.65939f
        )
        footRightVBodyPath.close()
        val paint9 = Paint()
        paint9.setAntiAlias(true)
        paint9.style = Paint.Style.FILL
        paint9.color = grey
        canvas.drawPath(footRightVBodyPath, paint9)


        //// groupThree
        //// three
        //// 3 frame
        val threeRect = RectF(
            backgroundBox.left + Math.floor((backgroundBox.width() * 0.18065f + 0.48f).toDouble())
                .toFloat() + 0.02f,
            backgroundBox.top + Math.floor((backgroundBox.height() * 0.44495f + 0.49f).toDouble())
                .toFloat() + 0.01f,
            backgroundBox.left + Math.floor((backgroundBox.width() * 0.82129f - 0.37f).toDouble())
                .toFloat() + 0.87f,
            backgroundBox.top + Math.floor((backgroundBox.height() * 0.54028f + 0.21f).toDouble())
                .toFloat() + 0.29f
        )

        //// textKit drawing
        val textKit2Rect = RectF(
            threeRect.left, threeRect.top,
            threeRect.left + Math.floor((threeRect.width() * 0.15121f - 0.48f).toDouble())
                .toFloat() + 0.98f,
            threeRect.top + Math.floor((threeRect.height() + 0.22f).toDouble()).toFloat() + 0.28f
        )

        // The lettering is laid out inside threeRect, built above from 0.18065 to 0.82129 of the
        // seal's width and 0.44495 to 0.54028 of its height, with snapped edges. On a 200×200 box
        // that is x 36.02 to 163.87 and y 89.01 to 108.29, about 127.9 by 19.3. Every glyph
        // coordinate below is a fraction of threeRect, so the lettering follows that band rather
        // than the seal box.
        val bezier58Path = Path()
        // The first glyph is a ring made of two contours. The inner oval spans 0.03272 to 0.11849
        // of threeRect's width and 0.19613 to 0.80383 of its height and runs counterclockwise on
        // screen. The outer contour, started further down, runs clockwise. The winding fill
        // therefore leaves the inner oval open and paints only the band between them.
        bezier58Path.moveTo(
            threeRect.left + threeRect.width() * 0.11849f,
            threeRect.top + threeRect.height() * 0.49998f
        )
        bezier58Path.cubicTo(
            threeRect.left + threeRect.width() * 0.11849f,
            threeRect.top + threeRect.height() * 0.33426f,
            threeRect.left + threeRect.width() * 0.10061f,
            threeRect.top + threeRect.height() * 0.19613f,
            threeRect.left + threeRect.width() * 0.07540f,
            threeRect.top + threeRect.height() * 0.19613f
        )
        bezier58Path.cubicTo(
            threeRect.left + threeRect.width() * 0.05020f,
            threeRect.top + threeRect.height() * 0.19613f,
            threeRect.left + threeRect.width() * 0.03272f,
            threeRect.top + threeRect.height() * 0.33149f,
            threeRect.left + threeRect.width() * 0.03272f,
            threeRect.top + threeRect.height() * 0.49721f
        )
        bezier58Path.lineTo(
            threeRect.left + threeRect.width() * 0.03272f,
            threeRect.top + threeRect.height() * 0.49998f
        )
        bezier58Path.cubicTo(
            threeRect.left + threeRect.width() * 0.03272f,
            threeRect.top + threeRect.height() * 0.66570f,
            threeRect.left + threeRect.width() * 0.05061f,
            threeRect.top + threeRect.height() * 0.80383f,
            threeRect.left + threeRect.width() * 0.07581f,
            threeRect.top + threeRect.height() * 0.80383f
        )
        bezier58Path.cubicTo(
            threeRect.left + threeRect.width() * 0.10101f,
            threeRect.top + threeRect.height() * 0.80383f,
            threeRect.left + threeRect.width() * 0.11849f,
            threeRect.top + threeRect.height() * 0.66847f,
            threeRect.left + threeRect.width() * 0.11849f,
            threeRect.top + threeRect.height() * 0.50279f
        )
        bezier58Path.lineTo(
            threeRect.left + threeRect.width() * 0.11849f,
            threeRect.top + threeRect.height() * 0.49998f
        )
        bezier58Path.close()
        // The outer contour starts at the bottom center (0.0754, 1.0) and spans the full height
        // and 0 to 0.15121 of the width. Short straight steps of under 0.003 of the height join
        // its upper and lower curves at the sides, as on the inner oval.
        bezier58Path.moveTo(
            threeRect.left + threeRect.width() * 0.07540f,
            threeRect.top + threeRect.height()
        )
        bezier58Path.cubicTo(
            threeRect.left + threeRect.width() * 0.03150f,
            threeRect.top + threeRect.height(),
            threeRect.left,
            threeRect.top + threeRect.height() * 0.77761f,
            threeRect.left,
            threeRect.top + threeRect.height() * 0.50279f
        )
        bezier58Path.lineTo(
            threeRect.left,
            threeRect.top + threeRect.height() * 0.49998f
        )
        bezier58Path.cubicTo(
            threeRect.left,
            threeRect.top + threeRect.height() * 0.22512f,
            threeRect.left + threeRect.width() * 0.03191f,
            threeRect.top,
            threeRect.left + threeRect.width() * 0.07581f,
            threeRect.top
        )
        bezier58Path.cubicTo(
            threeRect.left + threeRect.width() * 0.11972f,
            threeRect.top,
            threeRect.left + threeRect.width() * 0.15121f,
            threeRect.top + threeRect.height() * 0.22239f,
            threeRect.left + threeRect.width() * 0.15121f,
            threeRect.top + threeRect.height() * 0.49721f
        )
        bezier58Path.lineTo(
            threeRect.left + threeRect.width() * 0.15121f,
            threeRect.top + threeRect.height() * 0.49998f
        )
        bezier58Path.cubicTo(
            threeRect.left + threeRect.width() * 0.15121f,
            threeRect.top + threeRect.height() * 0.77484f,
            threeRect.left + threeRect.width() * 0.11931f,
            threeRect.top + threeRect.height(),
            threeRect.left + threeRect.width() * 0.07540f,
            threeRect.top + threeRect.height()
        )
        bezier58Path.close()
        val paint10 = Paint()
        paint10.setAntiAlias(true)
        paint10.style = Paint.Style.FILL
        paint10.color = starBox
        canvas.drawPath(bezier58Path, paint10)


        //// letterN frame
        val letterNRect = RectF(
            threeRect.left + Math.floor((threeRect.width() * 0.16230f + 0.30f).toDouble())
                .toFloat() + 0.20f,
            threeRect.top + Math.floor((threeRect.height() * 0.01660f - 0.22f).toDouble())
                .toFloat() + 0.72f,
            threeRect.left + Math.floor((threeRect.width() * 0.28872f - 0.47f).toDouble())
                .toFloat() + 0.97f,
            threeRect.top + Math.floor((threeRect.height() * 0.98338f - 0.06f).toDouble())
                .toFloat() + 0.56f
        )

        // The second glyph is N-shaped: one closed polygon with two uprights, at 0.1623 to 0.1932
        // and 0.25782 to 0.28872 of the width. A diagonal joins the top of the left upright to the
        // foot of the right one, and everything lies between 0.0166 and 0.98338 of threeRect's
        // height.
        val bezier74Path = Path()
        bezier74Path.moveTo(
            threeRect.left + threeRect.width() * 0.26209f,
            threeRect.top + threeRect.height() * 0.98338f
        )
        bezier74Path.lineTo(
            threeRect.left + threeRect.width() * 0.19320f,
            threeRect.top + threeRect.height() * 0.36877f
        )
        bezier74Path.lineTo(
            threeRect.left + threeRect.width() * 0.19320f,
            threeRect.top + threeRect.height() * 0.98338f
        )
        bezier74Path.lineTo(
            threeRect.left + threeRect.width() * 0.16230f,
            threeRect.top + threeRect.height() * 0.98338f
        )
        bezier74Path.lineTo(
            threeRect.left + threeRect.width() * 0.16230f,
            threeRect.top + threeRect.height() * 0.01660f
        )
        bezier74Path.lineTo(
            threeRect.left + threeRect.width() * 0.19116f,
            threeRect.top + threeRect.height() * 0.01660f
        )
        bezier74Path.lineTo(
            threeRect.left + threeRect.width() * 0.25782f,
            threeRect.top + threeRect.height() * 0.61188f
        )
        bezier74Path.lineTo(
            threeRect.left + threeRect.width() * 0.25782f,
            threeRect.top + threeRect.height() * 0.01660f
        )
        bezier74Path.lineTo(
            threeRect.left + threeRect.width() * 0.28872f,
            threeRect.top + threeRect.height() * 0.01660f
        )
        bezier74Path.lineTo(
            threeRect.left + threeRect.width() * 0.28872f,
            threeRect.top + threeRect.height() * 0.98338f
        )
        bezier74Path.lineTo(
            threeRect.left + threeRect.width() * 0.26209f,
            threeRect.top + threeRect.height() * 0.98338f
        )
        bezier74Path.close()
        val paint11 = Paint()
        paint11.setAntiAlias(true)
        paint11.style = Paint.Style.FILL
        paint11.color = starBox
        canvas.drawPath(bezier74Path, paint11)


        //// numberIKit frame
        val numberIKitRect = RectF(
            threeRect.left + Math.floor((threeRect.width() * 0.30741f + 0.09f).toDouble())
                .toFloat() + 0.41f,
            threeRect.top + Math.floor((threeRect.height() * 0.01661f - 0.22f).toDouble())
                .toFloat() + 0.72f,
            threeRect.left + Math.floor((threeRect.width() * 0.43850f - 0.04f).toDouble())
                .toFloat() + 0.54f,
            threeRect.top + Math.floor((threeRect.height() * 0.98339f - 0.06f).toDouble())
                .toFloat() + 0.56f
        )

        // The third glyph is D-shaped and again has two contours. The counter spans 0.33871 to
        // 0.40578 of the width and 0.20855 to 0.79141 of the height and runs counterclockwise,
        // while the outline runs clockwise, so the counter stays open under the winding fill.
        val bezier75Path = Path()
        bezier75Path.moveTo(
            threeRect.left + threeRect.width() * 0.40578f,
            threeRect.top + threeRect.height() * 0.49998f
        )
        bezier75Path.cubicTo(
            threeRect.left + threeRect.width() * 0.40578f,
            threeRect.top + threeRect.height() * 0.32872f,
            threeRect.left + threeRect.width() * 0.38850f,
            threeRect.top + threeRect.height() * 0.20855f,
            threeRect.left + threeRect.width() * 0.36289f,
            threeRect.top + threeRect.height() * 0.20855f
        )
        bezier75Path.lineTo(
            threeRect.left + threeRect.width() * 0.33871f,
            threeRect.top + threeRect.height() * 0.20855f
        )
        bezier75Path.lineTo(
            threeRect.left + threeRect.width() * 0.33871f,
            threeRect.top + threeRect.height() * 0.79141f
        )
        bezier75Path.lineTo(
            threeRect.left + threeRect.width() * 0.36289f,
            threeRect.top + threeRect.height() * 0.79141f
        )
        bezier75Path.cubicTo(
            threeRect.left + threeRect.width() * 0.38850f,
            threeRect.top + threeRect.height() * 0.79141f,
            threeRect.left + threeRect.width() * 0.40578f,
            threeRect.top + threeRect.height() * 0.67401f,
            threeRect.left + threeRect.width() * 0.40578f,
            threeRect.top + threeRect.height() * 0.50279f
        )
        bezier75Path.lineTo(
            threeRect.left + threeRect.width() * 0.40578f,
            threeRect.top + threeRect.height() * 0.49998f
        )
        bezier75Path.close()
        // The outline has a straight stem at x = 0.30741 from 0.01661 to 0.98339 of the height and
        // flat top and bottom edges out to x = 0.36289. A bowl then bulges right to x = 0.4385.
        bezier75Path.moveTo(
            threeRect.left + threeRect.width() * 0.36289f,
            threeRect.top + threeRect.height() * 0.98339f
        )
        bezier75Path.lineTo(
            threeRect.left + threeRect.width() * 0.30741f,
            threeRect.top + threeRect.height() * 0.98339f
        )
        bezier75Path.lineTo(
            threeRect.left + threeRect.width() * 0.30741f,
            threeRect.top + threeRect.height() * 0.01661f
        )
        bezier75Path.lineTo(
            threeRect.left + threeRect.width() * 0.36289f,
            threeRect.top + threeRect.height() * 0.01661f
        )
        bezier75Path.cubicTo(
            threeRect.left + threeRect.width() * 0.40760f,
            threeRect.top + threeRect.height() * 0.01661f,
            threeRect.left + threeRect.width() * 0.43850f,
            threeRect.top + threeRect.height() * 0.22512f,
            threeRect.left + threeRect.width() * 0.43850f,
            threeRect.top + threeRect.height() * 0.49721f
        )
        bezier75Path.lineTo(
            threeRect.left + threeRect.width() * 0.43850f,
            threeRect.top + threeRect.height() * 0.49998f
        )
        bezier75Path.cubicTo(
            threeRect.left + threeRect.width() * 0.43850f,
            threeRect.top + threeRect.height() * 0.77207f,
            threeRect.left + threeRect.width() * 0.40760f,
            threeRect.top + threeRect.height() * 0.98339f,
            threeRect.left + threeRect.width() * 0.36289f,
            threeRect.top + threeRect.height() * 0.98339f
        )
        bezier75Path.close()
        val paint12 = Paint()
        paint12.setAntiAlias(true)
        paint12.style = Paint.Style.FILL
        paint12.color = starBox
        canvas.drawPath(bezier75Path, paint12)


        //// equalKit frame
        val equalKitRect = RectF(
            threeRect.left + Math.floor((threeRect.width() * 0.42774f + 0.09f).toDouble())
                .toFloat() + 0.41f,
            threeRect.top + Math.floor((threeRect.height() * 0.00970f + 0.08f).toDouble())
                .toFloat() + 0.42f,
            threeRect.left + Math.floor((threeRect.width() * 0.57854f + 0.23f).toDouble())
                .toFloat() + 0.27f,
            threeRect.top + Math.floor((threeRect.height() * 0.98340f - 0.06f).toDouble())
                .toFloat() + 0.56f
        )

        // The fourth glyph is A-shaped. A small triangle runs counterclockwise, opposite to the
        // outline, so it is cut out as the counter. Its apex is at 0.26519 of the height and its
        // base at 0.57868, from 0.48383 to 0.52163 of the width.
        val bezier76Path = Path()
        bezier76Path.moveTo(
            threeRect.left + threeRect.width() * 0.50273f,
            threeRect.top + threeRect.height() * 0.26519f
        )
        bezier76Path.lineTo(
            threeRect.left + threeRect.width() * 0.48383f,
            threeRect.top + threeRect.height() * 0.57868f
        )
        bezier76Path.lineTo(
            threeRect.left + threeRect.width() * 0.52163f,
            threeRect.top + threeRect.height() * 0.57868f
        )
        bezier76Path.lineTo(
            threeRect.left + threeRect.width() * 0.50273f,
            threeRect.top + threeRect.height() * 0.26519f
        )
        bezier76Path.close()
        // The outline runs from the inner right foot up to 0.76655 and across to the left. It then
        // goes down to the left foot, out to the left corner at 0.42774, up to the flat top
        // between 0.48871 and 0.51757, and down to the right corner at 0.57854.
        bezier76Path.moveTo(
            threeRect.left + threeRect.width() * 0.54583f,
            threeRect.top + threeRect.height() * 0.98340f
        )
        bezier76Path.lineTo(
            threeRect.left + threeRect.width() * 0.53282f,
            threeRect.top + threeRect.height() * 0.76655f
        )
        bezier76Path.lineTo(
            threeRect.left + threeRect.width() * 0.47265f,
            threeRect.top + threeRect.height() * 0.76655f
        )
        bezier76Path.lineTo(
            threeRect.left + threeRect.width() * 0.45964f,
            threeRect.top + threeRect.height() * 0.98340f
        )
        bezier76Path.lineTo(
            threeRect.left + threeRect.width() * 0.42774f,
            threeRect.top + threeRect.height() * 0.98340f
        )
        bezier76Path.lineTo(
            threeRect.left + threeRect.width() * 0.48871f,
            threeRect.top + threeRect.height() * 0.00970f
        )
        bezier76Path.lineTo(
            threeRect.left + threeRect.width() * 0.51757f,
            threeRect.top + threeRect.height() * 0.00970f
        )
        bezier76Path.lineTo(
            threeRect.left + threeRect.width() * 0.57854f,
            threeRect.top + threeRect.height() * 0.98340f
        )
        bezier76Path.lineTo(
            threeRect.left + threeRect.width() * 0.54583f,
            threeRect.top + threeRect.height() * 0.98340f
        )
        bezier76Path.close()
        val paint13 = Paint()
        paint13.setAntiAlias(true)
        paint13.style = Paint.Style.FILL
        paint13.color = starBox
        canvas.drawPath(bezier76Path, paint13)


        //// oneKit frame
        val oneKitRect = RectF(
            threeRect.left + Math.floor((threeRect.width() * 0.56817f + 0.25f).toDouble())
                .toFloat() + 0.25f,
            threeRect.top + Math.floor((threeRect.height() * 0.00002f + 0.50f).toDouble())
                .toFloat() + 0.00f,
            threeRect.left + Math.floor((threeRect.width() * 0.70374f - 0.18f).toDouble())
                .toFloat() + 0.68f,
            threeRect.top + Math.floor((threeRect.height() * 0.99998f + 0.22f).toDouble())
                .toFloat() + 0.28f
        )

        // The fifth glyph is a G-like shape drawn as a single contour with no counter. It has an
        // outer bowl from 0.56817 to 0.70374 of the width, an inner edge that returns at 0.60089,
        // and a notch on the right between about 0.13 and 0.29 of the height.
        val bezier77Path = Path()
        bezier77Path.moveTo(
            threeRect.left + threeRect.width() * 0.64297f,
            threeRect.top + threeRect.height() * 0.99998f
        )
        bezier77Path.cubicTo(
            threeRect.left + threeRect.width() * 0.59866f,
            threeRect.top + threeRect.height() * 0.99998f,
            threeRect.left + threeRect.width() * 0.56817f,
            threeRect.top + threeRect.height() * 0.78867f,
            threeRect.left + threeRect.width() * 0.56817f,
            threeRect.top + threeRect.height() * 0.50277f
        )
        bezier77Path.lineTo(
            threeRect.left + threeRect.width() * 0.56817f,
            threeRect.top + threeRect.height() * 0.49996f
        )
        bezier77Path.cubicTo(
            threeRect.left + threeRect.width() * 0.56817f,
            threeRect.top + threeRect.height() * 0.22514f,
            threeRect.left + threeRect.width() * 0.59968f,
            threeRect.top + threeRect.height() * 0.00002f,
            threeRect.left + threeRect.width() * 0.64276f,
            threeRect.top + threeRect.height() * 0.00002f
        )
        bezier77Path.cubicTo(
            threeRect.left + threeRect.width() * 0.66837f,
            threeRect.top + threeRect.height() * 0.00002f,
            threeRect.left + threeRect.width() * 0.68382f,
            threeRect.top + threeRect.height() * 0.04696f,
            threeRect.left + threeRect.width() * 0.69865f,
            threeRect.top + threeRect.height() * 0.13261f
        )
        bezier77Path.lineTo(
            threeRect.left + threeRect.width() * 0.67894f,
            threeRect.top + threeRect.height() * 0.29418f
        )
        bezier77Path.cubicTo(
            threeRect.left + threeRect.width() * 0.66796f,
            threeRect.top + threeRect.height() * 0.23202f,
            threeRect.left + threeRect.width() * 0.65821f,
            threeRect.top + threeRect.height() * 0.19612f,
            threeRect.left + threeRect.width() * 0.64175f,
            threeRect.top + threeRect.height() * 0.19612f
        )
        bezier77Path.cubicTo(
            threeRect.left + threeRect.width() * 0.61898f,
            threeRect.top + threeRect.height() * 0.19612f,
            threeRect.left + threeRect.width() * 0.60089f,
            threeRect.top + threeRect.height() * 0.33286f,
            threeRect.left + threeRect.width() * 0.60089f,
            threeRect.top + threeRect.height() * 0.49724f
        )
        bezier77Path.lineTo(
            threeRect.left + threeRect.width() * 0.60089f,
            threeRect.top + threeRect.height() * 0.49996f
        )
        bezier77Path.cubicTo(
            threeRect.left + threeRect.width() * 0.60089f,
            threeRect.top + threeRect.height() * 0.67676f,
            threeRect.left + threeRect.width() * 0.61878f,
            threeRect.top + threeRect.height() * 0.80662f,
            threeRect.left + threeRect.width() * 0.64398f,
            threeRect.top + threeRect.height() * 0.80662f
        )
        bezier77Path.cubicTo(
            threeRect.left + threeRect.width() * 0.65536f,
            threeRect.top + threeRect.height() * 0.80662f,
            threeRect.left + threeRect.width() * 0.66553f,
            threeRect.top + threeRect.height() * 0.78728f,
            threeRect.left + threeRect.width() * 0.67345f,
            threeRect.top + threeRect.height() * 0.74861f
        )
        // From 0.74861 the edge rises straight to 0.61049, steps left to 0.64195 and rises again
        // to 0.42677. It then runs right to 0.70374 and drops to 0.84668. This is the inward bar
        // of the G, 0.06179 of the width long.
        bezier77Path.lineTo(
            threeRect.left + threeRect.width() * 0.67345f,
            threeRect.top + threeRect.height() * 0.61049f
        )
        bezier77Path.lineTo(
            threeRect.left + threeRect.width() * 0.64195f,
            threeRect.top + threeRect.height() * 0.61049f
        )
        bezier77Path.lineTo(
            threeRect.left + threeRect.width() * 0.64195f,
            threeRect.top + threeRect.height() * 0.42677f
        )
        bezier77Path.lineTo(
            threeRect.left + threeRect.width() * 0.70374f,
            threeRect.top + threeRect.height() * 0.42677f
        )
        bezier77Path.lineTo(
            threeRect.left + threeRect.width() * 0.70374f,
            threeRect.top + threeRect.height() * 0.84668f
        )
        bezier77Path.cubicTo(
            threeRect.left + threeRect.width() * 0.68910f,
            threeRect.top + threeRect.height() * 0.93090f,
            threeRect.left + threeRect.width() * 0.66898f,
            threeRect.top + threeRect.height() * 0.99998f,
            threeRect.left + threeRect.width() * 0.64297f,
            threeRect.top + threeRect.height() * 0.99998f
        )
        bezier77Path.close()
        val paint14 = Paint()
        paint14.setAntiAlias(true)
        paint14.style = Paint.Style.FILL
        paint14.color = starBox
        canvas.drawPath(bezier77Path, paint14)


        //// twoKit frame
        val twoKitRect = RectF(
            threeRect.left + Math.floor((threeRect.width() * 0.71092f - 0.27f).toDouble())
                .toFloat() + 0.77f,
            threeRect.top,
            threeRect.left + Math.floor((threeRect.width() * 0.86214f - 0.25f).toDouble())
                .toFloat() + 0.75f,
            threeRect.top + Math.floor((threeRect.height() + 0.22f).toDouble()).toFloat() + 0.28f
        )

        // The sixth glyph repeats the first ring exactly, shifted right by 0.71092 of threeRect's
        // width (0.82941 = 0.11849 + 0.71092). It uses the same opposite-direction contours, so
        // its center is left open too.
        val bezier78Path = Path()
        bezier78Path.moveTo(
            threeRect.left + threeRect.width() * 0.82941f,
            threeRect.top + threeRect.height() * 0.49998f
        )
        bezier78Path.cubicTo(
            threeRect.left + threeRect.width() * 0.82941f,
            threeRect.top + threeRect.height() * 0.33426f,
            threeRect.left + threeRect.width() * 0.81153f,
            threeRect.top + threeRect.height() * 0.19613f,
            threeRect.left + threeRect.width() * 0.78632f,
            threeRect.top + threeRect.height() * 0.19613f
        )
        bezier78Path.cubicTo(
            threeRect.left + threeRect.width() * 0.76112f,
            threeRect.top + threeRect.height() * 0.19613f,
            threeRect.left + threeRect.width() * 0.74364f,
            threeRect.top + threeRect.height() * 0.33149f,
            threeRect.left + threeRect.width() * 0.74364f,
            threeRect.top + threeRect.height() * 0.49721f
        )
        bezier78Path.lineTo(
            threeRect.left + threeRect.width() * 0.74364f,
            threeRect.top + threeRect.height() * 0.49998f
        )
        bezier78Path.cubicTo(
            threeRect.left + threeRect.width() * 0.74364f,
            threeRect.top + threeRect.height() * 0.66570f,
            threeRect.left + threeRect.width() * 0.76153f,
            threeRect.top + threeRect.height() * 0.80383f,
            threeRect.left + threeRect.width() * 0.78673f,
            threeRect.top + threeRect.height() * 0.80383f
        )
        bezier78Path.cubicTo(
            threeRect.left + threeRect.width() * 0.81194f,
            threeRect.top + threeRect.height() * 0.80383f,
            threeRect.left + threeRect.width() * 0.82941f,
            threeRect.top + threeRect.height() * 0.66847f,
            threeRect.left + threeRect.width() * 0.82941f,
            threeRect.top + threeRect.height() * 0.50279f
        )
        bezier78Path.lineTo(
            threeRect.left + threeRect.width() * 0.82941f,
            threeRect.top + threeRect.height() * 0.49998f
        )
        bezier78Path.close()
        bezier78Path.moveTo(
            threeRect.left + threeRect.width() * 0.78632f,
            threeRect.top + threeRect.height()
        )
        bezier78Path.cubicTo(
            threeRect.left + threeRect.width() * 0.74243f,
            threeRect.top + threeRect.height(),
            threeRect.left + threeRect.width() * 0.71092f,
            threeRect.top + threeRect.height() * 0.77761f,
            threeRect.left + threeRect.width() * 0.71092f,
            threeRect.top + threeRect.height() * 0.50279f
        )
        bezier78Path.lineTo(
            threeRect.left + threeRect.width() * 0.71092f,
            threeRect.top + threeRect.height() * 0.49998f
        )
        bezier78Path.cubicTo(
            threeRect.left + threeRect.width() * 0.71092f,
            threeRect.top + threeRect.height() * 0.22512f,
            threeRect.left + threeRect.width() * 0.74283f,
            threeRect.top,
            threeRect.left + threeRect.width() * 0.78673f,
            threeRect.top
        )
        bezier78Path.cubicTo(
            threeRect.left + threeRect.width() * 0.83063f,
            threeRect.top,
            threeRect.left + threeRect.width() * 0.86214f,
            threeRect.top + threeRect.height() * 0.22239f,
            threeRect.left + threeRect.width() * 0.86214f,
            threeRect.top + threeRect.height() * 0.49721f
        )
        bezier78Path.lineTo(
            threeRect.left + threeRect.width() * 0.86214f,
            threeRect.top + threeRect.height() * 0.49998f
        )
        bezier78Path.cubicTo(
            threeRect.left + threeRect.width() * 0.86214f,
            threeRect.top + threeRect.height() * 0.77484f,
            threeRect.left + threeRect.width() * 0.83023f,
            threeRect.top + threeRect.height(),
            threeRect.left + threeRect.width() * 0.78632f,
            threeRect.top + threeRect.height()
        )
        bezier78Path.close()
        val paint15 = Paint()
        paint15.setAntiAlias(true)
        paint15.style = Paint.Style.FILL
        paint15.color = starBox
        canvas.drawPath(bezier78Path, paint15)


        //// letterGo frame
        val letterGoRect = RectF(
            threeRect.left + Math.floor((threeRect.width() * 0.88637f - 0.30f).toDouble())
                .toFloat() + 0.80f,
            threeRect.top + Math.floor((threeRect.height() * 0.10239f + 0.07f).toDouble())
                .toFloat() + 0.43f,
            threeRect.left + Math.floor((threeRect.width() * 1.00000f - 0.35f).toDouble())
                .toFloat() + 0.85f,
            threeRect.top + Math.floor((threeRect.height() * 0.89760f - 0.35f).toDouble())
                .toFloat() + 0.85f
        )

        // The last glyph is a plus sign drawn as one twelve-edge polygon. Its vertical bar spans
        // 0.93143 to 0.95472 of the width and 0.10239 to 0.8976 of the height. The horizontal bar
        // spans 0.88637 to 1.0 of the width and 0.4268 to 0.57165 of the height, reaching
        // threeRect's right edge.
        val bezier79Path = Path()
        bezier79Path.moveTo(
            threeRect.left + threeRect.width() * 0.95472f,
            threeRect.top + threeRect.height() * 0.10239f
        )
        bezier79Path.lineTo(
            threeRect.left + threeRect.width() * 0.95472f,
            threeRect.top + threeRect.height() * 0.42680f
        )
        bezier79Path.lineTo(
            threeRect.left + threeRect.width() * 1.00000f,
            threeRect.top + threeRect.height() * 0.42680f
        )
        bezier79Path.lineTo(
            threeRect.left + threeRect.width() * 1.00000f,
            threeRect.top + threeRect.height() * 0.57165f
        )
        bezier79Path.lineTo(
            threeRect.left + threeRect.width() * 0.95472f,
            threeRect.top + threeRect.height() * 0.57165f
        )
        bezier79Path.lineTo(
            threeRect.left + threeRect.width() * 0.95472f,
            threeRect.top + threeRect.height() * 0.89760f
        )
        bezier79Path.lineTo(
            threeRect.left + threeRect.width() * 0.93143f,
            threeRect.top + threeRect.height() * 0.89760f
        )
        bezier79Path.lineTo(
            threeRect.left + threeRect.width() * 0.93143f,
            threeRect.top + threeRect.height() * 0.57165f
        )
        bezier79Path.lineTo(
            threeRect.left + threeRect.width() * 0.88637f,
            threeRect.top + threeRect.height() * 0.57165f
        )
        bezier79Path.lineTo(
            threeRect.left + threeRect.width() * 0.88637f,
            threeRect.top + threeRect.height() * 0.42680f
        )
        bezier79Path.lineTo(
            threeRect.left + threeRect.width() * 0.93143f,
            threeRect.top + threeRect.height() * 0.42680f
        )
        bezier79Path.lineTo(
            threeRect.left + threeRect.width() * 0.93143f,
            threeRect.top + threeRect.height() * 0.10239f
        )
        bezier79Path.lineTo(
            threeRect.left + threeRect.width() * 0.95472f,
            threeRect.top + threeRect.height() * 0.10239f
        )
        bezier79Path.close()
        val paint16 = Paint()
        paint16.setAntiAlias(true)
        paint16.style = Paint.Style.FILL
        paint16.color = starBox
        // After this last glyph, the two restores that follow pop the save and then the layer.
        // Popping the layer is what composites the whole seal onto the caller's canvas at about
        // 85% opacity. Nothing drawn in this method reaches that canvas before then.
        canvas.drawPath(bezier79Path, paint16)

        //// Restore Graphics State
        canvas.restore()

        //// Restore Graphics State
        canvas.restore()
    }

    fun drawGoPremiumNoAds(
        canvas: Canvas, frame: RectF, goPremiumNoAdsTitle: String, goPremiumNoAdsLine1: String,
        goPremiumNoAdsLine2: String, goPremiumNoAdsLine3: String, goPremiumNoAdsLine4: String,
        goPremiumNoAdsSize: Float
    ) {
        //// Color Declarations
        val shadow = Color.argb(0x4d, 0, 0, 0)
        // imageGrey and white are both opaque white, and lineColor and textColor share one color.
        // shadow is black at alpha 0x4d, 77 of 255 or about 30%, so the card darkens what lies
        // beneath it rather than hiding it.
        val imageGrey = Color.argb(0xff, 255, 255, 255)
        val white = Color.argb(0xff, 255, 255, 255)
        val lineColor = Color.argb(0xff, 24, 93, 37)
        val textColor = Color.argb(0xff, 24, 93, 37)
        // All three sizes scale with goPremiumNoAdsSize against a reference of 500. At 500 they
        // are 54 for the title, 40 for the messages and 36 for the header computed below; at 250
        // they halve to 27, 20 and 18.
        val goPremiumNoAdsTitleFontSize: Float = 54.0f * goPremiumNoAdsSize / 500.0f
        val goPremiumNoAdsMessagesFontSize: Float = 40.0f * goPremiumNoAdsSize / 500.0f

        //// groupNoAds
        //// frame AdsKit
        val adsKitFrame = RectF(
            frame.left + Math.floor((frame.width() * 0.00022f + 0.37f).toDouble()).toFloat() + 0.13f,
            frame.top + Math.floor((frame.height() * 0.00600f + 0.50f).toDouble()).toFloat(),
            frame.left + Math.floor((frame.width() * 1.00006f + 0.46f).toDouble()).toFloat() + 0.04f,
            frame.top + Math.floor((frame.height() * 0.99400f + 0.50f).toDouble()).toFloat()
        )
        // adsKitFrame, snapped just above, is the frame with well under a unit trimmed on each
        // side and about 0.6% of the height taken off at the top and at the bottom. A 300×500
        // frame gives left +0.13, right +300.04, top +3 and bottom +497, so adsKitFrame is roughly
        // 300 by 494. All later boxes are fractions of adsKitFrame.
        val goPremiumNoAdsHeaderFontSize: Float = 36.0f * goPremiumNoAdsSize / 500.0f

        //// backgroundBox
        val backgroundBox = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.02145f - 0.37f).toDouble())
                .toFloat() + 0.87f,
            adsKitFrame.top,
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.98327f - 0.37f).toDouble())
                .toFloat() + 0.87f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() + 0.5f).toDouble()).toFloat()
        )

        //// roundedRectangle
        val roundedRectanglePath = Path()
        // backgroundBox keeps adsKitFrame's top and rounded height and spans about 2.1% to 98.3%
        // of its width, 6.87 to 294.87 on a 300-wide frame. The 20-unit corner radius is fixed and
        // does not follow goPremiumNoAdsSize, so the corners take a larger share of a small card.
        roundedRectanglePath.addRoundRect(backgroundBox, 20.0f, 20.0f, Path.Direction.CW)
        val paint = Paint()
        paint.setAntiAlias(true)
        paint.style = Paint.Style.FILL
        paint.color = shadow
        canvas.drawPath(roundedRectanglePath, paint)


        //// textKit1 frame
        val textKit1Rect = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.34650f - 0.37f).toDouble())
                .toFloat() + 0.87f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.36510f + 0.14f).toDouble())
                .toFloat() + 0.36f,
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.66322f - 0.37f).toDouble())
                .toFloat() + 0.87f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.48454f + 0.14f).toDouble())
                .toFloat() + 0.36f
        )
        val paint1 = TextPaint()
        paint1.color = textColor
        // Each text block makes its own TextPaint and loads its typeface again. A null
        // ApplicationEx.sharedInstance() makes the !! here throw before any text is drawn,
        // although the backdrop has already been painted by then.
        paint1.typeface = Typeface.createFromAsset(
            ApplicationEx.sharedInstance()!!.assets, "Roboto-Italic.ttf"
        )
        paint1.textSize = goPremiumNoAdsMessagesFontSize
        // ALIGN_CENTER centers each wrapped line within the 95-unit width. Because the layout is
        // then moved to the box's left edge, the text ends up horizontally centered in the box.
        val goPremiumNoAdsLine1Layout = StaticLayout(
            goPremiumNoAdsLine1,
            paint1,
            textKit1Rect.width().toInt(),
            Alignment.ALIGN_CENTER,
            1.0f,
            0.0f,
            false
        )
        canvas.save()
        canvas.clipRect(textKit1Rect)
        // Vertical centering works as in drawGoPremiumStar: a one-line layout 47 tall in this
        // 59-tall box would start (59 − 47) / 2 = 6 below the box top.
        canvas.translate(
            textKit1Rect.left,
            textKit1Rect.top + (textKit1Rect.height() - goPremiumNoAdsLine1Layout.height) / 2
        )
        goPremiumNoAdsLine1Layout.draw(canvas)
        canvas.restore()


        //// verticalDoubleLine1
        //// frame
        val verticalDoubleLine1Rect = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.66428f - 0.01f).toDouble())
                .toFloat() + 0.51f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.43162f + 0.28f).toDouble())
                .toFloat() + 0.22f,
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.76116f - 0.13f).toDouble())
                .toFloat() + 0.63f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.43162f + 0.28f).toDouble())
                .toFloat() + 0.22f
        )
        val verticalDoubleLine1Path = Path()
        verticalDoubleLine1Path.moveTo(
            adsKitFrame.left + adsKitFrame.width() * 0.66428f,
            adsKitFrame.top + adsKitFrame.height() * 0.43162f
        )
        verticalDoubleLine1Path.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.76116f,
            adsKitFrame.top + adsKitFrame.height() * 0.43162f
        )
        val paint2 = Paint()
        paint2.setAntiAlias(true)
        // The 1.43 stroke is fixed in canvas units, unlike the text, which scales with
        // goPremiumNoAdsSize.
        paint2.strokeWidth = 1.43f
        paint2.strokeMiter = 10.0f
        canvas.save()
        paint2.style = Paint.Style.STROKE
        paint2.color = lineColor
        canvas.drawPath(verticalDoubleLine1Path, paint2)
        canvas.restore()


        //// verticalDoubleLine2
        //// frame
        val verticalDoubleLine2Rect = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.24984f - 0.38f).toDouble())
                .toFloat() + 0.88f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.43162f + 0.28f).toDouble())
                .toFloat() + 0.22f,
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.34672f + 0.50f).toDouble())
                .toFloat() + 0.00f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.43162f + 0.28f).toDouble())
                .toFloat() + 0.22f
        )
        val verticalDoubleLine2Path = Path()
        verticalDoubleLine2Path.moveTo(
            adsKitFrame.left + adsKitFrame.width() * 0.24984f,
            adsKitFrame.top + adsKitFrame.height() * 0.43162f
        )
        verticalDoubleLine2Path.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.34672f,
            adsKitFrame.top + adsKitFrame.height() * 0.43162f
        )
        val paint3 = Paint()
        paint3.setAntiAlias(true)
        paint3.strokeWidth = 1.43f
        paint3.strokeMiter = 10.0f
        canvas.save()
        paint3.style = Paint.Style.STROKE
        paint3.color = lineColor
        canvas.drawPath(verticalDoubleLine2Path, paint3)
        canvas.restore()


        //// textKit2 frame
        val textKit2Rect = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.07313f - 0.37f).toDouble())
                .toFloat() + 0.87f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.45852f - 0.01f).toDouble())
                .toFloat() + 0.51f,
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.95160f - 0.37f).toDouble())
                .toFloat() + 0.87f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.61642f - 0.01f).toDouble())
                .toFloat() + 0.51f
        )
        val paint4 = TextPaint()
        paint4.color = textColor
        paint4.typeface = Typeface.createFromAsset(
            ApplicationEx.sharedInstance()!!.assets, "Roboto-Bold.ttf"
        )
        paint4.textSize = goPremiumNoAdsTitleFontSize
        val goPremiumNoAdsLine2Layout = StaticLayout(
            goPremiumNoAdsLine2,
            paint4,
            textKit2Rect.width().toInt(),
            Alignment.ALIGN_CENTER,
            1.0f,
            0.0f,
            false
        )
        canvas.save()
        canvas.clipRect(textKit2Rect)
        canvas.translate(
            textKit2Rect.left,
            textKit2Rect.top + (textKit2Rect.height() - goPremiumNoAdsLine2Layout.height) / 2
        )
        goPremiumNoAdsLine2Layout.draw(canvas)
        canvas.restore()


        //// textKit3 frame
        val textKit3Rect = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.07313f - 0.37f).toDouble())
                .toFloat() + 0.87f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.57691f - 0.49f).toDouble())
                .toFloat() + 0.99f,
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.95160f - 0.37f).toDouble())
                .toFloat() + 0.87f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.70241f - 0.49f).toDouble())
                .toFloat() + 0.99f
        )
        val paint5 = TextPaint()
        paint5.color = textColor
        paint5.typeface = Typeface.createFromAsset(
            ApplicationEx.sharedInstance()!!.assets, "Roboto-Italic.ttf"
        )
        paint5.textSize = goPremiumNoAdsMessagesFontSize
        val goPremiumNoAdsLine3Layout = StaticLayout(
            goPremiumNoAdsLine3,
            paint5,
            textKit3Rect.width().toInt(),
            Alignment.ALIGN_CENTER,
            1.0f,
            0.0f,
            false
        )
        canvas.save()
        canvas.clipRect(textKit3Rect)
        canvas.translate(
            textKit3Rect.left,
            textKit3Rect.top + (textKit3Rect.height() - goPremiumNoAdsLine3Layout.height) / 2
        )
        goPremiumNoAdsLine3Layout.draw(canvas)
        canvas.restore()


        //// textKit4 frame
        val textKit4Rect = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.07313f - 0.37f).toDouble())
                .toFloat() + 0.87f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.67029f + 0.38f).toDouble())
                .toFloat() + 0.12f,
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.95160f - 0.37f).toDouble())
                .toFloat() + 0.87f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.82818f + 0.38f).toDouble())
                .toFloat() + 0.12f
        )
        val paint6 = TextPaint()
        paint6.color = textColor
        paint6.typeface = Typeface.createFromAsset(
            ApplicationEx.sharedInstance()!!.assets, "Roboto-Bold.ttf"
        )
        paint6.textSize = goPremiumNoAdsTitleFontSize
        val goPremiumNoAdsLine4Layout = StaticLayout(
            goPremiumNoAdsLine4,
            paint6,
            textKit4Rect.width().toInt(),
            Alignment.ALIGN_CENTER,
            1.0f,
            0.0f,
            false
        )
        canvas.save()
        canvas.clipRect(textKit4Rect)
        canvas.translate(
            textKit4Rect.left,
            textKit4Rect.top + (textKit4Rect.height() - goPremiumNoAdsLine4Layout.height) / 2
        )
        goPremiumNoAdsLine4Layout.draw(canvas)
        canvas.restore()


        //// title frame
        val titleTextRect = RectF(
            adsKitFrame.left,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.08166f + 0.16f).toDouble())
                .toFloat() + 0.34f,
            adsKitFrame.left + Math.floor((adsKitFrame.width() - 0.41f).toDouble()).toFloat() + 0.91f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.20312f + 0.16f).toDouble())
                .toFloat() + 0.34f
        )
        // The header box spans adsKitFrame's full width and 0.08166 to 0.20312 of its height,
        // which is x 0 to 299.91 and y 40.34 to 100.34 on a frame of roughly 300 by 494. The text
        // is white in the medium face at 36 per 500.
        val paint7 = TextPaint()
        paint7.color = white
        paint7.typeface = Typeface.createFromAsset(
            ApplicationEx.sharedInstance()!!.assets, "Roboto-Medium.ttf"
        )
        paint7.textSize = goPremiumNoAdsHeaderFontSize
        // With a 299.91-wide box the layout width is truncated to 299.
        val goPremiumNoAdsTitleLayout = StaticLayout(
            goPremiumNoAdsTitle,
            paint7,
            titleTextRect.width().toInt(),
            Alignment.ALIGN_CENTER,
            1.0f,
            0.0f,
            false
        )
        canvas.save()
        canvas.clipRect(titleTextRect)
        canvas.translate(
            titleTextRect.left,
            titleTextRect.top + (titleTextRect.height() - goPremiumNoAdsTitleLayout.height) / 2
        )
        goPremiumNoAdsTitleLayout.draw(canvas)
        canvas.restore()


        //// vHeartCircle frame
        val vHeartCircleRect = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.44685f + 0.43f).toDouble())
                .toFloat() + 0.07f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.22196f - 0.15f).toDouble())
                .toFloat() + 0.65f,
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.55353f + 0.43f).toDouble())
                .toFloat() + 0.07f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.33532f - 0.15f).toDouble())
                .toFloat() + 0.65f
        )
        // The ring spans 0.44685 to 0.55353 of the width and 0.22196 to 0.33532 of the height.
        // Because the two ranges are fractions of different dimensions, it is a true circle only
        // when adsKitFrame is about 1.063 times as wide as it is tall. A frame of roughly 300 by
        // 494 gives an upright ellipse of 32 by 56.
        val vHeartCircleRectOvalPath = Path()
        vHeartCircleRectOvalPath.addOval(vHeartCircleRect, Path.Direction.CW)
        val paint8 = Paint()
        paint8.setAntiAlias(true)
        // The stroke width of 4 is fixed, half inside and half outside the oval, and does not
        // scale with the card.
        paint8.strokeWidth = 4.0f
        paint8.strokeMiter = 10.0f
        canvas.save()
        paint8.style = Paint.Style.STROKE
        paint8.color = imageGrey
        canvas.drawPath(vHeartCircleRectOvalPath, paint8)
        canvas.restore()


        //// vHeartInside frame
        val vHeartInsideRect = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.46225f + 0.19f).toDouble())
                .toFloat() + 0.31f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.23797f - 0.06f).toDouble())
                .toFloat() + 0.56f,
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.53777f - 0.11f).toDouble())
                .toFloat() + 0.61f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.31898f - 0.08f).toDouble())
                .toFloat() + 0.58f
        )
        // A single 4-wide stroke runs from (0.46225, 0.23797) to (0.53777, 0.31898) of
        // adsKitFrame, upper left to lower right across the ring. With butt caps, its ends stop
        // exactly at those points. Like the ring, its angle depends on the frame's aspect ratio.
        val vHeartInsidePath = Path()
        vHeartInsidePath.moveTo(
            adsKitFrame.left + adsKitFrame.width() * 0.46225f,
            adsKitFrame.top + adsKitFrame.height() * 0.23797f
        )
        vHeartInsidePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.53777f,
            adsKitFrame.top + adsKitFrame.height() * 0.31898f
        )
        val paint9 = Paint()
        paint9.setAntiAlias(true)
        paint9.strokeWidth = 4.0f
        paint9.strokeMiter = 10.0f
        canvas.save()
        paint9.style = Paint.Style.STROKE
        paint9.color = imageGrey
        canvas.drawPath(vHeartInsidePath, paint9)
        canvas.restore()
    }

    fun drawGoPremiumShareLocation(
        canvas: Canvas, frame: RectF, goPremiumShareLocationTitle: String,
        goPremiumShareLocationLine1: String, goPremiumShareLocationLine2: String,
        goPremiumShareLocationLine3: String, goPremiumShareLocationLine4: String,
        goPremiumShareLocationLine5: String, goPremiumShareLocationLine6: String,
        goPremiumShareLocationSize: Float
    ) {
        //// Color Declarations
        val wideIcon = Color.argb(0xff, 255, 255, 255)
        // wideIcon and textWhiteColor are opaque white, and imageColor and textColor share one
        // color. shadow is black at about 30% alpha, as on the other card.
        val shadow = Color.argb(0x4d, 0, 0, 0)
        val imageColor = Color.argb(0xff, 24, 93, 37)
        val textWhiteColor = Color.argb(0xff, 255, 255, 255)
        val textColor = Color.argb(0xff, 24, 93, 37)
        val goPremiumShareLocationMessagesFontSize: Float = 40.0f * goPremiumShareLocationSize / 500.0f
        val goPremiumShareLocationLine3FontSize: Float = 43.0f * goPremiumShareLocationSize / 500.0f
        val goPremiumShareLocationTitleFontSize: Float = 36.0f * goPremiumShareLocationSize / 500.0f
        val goPremiumShareLocationHighlightFontSize: Float = 54.0f * goPremiumShareLocationSize / 500.0f

        //// groupShareLocation
        //// frame AdsKit
        val adsKitFrame = RectF(
            frame.left + 13.0f,
            frame.top + Math.floor((frame.height() * 0.00600f + 0.50f).toDouble()).toFloat(),
            frame.right - 12.0f,
            frame.top + Math.floor((frame.height() * 1.01400f + 0.50f).toDouble()).toFloat()
        )

        //// backgroundBox
        val backgroundBox = RectF(
            adsKitFrame.left, adsKitFrame.top,
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.99826f + 0.50f).toDouble())
                .toFloat(),
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.98016f + 0.50f).toDouble())
                .toFloat()
        )

        //// roundedRectangle
        val roundedRectanglePath = Path()
        // adsKitFrame is the frame inset by a fixed 13 on the left and 12 on the right. Vertically
        // it runs from about 0.6% to 101.4% of the frame height, so on a 500-tall frame it goes
        // from top + 3 to top + 507, past the frame's bottom. backgroundBox takes 99.826% of that
        // width and 98.016% of that 504 height, rounded, so the card ends at top + 497, inside the
        // frame. Its corners use a fixed radius of 20.
        roundedRectanglePath.addRoundRect(backgroundBox, 20.0f, 20.0f, Path.Direction.CW)
        val paint = Paint()
        paint.setAntiAlias(true)
        paint.style = Paint.Style.FILL
        paint.color = shadow
        canvas.drawPath(roundedRectanglePath, paint)


        //// textKit2 frame
        val textKit2Rect = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.32870f + 0.50f).toDouble())
                .toFloat(),
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.26460f + 0.14f).toDouble())
                .toFloat() + 0.36f,
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.67130f + 0.50f).toDouble())
                .toFloat(),
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.38167f + 0.14f).toDouble())
                .toFloat() + 0.36f
        )
        val paint1 = TextPaint()
        paint1.color = textColor
        paint1.typeface = Typeface.createFromAsset(
            ApplicationEx.sharedInstance()!!.assets, "Roboto-Italic.ttf"
        )
        paint1.textSize = goPremiumShareLocationMessagesFontSize
        val goPremiumShareLocationLine1Layout = StaticLayout(
            goPremiumShareLocationLine1,
            paint1,
            textKit2Rect.width().toInt(),
            Alignment.ALIGN_CENTER,
            1.0f,
            0.0f,
            false
        )
        canvas.save()
        canvas.clipRect(textKit2Rect)
        canvas.translate(
            textKit2Rect.left,
            textKit2Rect.top + (textKit2Rect.height() - goPremiumShareLocationLine1Layout.height) / 2
        )
        goPremiumShareLocationLine1Layout.draw(canvas)
        canvas.restore()


        //// verticalDoubleLine1
        //// frame
        val verticalDoubleLine1Rect = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.67171f + 0.27f).toDouble())
                .toFloat() + 0.23f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.33179f + 0.28f).toDouble())
                .toFloat() + 0.22f,
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.77648f + 0.02f).toDouble())
                .toFloat() + 0.48f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.33179f + 0.28f).toDouble())
                .toFloat() + 0.22f
        )
        val verticalDoubleLine1Path = Path()
        verticalDoubleLine1Path.moveTo(
            adsKitFrame.left + adsKitFrame.width() * 0.67171f,
            adsKitFrame.top + adsKitFrame.height() * 0.33179f
        )
        verticalDoubleLine1Path.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.77648f,
            adsKitFrame.top + adsKitFrame.height() * 0.33179f
        )
        val paint2 = Paint()
        paint2.setAntiAlias(true)
        paint2.strokeWidth = 1.43f
        paint2.strokeMiter = 10.0f
        canvas.save()
        paint2.style = Paint.Style.STROKE
        paint2.color = imageColor
        canvas.drawPath(verticalDoubleLine1Path, paint2)
        canvas.restore()


        //// verticalDoubleLine2
        //// frame
        val verticalDoubleLine2Rect = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.22352f - 0.02f).toDouble())
                .toFloat() + 0.52f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.33179f + 0.28f).toDouble())
                .toFloat() + 0.22f,
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.32829f - 0.27f).toDouble())
                .toFloat() + 0.77f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.33179f + 0.28f).toDouble())
                .toFloat() + 0.22f
        )
        val verticalDoubleLine2Path = Path()
        verticalDoubleLine2Path.moveTo(
            adsKitFrame.left + adsKitFrame.width() * 0.22352f,
            adsKitFrame.top + adsKitFrame.height() * 0.33179f
        )
        verticalDoubleLine2Path.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.32829f,
            adsKitFrame.top + adsKitFrame.height() * 0.33179f
        )
        val paint3 = Paint()
        paint3.setAntiAlias(true)
        paint3.strokeWidth = 1.43f
        paint3.strokeMiter = 10.0f
        canvas.save()
        paint3.style = Paint.Style.STROKE
        paint3.color = imageColor
        canvas.drawPath(verticalDoubleLine2Path, paint3)
        canvas.restore()


        //// textKitAd frame
        val ad2TextRect = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.00174f + 0.50f).toDouble())
                .toFloat(),
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.35617f - 0.01f).toDouble())
                .toFloat() + 0.51f,
            adsKitFrame.left + Math.floor((adsKitFrame.width() + 0.50f).toDouble())
                .toFloat(),
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.51093f - 0.01f).toDouble())
                .toFloat() + 0.51f
        )
        val paint4 = TextPaint()
        paint4.color = textColor
        paint4.typeface = Typeface.createFromAsset(
            ApplicationEx.sharedInstance()!!.assets, "Roboto-Bold.ttf"
        )
        paint4.textSize = goPremiumShareLocationHighlightFontSize
        val goPremiumShareLocationLine2Layout = StaticLayout(
            goPremiumShareLocationLine2,
            paint4,
            ad2TextRect.width().toInt(),
            Alignment.ALIGN_CENTER,
            1.0f,
            0.0f,
            false
        )
        canvas.save()
        canvas.clipRect(ad2TextRect)
        canvas.translate(
            ad2TextRect.left,
            ad2TextRect.top + (ad2TextRect.height() - goPremiumShareLocationLine2Layout.height) / 2
        )
        goPremiumShareLocationLine2Layout.draw(canvas)
        canvas.restore()


        //// textKitAd1 frame
        val ad1TextRect = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.00174f + 0.50f).toDouble())
                .toFloat(),
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.47221f - 0.49f).toDouble())
                .toFloat() + 0.99f,
            adsKitFrame.left + Math.floor((adsKitFrame.width() + 0.50f).toDouble())
                .toFloat(),
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.59522f - 0.49f).toDouble())
                .toFloat() + 0.99f
        )
        val paint5 = TextPaint()
        paint5.color = textColor
        paint5.typeface = Typeface.createFromAsset(
            ApplicationEx.sharedInstance()!!.assets, "Roboto-Italic.ttf"
        )
        paint5.textSize = goPremiumShareLocationLine3FontSize
        val goPremiumShareLocationLine3Layout = StaticLayout(
            goPremiumShareLocationLine3,
            paint5,
            ad1TextRect.width().toInt(),
            Alignment.ALIGN_CENTER,
            1.0f,
            0.0f,
            false
        )
        canvas.save()
        canvas.clipRect(ad1TextRect)
        canvas.translate(
            ad1TextRect.left,
            ad1TextRect.top + (ad1TextRect.height() - goPremiumShareLocationLine3Layout.height) / 2
        )
        goPremiumShareLocationLine3Layout.draw(canvas)
        canvas.restore()


        //// textKitAdShare frame
        val ad3TextRect = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.00174f + 0.50f).toDouble())
                .toFloat(),
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.56373f + 0.38f).toDouble())
                .toFloat() + 0.12f,
            adsKitFrame.left + Math.floor((adsKitFrame.width() + 0.50f).toDouble())
                .toFloat(),
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.71849f + 0.38f).toDouble())
                .toFloat() + 0.12f
        )
        val paint6 = TextPaint()
        paint6.color = textColor
        paint6.typeface = Typeface.createFromAsset(
            ApplicationEx.sharedInstance()!!.assets, "Roboto-Bold.ttf"
        )
        paint6.textSize = goPremiumShareLocationHighlightFontSize
        val goPremiumShareLocationLine4Layout = StaticLayout(
            goPremiumShareLocationLine4,
            paint6,
            ad3TextRect.width().toInt(),
            Alignment.ALIGN_CENTER,
            1.0f,
            0.0f,
            false
        )
        canvas.save()
        canvas.clipRect(ad3TextRect)
        canvas.translate(
            ad3TextRect.left,
            ad3TextRect.top + (ad3TextRect.height() - goPremiumShareLocationLine4Layout.height) / 2
        )
        goPremiumShareLocationLine4Layout.draw(canvas)
        canvas.restore()


        //// textKit1 frame
        val textKit1Rect = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.00174f + 0.50f).toDouble())
                .toFloat(),
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.00595f + 0.50f).toDouble())
                .toFloat(),
            adsKitFrame.left + Math.floor((adsKitFrame.width() + 0.50f).toDouble())
                .toFloat(),
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.12500f + 0.50f).toDouble())
                .toFloat()
        )
        // The title takes the top band, 0.00595 to 0.125 of adsKitFrame's height across its full
        // width, in white medium weight at 36 per 500. On a 504-tall frame that is y 3 to 63.
        val paint7 = TextPaint()
        paint7.color = textWhiteColor
        paint7.typeface = Typeface.createFromAsset(
            ApplicationEx.sharedInstance()!!.assets, "Roboto-Medium.ttf"
        )
        paint7.textSize = goPremiumShareLocationTitleFontSize
        val goPremiumShareLocationTitle1Layout = StaticLayout(
            goPremiumShareLocationTitle,
            paint7,
            textKit1Rect.width().toInt(),
            Alignment.ALIGN_CENTER,
            1.0f,
            0.0f,
            false
        )
        canvas.save()
        canvas.clipRect(textKit1Rect)
        canvas.translate(
            textKit1Rect.left,
            textKit1Rect.top + (textKit1Rect.height() - goPremiumShareLocationTitle1Layout.height) / 2
        )
        goPremiumShareLocationTitle1Layout.draw(canvas)
        canvas.restore()


        //// vPinDot frame
        val vPinDotRect = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.45497f - 0.11f).toDouble())
                .toFloat() + 0.61f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.16820f - 0.27f).toDouble())
                .toFloat() + 0.77f,
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.54503f + 0.11f).toDouble())
                .toFloat() + 0.39f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.24692f + 0.05f).toDouble())
                .toFloat() + 0.45f
        )
        // The figure is one closed outline of straight segments and small cubic corners, filled
        // white, lying within about 0.455 to 0.546 of the width and 0.168 to 0.247 of the height.
        // It repeats the outline of the figure in drawShareLocationIcon segment for segment. Here,
        // though, the coordinates are fractions of adsKitFrame rather than a 50-unit box, so the
        // figure stretches with the card instead of keeping a fixed aspect.
        val imagePath = Path()
        imagePath.moveTo(
            adsKitFrame.left + adsKitFrame.width() * 0.54488f,
            adsKitFrame.top + adsKitFrame.height() * 0.20494f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.54470f,
            adsKitFrame.top + adsKitFrame.height() * 0.20563f
        )
        imagePath.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.54405f,
            adsKitFrame.top + adsKitFrame.height() * 0.20812f,
            adsKitFrame.left + adsKitFrame.width() * 0.54151f,
            adsKitFrame.top + adsKitFrame.height() * 0.20962f,
            adsKitFrame.left + adsKitFrame.width() * 0.53901f,
            adsKitFrame.top + adsKitFrame.height() * 0.20897f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.52504f,
            adsKitFrame.top + adsKitFrame.height() * 0.20531f
        )
        imagePath.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.52371f,
            adsKitFrame.top + adsKitFrame.height() * 0.20496f,
            adsKitFrame.left + adsKitFrame.width() * 0.52268f,
            adsKitFrame.top + adsKitFrame.height() * 0.20407f,
            adsKitFrame.left + adsKitFrame.width() * 0.52208f,
            adsKitFrame.top + adsKitFrame.height() * 0.20294f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.51925f,
            adsKitFrame.top + adsKitFrame.height() * 0.19687f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.51674f,
            adsKitFrame.top + adsKitFrame.height() * 0.19257f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.50427f,
            adsKitFrame.top + adsKitFrame.height() * 0.20914f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.51232f,
            adsKitFrame.top + adsKitFrame.height() * 0.22544f
        )
        imagePath.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.51232f,
            adsKitFrame.top + adsKitFrame.height() * 0.22544f,
            adsKitFrame.left + adsKitFrame.width() * 0.51047f,
            adsKitFrame.top + adsKitFrame.height() * 0.22791f,
            adsKitFrame.left + adsKitFrame.width() * 0.50990f,
            adsKitFrame.top + adsKitFrame.height() * 0.22865f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.49755f,
            adsKitFrame.top + adsKitFrame.height() * 0.24507f
        )
        imagePath.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.49663f,
            adsKitFrame.top + adsKitFrame.height() * 0.24628f,
            adsKitFrame.left + adsKitFrame.width() * 0.49524f,
            adsKitFrame.top + adsKitFrame.height() * 0.24692f,
            adsKitFrame.left + adsKitFrame.width() * 0.49382f,
            adsKitFrame.top + adsKitFrame.height() * 0.24692f
        )
        imagePath.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.49285f,
            adsKitFrame.top + adsKitFrame.height() * 0.24692f,
            adsKitFrame.left + adsKitFrame.width() * 0.49187f,
            adsKitFrame.top + adsKitFrame.height() * 0.24662f,
            adsKitFrame.left + adsKitFrame.width() * 0.49102f,
            adsKitFrame.top + adsKitFrame.height() * 0.24598f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.49046f,
            adsKitFrame.top + adsKitFrame.height() * 0.24556f
        )
        imagePath.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.48841f,
            adsKitFrame.top + adsKitFrame.height() * 0.24400f,
            adsKitFrame.left + adsKitFrame.width() * 0.48800f,
            adsKitFrame.top + adsKitFrame.height() * 0.24106f,
            adsKitFrame.left + adsKitFrame.width() * 0.48955f,
            adsKitFrame.top + adsKitFrame.height() * 0.23901f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.50059f,
            adsKitFrame.top + adsKitFrame.height() * 0.22433f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.49290f,
            adsKitFrame.top + adsKitFrame.height() * 0.20875f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.48147f,
            adsKitFrame.top + adsKitFrame.height() * 0.22412f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.45834f,
            adsKitFrame.top + adsKitFrame.height() * 0.21739f
        )
        imagePath.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.45587f,
            adsKitFrame.top + adsKitFrame.height() * 0.21668f,
            adsKitFrame.left + adsKitFrame.width() * 0.45444f,
            adsKitFrame.top + adsKitFrame.height() * 0.21408f,
            adsKitFrame.left + adsKitFrame.width() * 0.45515f,
            adsKitFrame.top + adsKitFrame.height() * 0.21160f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.45535f,
            adsKitFrame.top + adsKitFrame.height() * 0.21093f
        )
        imagePath.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.45606f,
            adsKitFrame.top + adsKitFrame.height() * 0.20845f,
            adsKitFrame.left + adsKitFrame.width() * 0.45865f,
            adsKitFrame.top + adsKitFrame.height() * 0.20702f,
            adsKitFrame.left + adsKitFrame.width() * 0.46112f,
            adsKitFrame.top + adsKitFrame.height() * 0.20773f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.47764f,
            adsKitFrame.top + adsKitFrame.height() * 0.21252f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.48792f,
            adsKitFrame.top + adsKitFrame.height() * 0.19868f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.50156f,
            adsKitFrame.top + adsKitFrame.height() * 0.18057f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.49458f,
            adsKitFrame.top + adsKitFrame.height() * 0.17923f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.48440f,
            adsKitFrame.top + adsKitFrame.height() * 0.19277f
        )
        imagePath.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.48349f,
            adsKitFrame.top + adsKitFrame.height() * 0.19399f,
            adsKitFrame.left + adsKitFrame.width() * 0.48209f,
            adsKitFrame.top + adsKitFrame.height() * 0.19463f,
            adsKitFrame.left + adsKitFrame.width() * 0.48068f,
            adsKitFrame.top + adsKitFrame.height() * 0.19463f
        )
        imagePath.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.47970f,
            adsKitFrame.top + adsKitFrame.height() * 0.19463f,
            adsKitFrame.left + adsKitFrame.width() * 0.47872f,
            adsKitFrame.top + adsKitFrame.height() * 0.19432f,
            adsKitFrame.left + adsKitFrame.width() * 0.47788f,
            adsKitFrame.top + adsKitFrame.height() * 0.19368f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.47731f,
            adsKitFrame.top + adsKitFrame.height() * 0.19326f
        )
        imagePath.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.47527f,
            adsKitFrame.top + adsKitFrame.height() * 0.19170f,
            adsKitFrame.left + adsKitFrame.width() * 0.47486f,
            adsKitFrame.top + adsKitFrame.height() * 0.18877f,
            adsKitFrame.left + adsKitFrame.width() * 0.47641f,
            adsKitFrame.top + adsKitFrame.height() * 0.18671f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.48511f,
            adsKitFrame.top + adsKitFrame.height() * 0.17514f
        )
        imagePath.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.48615f,
            adsKitFrame.top + adsKitFrame.height() * 0.17376f,
            adsKitFrame.left + adsKitFrame.width() * 0.49034f,
            adsKitFrame.top + adsKitFrame.height() * 0.16820f,
            adsKitFrame.left + adsKitFrame.width() * 0.49034f,
            adsKitFrame.top + adsKitFrame.height() * 0.16820f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.50830f,
            adsKitFrame.top + adsKitFrame.height() * 0.17161f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.50831f,
            adsKitFrame.top + adsKitFrame.height() * 0.17159f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.52372f,
            adsKitFrame.top + adsKitFrame.height() * 0.18330f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.52600f,
            adsKitFrame.top + adsKitFrame.height() * 0.18791f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.52992f,
            adsKitFrame.top + adsKitFrame.height() * 0.19620f
        )
        imagePath.lineTo(
            adsKitFrame.left + adsKitFrame.width() * 0.54155f,
            adsKitFrame.top + adsKitFrame.height() * 0.19924f
        )
        imagePath.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.54403f,
            adsKitFrame.top + adsKitFrame.height() * 0.19990f,
            adsKitFrame.left + adsKitFrame.width() * 0.54553f,
            adsKitFrame.top + adsKitFrame.height() * 0.20245f,
            adsKitFrame.left + adsKitFrame.width() * 0.54488f,
            adsKitFrame.top + adsKitFrame.height() * 0.20494f
        )
        imagePath.close()
        val paint10 = Paint()
        paint10.setAntiAlias(true)
        paint10.style = Paint.Style.FILL
        // The figure and the three arcs all use wideIcon, opaque white, so together they form one
        // white mark on the darkened card.
        paint10.color = wideIcon
        canvas.drawPath(imagePath, paint10)


        //// centerDotMask frame
        val centerDotMaskCopyRect = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.51652f + 0.50f).toDouble())
                .toFloat(),
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.15675f + 0.50f).toDouble())
                .toFloat(),
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.53391f + 0.50f).toDouble())
                .toFloat(),
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.17460f + 0.50f).toDouble())
                .toFloat()
        )
        // A small white disc sits at 0.51652 to 0.53391 of the width and 0.15675 to 0.1746 of the
        // height, with edges rounded to whole units, at the figure's upper right. Color.WHITE here
        // is the same opaque white as wideIcon.
        val centerDotMaskCopyPath = Path()
        centerDotMaskCopyPath.addOval(centerDotMaskCopyRect, Path.Direction.CW)
        val paint11 = Paint()
        paint11.setAntiAlias(true)
        paint11.style = Paint.Style.FILL
        paint11.color = Color.WHITE
        canvas.drawPath(centerDotMaskCopyPath, paint11)


        //// centerDotMask text
        val paint12 = TextPaint()
        paint12.color = Color.BLACK
        paint12.typeface = Typeface.createFromAsset(
            ApplicationEx.sharedInstance()!!.assets, "Roboto-Regular.ttf"
        )
        paint12.textSize = 12.0f
        val textLayout = StaticLayout(
            "\n",
            paint12,
            centerDotMaskCopyRect.width().toInt(),
            Alignment.ALIGN_CENTER,
            1.0f,
            0.0f,
            false
        )
        canvas.save()
        canvas.clipRect(centerDotMaskCopyRect)
        canvas.translate(centerDotMaskCopyRect.left, centerDotMaskCopyRect.top)
        textLayout.draw(canvas)
        canvas.restore()


        //// arcGPS frame
        val arcGPSRect = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.47299f - 0.47f).toDouble())
                .toFloat() + 0.97f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.13733f + 0.29f).toDouble())
                .toFloat() + 0.21f,
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.51674f + 0.38f).toDouble())
                .toFloat() + 0.12f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.15746f + 0.14f).toDouble())
                .toFloat() + 0.36f
        )
        // Three thin crescent bands nest above the figure: the smallest, arcGPS2, lowest and the
        // largest, arcGPS3, highest. Each is one closed contour made of a short cubic cap, a long
        // curve along one side, a second cap and a long curve back. The bands are filled, not
        // stroked, so their thickness scales with the card. This one spans about 0.473 to 0.517 of
        // the width and 0.137 to 0.157 of the height.
        val arcGPSPath = Path()
        arcGPSPath.moveTo(
            adsKitFrame.left + adsKitFrame.width() * 0.47330f,
            adsKitFrame.top + adsKitFrame.height() * 0.15354f
        )
        arcGPSPath.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.47260f,
            adsKitFrame.top + adsKitFrame.height() * 0.15485f,
            adsKitFrame.left + adsKitFrame.width() * 0.47312f,
            adsKitFrame.top + adsKitFrame.height() * 0.15646f,
            adsKitFrame.left + adsKitFrame.width() * 0.47447f,
            adsKitFrame.top + adsKitFrame.height() * 0.15715f
        )
        arcGPSPath.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.47581f,
            adsKitFrame.top + adsKitFrame.height() * 0.15784f,
            adsKitFrame.left + adsKitFrame.width() * 0.47748f,
            adsKitFrame.top + adsKitFrame.height() * 0.15733f,
            adsKitFrame.left + adsKitFrame.width() * 0.47818f,
            adsKitFrame.top + adsKitFrame.height() * 0.15602f
        )
        arcGPSPath.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.48472f,
            adsKitFrame.top + adsKitFrame.height() * 0.14387f,
            adsKitFrame.left + adsKitFrame.width() * 0.50021f,
            adsKitFrame.top + adsKitFrame.height() * 0.13915f,
            adsKitFrame.left + adsKitFrame.width() * 0.51271f,
            adsKitFrame.top + adsKitFrame.height() * 0.14551f
        )
        arcGPSPath.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.51406f,
            adsKitFrame.top + adsKitFrame.height() * 0.14619f,
            adsKitFrame.left + adsKitFrame.width() * 0.51572f,
            adsKitFrame.top + adsKitFrame.height() * 0.14569f,
            adsKitFrame.left + adsKitFrame.width() * 0.51642f,
            adsKitFrame.top + adsKitFrame.height() * 0.14438f
        )
        arcGPSPath.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.51713f,
            adsKitFrame.top + adsKitFrame.height() * 0.14307f,
            adsKitFrame.left + adsKitFrame.width() * 0.51661f,
            adsKitFrame.top + adsKitFrame.height() * 0.14145f,
            adsKitFrame.left + adsKitFrame.width() * 0.51526f,
            adsKitFrame.top + adsKitFrame.height() * 0.14076f
        )
        arcGPSPath.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.50007f,
            adsKitFrame.top + adsKitFrame.height() * 0.13304f,
            adsKitFrame.left + adsKitFrame.width() * 0.48125f,
            adsKitFrame.top + adsKitFrame.height() * 0.13877f,
            adsKitFrame.left + adsKitFrame.width() * 0.47330f,
            adsKitFrame.top + adsKitFrame.height() * 0.15354f
        )
        arcGPSPath.close()
        val paint13 = Paint()
        paint13.setAntiAlias(true)
        paint13.style = Paint.Style.FILL
        paint13.color = wideIcon
        canvas.drawPath(arcGPSPath, paint13)


        //// arcGPS2 frame
        val arcGPS2Rect = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.48250f + 0.06f).toDouble())
                .toFloat() + 0.44f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.14776f + 0.03f).toDouble())
                .toFloat() + 0.47f,
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.51176f + 0.24f).toDouble())
                .toFloat() + 0.26f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.16229f - 0.30f).toDouble())
                .toFloat() + 0.80f
        )
        // The smallest arc spans about 0.4825 to 0.5118 of the width and 0.148 to 0.162 of the
        // height, and it sits closest to the figure.
        val arcGPS2Path = Path()
        arcGPS2Path.moveTo(
            adsKitFrame.left + adsKitFrame.width() * 0.48281f,
            adsKitFrame.top + adsKitFrame.height() * 0.15837f
        )
        arcGPS2Path.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.48211f,
            adsKitFrame.top + adsKitFrame.height() * 0.15968f,
            adsKitFrame.left + adsKitFrame.width() * 0.48263f,
            adsKitFrame.top + adsKitFrame.height() * 0.16130f,
            adsKitFrame.left + adsKitFrame.width() * 0.48398f,
            adsKitFrame.top + adsKitFrame.height() * 0.16199f
        )
        arcGPS2Path.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.48532f,
            adsKitFrame.top + adsKitFrame.height() * 0.16267f,
            adsKitFrame.left + adsKitFrame.width() * 0.48699f,
            adsKitFrame.top + adsKitFrame.height() * 0.16216f,
            adsKitFrame.left + adsKitFrame.width() * 0.48769f,
            adsKitFrame.top + adsKitFrame.height() * 0.16085f
        )
        arcGPS2Path.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.49149f,
            adsKitFrame.top + adsKitFrame.height() * 0.15380f,
            adsKitFrame.left + adsKitFrame.width() * 0.50048f,
            adsKitFrame.top + adsKitFrame.height() * 0.15107f,
            adsKitFrame.left + adsKitFrame.width() * 0.50773f,
            adsKitFrame.top + adsKitFrame.height() * 0.15475f
        )
        arcGPS2Path.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.50908f,
            adsKitFrame.top + adsKitFrame.height() * 0.15544f,
            adsKitFrame.left + adsKitFrame.width() * 0.51075f,
            adsKitFrame.top + adsKitFrame.height() * 0.15493f,
            adsKitFrame.left + adsKitFrame.width() * 0.51145f,
            adsKitFrame.top + adsKitFrame.height() * 0.15362f
        )
        arcGPS2Path.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.51216f,
            adsKitFrame.top + adsKitFrame.height() * 0.15231f,
            adsKitFrame.left + adsKitFrame.width() * 0.51163f,
            adsKitFrame.top + adsKitFrame.height() * 0.15069f,
            adsKitFrame.left + adsKitFrame.width() * 0.51029f,
            adsKitFrame.top + adsKitFrame.height() * 0.15001f
        )
        arcGPS2Path.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.50034f,
            adsKitFrame.top + adsKitFrame.height() * 0.14495f,
            adsKitFrame.left + adsKitFrame.width() * 0.48801f,
            adsKitFrame.top + adsKitFrame.height() * 0.14870f,
            adsKitFrame.left + adsKitFrame.width() * 0.48281f,
            adsKitFrame.top + adsKitFrame.height() * 0.15837f
        )
        arcGPS2Path.close()
        val paint14 = Paint()
        paint14.setAntiAlias(true)
        paint14.style = Paint.Style.FILL
        paint14.color = wideIcon
        canvas.drawPath(arcGPS2Path, paint14)


        //// arcGPS3 frame
        val arcGPS3Rect = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.45920f + 0.46f).toDouble())
                .toFloat() + 0.04f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.12432f - 0.16f).toDouble())
                .toFloat() + 0.66f,
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.52612f - 0.02f).toDouble())
                .toFloat() + 0.52f,
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.15512f + 0.32f).toDouble())
                .toFloat() + 0.18f
        )
        // The largest, outermost arc spans about 0.459 to 0.526 of the width and 0.124 to 0.155 of
        // the height.
        val arcGPS3Path = Path()
        arcGPS3Path.moveTo(
            adsKitFrame.left + adsKitFrame.width() * 0.45968f,
            adsKitFrame.top + adsKitFrame.height() * 0.14912f
        )
        arcGPS3Path.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.45860f,
            adsKitFrame.top + adsKitFrame.height() * 0.15112f,
            adsKitFrame.left + adsKitFrame.width() * 0.45939f,
            adsKitFrame.top + adsKitFrame.height() * 0.15360f,
            adsKitFrame.left + adsKitFrame.width() * 0.46146f,
            adsKitFrame.top + adsKitFrame.height() * 0.15465f
        )
        arcGPS3Path.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.46352f,
            adsKitFrame.top + adsKitFrame.height() * 0.15570f,
            adsKitFrame.left + adsKitFrame.width() * 0.46607f,
            adsKitFrame.top + adsKitFrame.height() * 0.15492f,
            adsKitFrame.left + adsKitFrame.width() * 0.46715f,
            adsKitFrame.top + adsKitFrame.height() * 0.15292f
        )
        arcGPS3Path.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.47715f,
            adsKitFrame.top + adsKitFrame.height() * 0.13433f,
            adsKitFrame.left + adsKitFrame.width() * 0.50084f,
            adsKitFrame.top + adsKitFrame.height() * 0.12712f,
            adsKitFrame.left + adsKitFrame.width() * 0.51996f,
            adsKitFrame.top + adsKitFrame.height() * 0.13684f
        )
        arcGPS3Path.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.52202f,
            adsKitFrame.top + adsKitFrame.height() * 0.13789f,
            adsKitFrame.left + adsKitFrame.width() * 0.52457f,
            adsKitFrame.top + adsKitFrame.height() * 0.13711f,
            adsKitFrame.left + adsKitFrame.width() * 0.52565f,
            adsKitFrame.top + adsKitFrame.height() * 0.13511f
        )
        arcGPS3Path.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.52672f,
            adsKitFrame.top + adsKitFrame.height() * 0.13310f,
            adsKitFrame.left + adsKitFrame.width() * 0.52592f,
            adsKitFrame.top + adsKitFrame.height() * 0.13063f,
            adsKitFrame.left + adsKitFrame.width() * 0.52386f,
            adsKitFrame.top + adsKitFrame.height() * 0.12958f
        )
        arcGPS3Path.cubicTo(
            adsKitFrame.left + adsKitFrame.width() * 0.50062f,
            adsKitFrame.top + adsKitFrame.height() * 0.11777f,
            adsKitFrame.left + adsKitFrame.width() * 0.47183f,
            adsKitFrame.top + adsKitFrame.height() * 0.12653f,
            adsKitFrame.left + adsKitFrame.width() * 0.45968f,
            adsKitFrame.top + adsKitFrame.height() * 0.14912f
        )
        arcGPS3Path.close()
        val paint15 = Paint()
        paint15.setAntiAlias(true)
        paint15.style = Paint.Style.FILL
        paint15.color = wideIcon
        canvas.drawPath(arcGPS3Path, paint15)

        val density = ApplicationEx.sharedInstance()!!.resources.displayMetrics.density

        //// textKitAdSearchGPS frame
        val ad4TextRect = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.00174f + 0.50f).toDouble())
                .toFloat(),
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.71825f + 0.50f).toDouble())
                .toFloat(),
            adsKitFrame.left + Math.floor((adsKitFrame.width() + 0.50f).toDouble())
                .toFloat(),
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.77183f + 0.50f).toDouble())
                .toFloat()
        )
        val paint16 = TextPaint()
        paint16.color = Color.WHITE
        paint16.typeface = Typeface.createFromAsset(
            ApplicationEx.sharedInstance()!!.assets, "Roboto-Bold.ttf"
        )
        // At 13 × density the size follows the screen, not goPremiumShareLocationSize: density 2
        // gives 26 on a card of any size. A large density on a small card can therefore overflow
        // this box, which the clip then cuts.
        paint16.textSize = 13.0f * density
        val goPremiumShareLocationLine5Layout = StaticLayout(
            goPremiumShareLocationLine5,
            paint16,
            ad4TextRect.width().toInt(),
            Alignment.ALIGN_CENTER,
            1.0f,
            0.0f,
            false
        )
        canvas.save()
        canvas.clipRect(ad4TextRect)
        canvas.translate(
            ad4TextRect.left,
            ad4TextRect.top + (ad4TextRect.height() - goPremiumShareLocationLine5Layout.height) / 2
        )
        goPremiumShareLocationLine5Layout.draw(canvas)
        canvas.restore()


        //// frame textKitAdSearchTitle
        val textKitAdSearchTitleRect = RectF(
            adsKitFrame.left + Math.floor((adsKitFrame.width() * 0.00174f + 0.50f).toDouble())
                .toFloat(),
            adsKitFrame.top + Math.floor((adsKitFrame.height() * 0.78968f + 0.50f).toDouble())
                .toFloat(),
            adsKitFrame.left + Math.floor((adsKitFrame.width() + 0.50f).toDouble())
                .toFloat(),
            adsKitFrame.top + Math.floor((adsKitFrame.height() + 0.5f).toDouble())
                .toFloat()
        )
        val paint17 = TextPaint()
        paint17.color = Color.WHITE
        paint17.typeface = Typeface.createFromAsset(
            ApplicationEx.sharedInstance()!!.assets, "Roboto-Bold.ttf"
        )
        paint17.textSize = density * 12.0f
        val goPremiumShareLocationLine6Layout = StaticLayout(
            goPremiumShareLocationLine6,
            paint17,
            textKitAdSearchTitleRect.width().toInt(),
            Alignment.ALIGN_CENTER,
            1.0f,
            0.0f,
            false
        )
        canvas.save()
        canvas.clipRect(textKitAdSearchTitleRect)
        canvas.translate(
            textKitAdSearchTitleRect.left,
            textKitAdSearchTitleRect.top + (textKitAdSearchTitleRect.height() - goPremiumShareLocationLine6Layout.height) / 2
        )
        goPremiumShareLocationLine6Layout.draw(canvas)
        canvas.restore()
    }

    /**
     * Draws a rounded button. It fills the background, strokes an outline in frameButtonColor,
     * adds a translucent highlight when frameButtonTouched is true, and finishes with one centered
     * label in frameButtonColor. The fill, the outline and the highlight all use the same rounded
     * rect built from contentRect, so their edges coincide exactly.
     */
    fun drawFrameButton(
        canvas: Canvas, frame: RectF, frameButtonColor: Int, frameButtonBackgroundColor: Int,
        frameButtonCornerRadius: Float, frameButtonStrokeWidth: Float, frameButtonTouched: Boolean,
        frameButtonText: String, frameButtonFontSize: Float
    ) {

        //// Color Declarations
        val selectedColor = PaintCodeColor.colorByChangingAlpha(frameButtonColor, 0x4d)


        //// frameButton
        //// content
        val contentRect = RectF(
            frame.left + 5.0f,
            frame.top + 5.0f,
            frame.right - 5.0f,
            frame.bottom - 6.0f
        )

        //// backgroundBox
        val backgroundBox = RectF(
            contentRect.left, contentRect.top,
            contentRect.left + Math.floor((contentRect.width() + 0.5f).toDouble()).toFloat(),
            contentRect.top + Math.floor((contentRect.height() + 0.5f).toDouble()).toFloat()
        )

        //// roundedRectangle
        val roundedRectanglePath = Path()
        // contentRect insets the frame by 5 on the left, top and right and by 6 at the bottom.
        // backgroundBox then rounds its width and height with floor(x + 0.5): a frame of
        // 0,0,100,40.6 gives contentRect 5,5,95,34.6 and backgroundBox 5,5,95,35.
        // frameButtonCornerRadius is used as given, in canvas units.
        roundedRectanglePath.addRoundRect(
            backgroundBox,
            frameButtonCornerRadius,
            frameButtonCornerRadius,
            Path.Direction.CW
        )
        // The fill is painted first so the outline stroked next lies over its edge.
        // frameButtonBackgroundColor is used exactly as passed, including its alpha.
        val paint = Paint()
        paint.setAntiAlias(true)
        paint.style = Paint.Style.FILL
        paint.color = frameButtonBackgroundColor
        canvas.drawPath(roundedRectanglePath, paint)


        //// backgroundBox
        val backgroundBox2 = RectF(
            contentRect.left, contentRect.top,
            contentRect.left + Math.floor((contentRect.width() + 0.5f).toDouble()).toFloat(),
            contentRect.top + Math.floor((contentRect.height() + 0.5f).toDouble()).toFloat()
        )

        //// roundedRectangle
        val roundedRectangle2Path = Path()
        // This rect is rebuilt from the same numbers and equals backgroundBox, so the outline
        // traces the filled shape's edge exactly.
        roundedRectangle2Path.addRoundRect(
            backgroundBox2,
            frameButtonCornerRadius,
            frameButtonCornerRadius,
            Path.Direction.CW
        )
        val paint2 = Paint()
        paint2.setAntiAlias(true)
        // frameButtonStrokeWidth is in canvas units, and half of it falls outside backgroundBox.
        // Widths above about 10 therefore reach past the frame's left, top and right edges.
        paint2.strokeWidth = frameButtonStrokeWidth
        paint2.strokeMiter = 10.0f
        canvas.save()
        paint2.style = Paint.Style.STROKE
        paint2.color = frameButtonColor
        canvas.drawPath(roundedRectangle2Path, paint2)
        canvas.restore()


        //// touched
        //// touchedRound frame
        if (frameButtonTouched) {
            // When touched, the same rounded rect is filled with selectedColor over the
            // background. selectedColor is frameButtonColor with its alpha changed to 0x4d, about
            // 30%, by PaintCodeColor.colorByChangingAlpha.
            val touchedRoundRect = RectF(
                contentRect.left, contentRect.top,
                contentRect.left + Math.floor((contentRect.width() + 0.5f).toDouble())
                    .toFloat(),
                contentRect.top + Math.floor((contentRect.height() + 0.5f).toDouble())
                    .toFloat()
            )
            val touchedRoundPath = Path()
            touchedRoundPath.addRoundRect(
                touchedRoundRect,
                frameButtonCornerRadius,
                frameButtonCornerRadius,
                Path.Direction.CW
            )
            val paint3 = Paint()
            paint3.setAntiAlias(true)
            paint3.style = Paint.Style.FILL
            paint3.color = selectedColor
            canvas.drawPath(touchedRoundPath, paint3)

            // The outline is stroked again after the highlight so it lies on top. Otherwise the
            // translucent fill would cover the inner half of the first outline.
            val paint4 = Paint()
            paint4.setAntiAlias(true)
            paint4.strokeWidth = frameButtonStrokeWidth
            paint4.strokeMiter = 10.0f
            canvas.save()
            paint4.style = Paint.Style.STROKE
            paint4.color = frameButtonColor
            canvas.drawPath(touchedRoundPath, paint4)
            canvas.restore()
        }


        //// frame text
        val textRect = RectF(
            contentRect.left + Math.floor((contentRect.width() * 0.02857f + 0.50f).toDouble())
                .toFloat(),
            contentRect.top + Math.floor((contentRect.height() * 0.09091f + 0.50f).toDouble())
                .toFloat(),
            contentRect.left + Math.floor((contentRect.width() * 0.97143f + 0.50f).toDouble())
                .toFloat(),
            contentRect.top + Math.floor((contentRect.height() * 0.90909f + 0.50f).toDouble())
                .toFloat()
        )
        // The label box spans about 2.9% to 97.1% of contentRect's width and 9.1% to 90.9% of its
        // height, each edge rounded. A 90×30 contentRect gives x 3 to 87 and y 3 to 27 from its
        // corner, a box 84 by 24.
        val paint5 = TextPaint()
        paint5.color = frameButtonColor
        // Unlike the other text blocks in this object, a missing application instance does not
        // throw here: the label keeps TextPaint's default typeface instead of Roboto Bold.
        if (ApplicationEx.sharedInstance() != null) {
            paint5.typeface = Typeface.createFromAsset(
                ApplicationEx.sharedInstance()!!
                    .assets, "Roboto-Bold.ttf"
            )
        }
        // frameButtonFontSize is used as given and nothing scales it with the button. A label too
        // long for the 84-unit width wraps onto more lines and may be clipped at the top and
        // bottom.
        paint5.textSize = frameButtonFontSize
        // The layout wraps at the box width truncated to an int and centers each line.
        val textLayout5 = StaticLayout(
            frameButtonText,
            paint5,
            textRect.width().toInt(),
            Alignment.ALIGN_CENTER,
            1.0f,
            0.0f,
            false
        )
        canvas.save()
        canvas.clipRect(textRect)
        // The block is centered vertically by offsetting it by half the spare height: an 18-tall
        // layout in the 24-tall box starts 3 below the box top.
        canvas.translate(
            textRect.left,
            textRect.top + (textRect.height() - textLayout5.height) / 2
        )
        textLayout5.draw(canvas)
        canvas.restore()
    }

    /**
     * Draws the share-location icon at design size. The target 0,0,50,50 equals the design box, so
     * resizingBehaviorApply returns it unchanged and the transform is a translate by 0 and a scale
     * of 1. imageOfShareLocationIcon relies on this to fill its 50×50 bitmap exactly.
     */
    private fun drawShareLocationIcon(canvas: Canvas, iconColor: Int) {
        drawShareLocationIcon(
            canvas,
            RectF(0.0f, 0.0f, 50.0f, 50.0f),
            ResizingBehavior.AspectFit,
            iconColor
        )
    }

    /**
     * Draws the share-location icon, laid out in a 50×50 design box, into targetFrame according to
     * resizing, with every part in iconColor. All drawing happens between the first save and the
     * last restore, so the resize transform never reaches the caller. The nested save/restore
     * around the small ellipse keeps its own translate and rotation local.
     */
    private fun drawShareLocationIcon(
        canvas: Canvas, targetFrame: RectF,
        resizing: ResizingBehavior, iconColor: Int
    ) {
        //// Group Transformations Declaration
        val transformationStack = Stack<Matrix?>()
        val transformationIdentity: Matrix = Matrix()
        transformationStack.push(transformationIdentity)

        //// Resize to Target Rectangle
        canvas.save()
        val resizedFrame = resizingBehaviorApply(
            resizing,
            RectF(0f, 0f, 50f, 50f),
            targetFrame
        )
        if (resizedFrame != null) {
            // Canvas transforms compose in call order: translate first, then scale, so a design
            // point (x, y) lands at (left + x·sx, top + y·sy). Scaling first would also scale the
            // offset and move the icon away from the resized frame.
            canvas.translate(PointF(resizedFrame.left, resizedFrame.top).x,
                    PointF(resizedFrame.left, resizedFrame.top).y)
            // On a 100×60 target with AspectFit the frame is 20,0,80,60, which gives a scale of
            // 1.2 on both axes. With Stretch the scales would be 2 and 1.2, squashing the icon.
            canvas.scale(resizedFrame.width() / 50f, resizedFrame.height() / 50f)
        }


        //// User Icon Drawing
        val userIconBezierPath = RectF(7.94f, 18.69f, 40.07f, 47.45f)
        // The figure is a single closed outline of straight segments, with corners such as the one
        // ending at (37.92, 33.58) rounded by short cubics instead of meeting at sharp points. It
        // is filled, so its limbs get their thickness from the outline itself.
        val userIcon2BezierPath = Path()
        userIcon2BezierPath.moveTo(40.01f, 32.11f)
        userIcon2BezierPath.lineTo(39.95f, 32.36f)
        userIcon2BezierPath.cubicTo(
            39.72f, 33.27f,
            38.81f, 33.82f, 37.92f, 33.58f
        )
        userIcon2BezierPath.lineTo(32.93f, 32.25f)
        userIcon2BezierPath.cubicTo(
            32.46f, 32.12f,
            32.09f, 31.79f, 31.88f, 31.38f
        )
        userIcon2BezierPath.lineTo(30.87f, 29.16f)
        userIcon2BezierPath.lineTo(29.97f, 27.59f)
        userIcon2BezierPath.lineTo(25.52f, 33.64f)
        userIcon2BezierPath.lineTo(28.4f, 39.6f)
        userIcon2BezierPath.cubicTo(28.4f, 39.6f, 27.73f, 40.5f, 27.53f, 40.77f)
        userIcon2BezierPath.lineTo(23.13f, 46.77f)
        userIcon2BezierPath.cubicTo(22.8f, 47.22f, 22.3f, 47.45f, 21.8f, 47.45f)
        userIcon2BezierPath.cubicTo(21.45f, 47.45f, 21.1f, 47.34f, 20.8f, 47.1f)
        userIcon2BezierPath.lineTo(20.6f, 46.95f)
        userIcon2BezierPath.cubicTo(
            19.87f, 46.38f,
            19.72f, 45.31f, 20.27f, 44.56f
        )
        userIcon2BezierPath.lineTo(24.21f, 39.2f)
        userIcon2BezierPath.lineTo(21.47f, 33.5f)
        userIcon2BezierPath.lineTo(17.39f, 39.12f)
        userIcon2BezierPath.lineTo(9.14f, 36.66f)
        userIcon2BezierPath.cubicTo(8.26f, 36.4f, 7.75f, 35.45f, 8f, 34.54f)
        userIcon2BezierPath.lineTo(8.07f, 34.3f)
        userIcon2BezierPath.cubicTo(
            8.32f, 33.39f,
            9.25f, 32.87f, 10.13f, 33.13f
        )
        userIcon2BezierPath.lineTo(16.02f, 34.88f)
        userIcon2BezierPath.lineTo(19.69f, 29.82f)
        userIcon2BezierPath.lineTo(24.56f, 23.21f)
        userIcon2BezierPath.lineTo(22.07f, 22.72f)
        userIcon2BezierPath.lineTo(18.44f, 27.67f)
        userIcon2BezierPath.cubicTo(
            18.11f, 28.11f,
            17.61f, 28.34f, 17.11f, 28.34f
        )
        userIcon2BezierPath.cubicTo(
            16.76f, 28.34f,
            16.41f, 28.23f, 16.11f, 28f
        )
        userIcon2BezierPath.lineTo(15.91f, 27.84f)
        userIcon2BezierPath.cubicTo(
            15.18f, 27.27f,
            15.03f, 26.2f, 15.58f, 25.45f
        )
        userIcon2BezierPath.lineTo(18.69f, 21.22f)
        userIcon2BezierPath.cubicTo(
            19.06f, 20.72f,
            20.55f, 18.69f, 20.55f, 18.69f
        )
        userIcon2BezierPath.lineTo(26.96f, 19.94f)
        userIcon2BezierPath.lineTo(26.97f, 19.93f)
        userIcon2BezierPath.lineTo(32.46f, 24.2f)
        userIcon2BezierPath.lineTo(33.28f, 25.89f)
        userIcon2BezierPath.lineTo(34.68f, 28.92f)
        userIcon2BezierPath.lineTo(38.82f, 30.03f)
        userIcon2BezierPath.cubicTo(
            39.71f, 30.27f,
            40.24f, 31.2f, 40.01f, 32.11f
        )
        userIcon2BezierPath.close()
        val paint = Paint()
        paint.setAntiAlias(true)
        paint.style = Paint.Style.FILL
        paint.color = iconColor
        canvas.drawPath(userIcon2BezierPath, paint)


        //// Ellipse 3 Drawing
        canvas.save()
        // The small ellipse is 6.56 wide and 6.74 tall, centered at (32.81, 18.09) and turned by
        // −0.4°. Translating before rotating makes the rotation pivot on that center. The restore
        // afterward undoes both before the arcs are drawn.
        canvas.translate(32.81f, 18.09f)
        transformationStack.peek()!!.postTranslate(32.81f, 18.09f)
        canvas.rotate(-0.4f)
        transformationStack.peek()!!.postRotate(-0.4f)
        val ellipse6Bezier2Path = RectF(-3.28f, -3.37f, 3.28f, 3.37f)
        val ellipse6Bezier2Path2 = Path()
        ellipse6Bezier2Path2.addOval(ellipse6Bezier2Path, Path.Direction.CW)
        val paint2 = Paint()
        paint2.setAntiAlias(true)
        paint2.style = Paint.Style.FILL
        paint2.color = iconColor
        canvas.drawPath(ellipse6Bezier2Path2, paint2)
        canvas.restore()


        //// Wifi 1 Drawing
        val wifi1StrokeBezierPath = RectF(14.36f, 7.41f, 29.97f, 14.76f)
        // Each wifi arc is a filled band, not a stroke. It starts at its left end, turns a small
        // cap, follows the lower curve to the right end, caps that end and returns along the upper
        // curve. This middle band spans about 14.4 to 30 in x and 7.4 to 14.8 in y.
        val wifi1StrokeBezier = Path()
        wifi1StrokeBezier.moveTo(14.48f, 13.33f)
        wifi1StrokeBezier.cubicTo(
            14.22f, 13.81f,
            14.41f, 14.4f, 14.89f, 14.65f
        )
        wifi1StrokeBezier.cubicTo(
            15.37f, 14.9f,
            15.97f, 14.72f, 16.22f, 14.24f
        )
        wifi1StrokeBezier.cubicTo(18.55f, 9.8f, 24.08f, 8.08f, 28.53f, 10.4f)
        wifi1StrokeBezier.cubicTo(
            29.01f, 10.65f,
            29.61f, 10.46f, 29.86f, 9.99f
        )
        wifi1StrokeBezier.cubicTo(
            30.11f, 9.51f,
            29.92f, 8.92f, 29.44f, 8.67f
        )
        wifi1StrokeBezier.cubicTo(
            24.02f, 5.84f,
            17.31f, 7.94f, 14.48f, 13.33f
        )
        wifi1StrokeBezier.close()
        val paint3 = Paint()
        paint3.setAntiAlias(true)
        paint3.style = Paint.Style.FILL
        paint3.color = iconColor
        canvas.drawPath(wifi1StrokeBezier, paint3)


        //// Wifi 2 Drawing
        val wifi2StrokeBezierPath = RectF(17.76f, 11.22f, 28.2f, 16.53f)
        // The smallest band spans about 17.8 to 28.2 in x and 11.2 to 16.5 in y and is built the
        // same way.
        val wifi2StrokeBezier = Path()
        wifi2StrokeBezier.moveTo(17.87f, 15.1f)
        wifi2StrokeBezier.cubicTo(
            17.62f, 15.58f, 17.8f,
            16.17f, 18.28f, 16.42f
        )
        wifi2StrokeBezier.cubicTo(
            18.76f, 16.67f,
            19.36f, 16.48f, 19.61f, 16f
        )
        wifi2StrokeBezier.cubicTo(
            20.96f, 13.43f,
            24.17f, 12.43f, 26.76f, 13.78f
        )
        wifi2StrokeBezier.cubicTo(
            27.24f, 14.03f,
            27.83f, 13.84f, 28.08f, 13.36f
        )
        wifi2StrokeBezier.cubicTo(
            28.34f, 12.88f,
            28.15f, 12.29f, 27.67f, 12.04f
        )
        wifi2StrokeBezier.cubicTo(
            24.12f, 10.19f,
            19.72f, 11.56f, 17.87f, 15.1f
        )
        wifi2StrokeBezier.close()
        val paint4 = Paint()
        paint4.setAntiAlias(true)
        paint4.style = Paint.Style.FILL
        paint4.color = iconColor
        canvas.drawPath(wifi2StrokeBezier, paint4)


        //// Wifi 3 Drawing
        val wifi3StrokeBezierPath = RectF(9.44f, 2.66f, 33.32f, 13.91f)
        // The largest band spans about 9.4 to 33.3 in x and 2.7 to 13.9 in y, with thicker caps of
        // about 2.6 units against about 2 for the others.
        val wifi3StrokeBezier = Path()
        wifi3StrokeBezier.moveTo(9.61f, 11.72f)
        wifi3StrokeBezier.cubicTo(
            9.23f, 12.45f,
            9.51f, 13.35f, 10.25f, 13.74f
        )
        wifi3StrokeBezier.cubicTo(
            10.99f, 14.12f,
            11.89f, 13.84f, 12.28f, 13.11f
        )
        wifi3StrokeBezier.cubicTo(15.85f, 6.31f, 24.3f, 3.68f, 31.12f, 7.23f)
        wifi3StrokeBezier.cubicTo(
            31.86f, 7.61f,
            32.76f, 7.33f, 33.15f, 6.6f
        )
        wifi3StrokeBezier.cubicTo(
            33.53f, 5.87f,
            33.25f, 4.96f, 32.51f, 4.58f
        )
        wifi3StrokeBezier.cubicTo(
            24.22f, 0.26f,
            13.95f, 3.46f, 9.61f, 11.72f
        )
        wifi3StrokeBezier.close()
        val paint5 = Paint()
        paint5.setAntiAlias(true)
        paint5.style = Paint.Style.FILL
        paint5.color = iconColor
        // The restore that follows balances the save made before resizingBehaviorApply and removes
        // the translate and scale.
        canvas.drawPath(wifi3StrokeBezier, paint5)

        //// Resize to Target Rectangle
        canvas.restore()
    }

    /**
     * Draws a circle crossed by a diagonal, both stroked 4 wide in iconColor, in raw coordinates
     * with no resize step. The shapes therefore always occupy the same 50-unit area from the
     * canvas origin, and a caller that wants another size has to scale the canvas first.
     */
    private fun drawNotAllowedIcon(canvas: Canvas, iconColor: Int) {
        //// NotAllowed Drawing
        val notAllowBezierPath = RectF(7.2f, 6.65f, 43f, 42.45f)
        // The circle's bounds of 7.2 to 43 by 6.65 to 42.45 make it 35.8 across. With the 4-unit
        // stroke centered on the path, the ring covers 5.2 to 45 by 4.65 to 44.45, inside a 50×50
        // bitmap.
        val notAllowBezierPath2 = Path()
        notAllowBezierPath2.addOval(notAllowBezierPath, Path.Direction.CW)
        val paint = Paint()
        paint.setAntiAlias(true)
        paint.strokeWidth = 4f
        paint.strokeMiter = 10f
        canvas.save()
        paint.style = Paint.Style.STROKE
        paint.color = iconColor
        canvas.drawPath(notAllowBezierPath2, paint)
        canvas.restore()


        //// NotAllow 2 Drawing
        val notAllow2BezierPath = RectF(12.26f, 11.72f, 37.93f, 37.4f)
        val notAllow2BezierPath2 = Path()
        // The slash runs from (12.26, 11.72) to (37.93, 37.4), a 45° line from upper left to lower
        // right. Its ends lie about 18.15 from the circle's center, just past the ring's center
        // line at radius 17.9, so they merge into the 4-wide ring.
        notAllow2BezierPath2.moveTo(12.26f, 11.72f)
        notAllow2BezierPath2.lineTo(37.93f, 37.4f)
        val paint2 = Paint()
        paint2.setAntiAlias(true)
        paint2.strokeWidth = 4f
        paint2.strokeMiter = 10f
        canvas.save()
        paint2.style = Paint.Style.STROKE
        paint2.color = iconColor
        canvas.drawPath(notAllow2BezierPath2, paint2)
        canvas.restore()
    }

    /**
     * Draws the gear at design size: the 0,0,50,50 target equals the design box, so no scaling
     * takes place.
     */
    private fun drawConfigureIcon(canvas: Canvas, iconColor: Int) {
        drawConfigureIcon(
            canvas,
            RectF(0f, 0f, 50f, 50f),
            ResizingBehavior.AspectFit,
            iconColor
        )
    }

    /**
     * Uses the same resize steps as drawShareLocationIcon: translate to the resized frame's corner
     * and scale by its size over 50, inside a save that the final restore undoes.
     */
    private fun drawConfigureIcon(
        canvas: Canvas, targetFrame: RectF,
        resizing: ResizingBehavior, iconColor: Int
    ) {
        //// Resize to Target Rectangle
        canvas.save()
        val resizedFrame = resizingBehaviorApply(
            resizing,
            RectF(0f, 0f, 50f, 50f),
            targetFrame
        )
        if (resizedFrame != null) {
            canvas.translate(PointF(resizedFrame.left, resizedFrame.top).x,
                    PointF(resizedFrame.left, resizedFrame.top).y)
            canvas.scale(resizedFrame.width() / 50f, resizedFrame.height() / 50f)
        }


        //// Configure Drawing
        val configureBezierPath = RectF(3.5f, 4.5f, 45.01f, 46.02f)
        // The gear is drawn as outlines only. The first contour traces eight teeth around a body
        // centered near (24.26, 25.26), from x 3.5 to 45.01 and y 4.5 to 46.02. The second
        // contour, after the close, is the central hole. Because the path is stroked rather than
        // filled, both contours show as lines and their directions do not matter.
        val configureBezierPath2 = Path()
        configureBezierPath2.moveTo(40.73f, 22.05f)
        configureBezierPath2.cubicTo(
            40.02f, 21.95f,
            39.27f, 21.31f, 39.05f, 20.63f
        )
        configureBezierPath2.lineTo(37.99f, 18.07f)
        configureBezierPath2.cubicTo(
            37.66f, 17.44f,
            37.74f, 16.45f, 38.17f, 15.88f
        )
        configureBezierPath2.lineTo(39.88f, 13.6f)
        configureBezierPath2.cubicTo(
            40.3f, 13.03f,
            40.27f, 12.12f, 39.8f, 11.59f
        )
        configureBezierPath2.lineTo(37.92f, 9.71f)
        configureBezierPath2.cubicTo(
            37.39f, 9.24f, 36.48f,
            9.21f, 35.91f, 9.64f
        )
        configureBezierPath2.lineTo(33.63f, 11.34f)
        configureBezierPath2.cubicTo(
            33.06f, 11.77f,
            32.08f, 11.85f, 31.44f, 11.52f
        )
        configureBezierPath2.lineTo(28.88f, 10.47f)
        configureBezierPath2.cubicTo(
            28.2f, 10.25f,
            27.56f, 9.49f, 27.46f, 8.79f
        )
        configureBezierPath2.lineTo(27.06f, 5.97f)
        configureBezierPath2.cubicTo(
            26.96f, 5.26f,
            26.3f, 4.62f, 25.59f, 4.54f
        )
        // These paired cubics round the top tooth's end into a shallow arc peaking at y 4.5. The
        // same pattern rounds the teeth at the left (x 3.5), the bottom (y 46.02) and the right (x
        // 45.01).
        configureBezierPath2.cubicTo(25.59f, 4.54f, 25.15f, 4.5f, 24.26f, 4.5f)
        configureBezierPath2.cubicTo(23.37f, 4.5f, 22.93f, 4.54f, 22.93f, 4.54f)
        configureBezierPath2.cubicTo(
            22.22f, 4.62f,
            21.55f, 5.26f, 21.45f, 5.97f
        )
        configureBezierPath2.lineTo(21.05f, 8.79f)
        configureBezierPath2.cubicTo(
            20.95f, 9.49f,
            20.31f, 10.25f, 19.63f, 10.47f
        )
        configureBezierPath2.lineTo(17.07f, 11.52f)
        configureBezierPath2.cubicTo(
            16.44f, 11.85f,
            15.45f, 11.77f, 14.88f, 11.34f
        )
        configureBezierPath2.lineTo(12.6f, 9.63f)
        configureBezierPath2.cubicTo(
            12.03f, 9.2f, 11.12f,
            9.24f, 10.59f, 9.71f
        )
        configureBezierPath2.lineTo(8.71f, 11.59f)
        configureBezierPath2.cubicTo(
            8.24f, 12.12f,
            8.21f, 13.03f, 8.64f, 13.6f
        )
        configureBezierPath2.lineTo(10.34f, 15.88f)
        configureBezierPath2.cubicTo(
            10.78f, 16.45f,
            10.85f, 17.44f, 10.52f, 18.07f
        )
        configureBezierPath2.lineTo(9.46f, 20.63f)
        configureBezierPath2.cubicTo(
            9.25f, 21.31f,
            8.49f, 21.95f, 7.78f, 22.05f
        )
        configureBezierPath2.lineTo(4.97f, 22.45f)
        configureBezierPath2.cubicTo(
            4.26f, 22.55f,
            3.62f, 23.22f, 3.55f, 23.93f
        )
        configureBezierPath2.cubicTo(3.55f, 23.93f, 3.5f, 24.37f, 3.5f, 25.26f)
        configureBezierPath2.cubicTo(3.5f, 26.15f, 3.55f, 26.59f, 3.55f, 26.59f)
        configureBezierPath2.cubicTo(
            3.62f, 27.3f,
            4.26f, 27.96f, 4.97f, 28.07f
        )
        configureBezierPath2.lineTo(7.78f, 28.47f)
        configureBezierPath2.cubicTo(
            8.49f, 28.57f,
            9.25f, 29.21f, 9.46f, 29.89f
        )
        configureBezierPath2.lineTo(10.52f, 32.45f)
        configureBezierPath2.cubicTo(
            10.85f, 33.08f,
            10.77f, 34.07f, 10.34f, 34.63f
        )
        configureBezierPath2.lineTo(8.64f, 36.91f)
        configureBezierPath2.cubicTo(
            8.21f, 37.48f,
            8.1f, 38.26f, 8.41f, 38.63f
        )
        configureBezierPath2.cubicTo(
            8.71f, 39.01f,
            9.58f, 39.93f, 9.58f, 39.94f
        )
        configureBezierPath2.cubicTo(9.58f, 39.94f, 9.88f, 40.21f, 10.23f, 40.53f)
        configureBezierPath2.cubicTo(
            10.58f, 40.86f,
            12.03f, 41.31f, 12.6f, 40.88f
        )
        configureBezierPath2.lineTo(14.88f, 39.17f)
        configureBezierPath2.cubicTo(
            15.45f, 38.75f,
            16.43f, 38.66f, 17.07f, 39f
        )
        configureBezierPath2.lineTo(19.63f, 40.05f)
        configureBezierPath2.cubicTo(
            20.31f, 40.27f,
            20.95f, 41.02f, 21.05f, 41.73f
        )
        configureBezierPath2.lineTo(21.45f, 44.55f)
        configureBezierPath2.cubicTo(
            21.55f, 45.26f,
            22.21f, 45.9f, 22.92f, 45.97f
        )
        configureBezierPath2.cubicTo(22.92f, 45.97f, 23.37f, 46.02f, 24.26f, 46.02f)
        configureBezierPath2.cubicTo(25.15f, 46.02f, 25.59f, 45.97f, 25.59f, 45.97f)
        configureBezierPath2.cubicTo(
            26.3f, 45.9f,
            26.96f, 45.26f, 27.06f, 44.55f
        )
        configureBezierPath2.lineTo(27.46f, 41.73f)
        configureBezierPath2.cubicTo(
            27.56f, 41.03f,
            28.2f, 40.27f, 28.88f, 40.05f
        )
        configureBezierPath2.lineTo(31.44f, 38.99f)
        configureBezierPath2.cubicTo(
            32.07f, 38.66f,
            33.06f, 38.74f, 33.63f, 39.17f
        )
        configureBezierPath2.lineTo(35.91f, 40.88f)
        configureBezierPath2.cubicTo(
            36.48f, 41.31f,
            37.39f, 41.28f, 37.92f, 40.8f
        )
        configureBezierPath2.lineTo(39.8f, 38.93f)
        configureBezierPath2.cubicTo(
            40.27f, 38.39f,
            40.3f, 37.48f, 39.88f, 36.91f
        )
        configureBezierPath2.lineTo(38.16f, 34.63f)
        configureBezierPath2.cubicTo(
            37.74f, 34.07f,
            37.66f, 33.08f, 37.99f, 32.45f
        )
        configureBezierPath2.lineTo(39.04f, 29.89f)
        configureBezierPath2.cubicTo(
            39.26f, 29.21f,
            40.02f, 28.57f, 40.73f, 28.47f
        )
        configureBezierPath2.lineTo(43.54f, 28.07f)
        configureBezierPath2.cubicTo(
            44.25f, 27.96f,
            44.89f, 27.3f, 44.97f, 26.59f
        )
        configureBezierPath2.cubicTo(44.97f, 26.59f, 45.01f, 26.15f, 45.01f, 25.26f)
        configureBezierPath2.cubicTo(45.01f, 24.37f, 44.97f, 23.93f, 44.97f, 23.93f)
        configureBezierPath2.cubicTo(
            44.89f, 23.22f,
            44.25f, 22.55f, 43.54f, 22.45f
        )
        configureBezierPath2.lineTo(40.73f, 22.05f)
        configureBezierPath2.close()
        // The hole is four cubics through (24.26, 30.45), (19.07, 25.26), (24.5, 20.5) and (29.45,
        // 25.26), about 10.4 wide and 10 tall.
        configureBezierPath2.moveTo(24.26f, 30.45f)
        configureBezierPath2.cubicTo(
            21.39f, 30.45f,
            19.07f, 28.12f, 19.07f, 25.26f
        )
        configureBezierPath2.cubicTo(
            19.07f, 22.39f,
            21.63f, 20.5f, 24.5f, 20.5f
        )
        configureBezierPath2.cubicTo(27.37f, 20.5f, 29.45f, 22.39f, 29.45f, 25.26f)
        configureBezierPath2.cubicTo(
            29.45f, 28.12f,
            27.12f, 30.45f, 24.26f, 30.45f
        )
        configureBezierPath2.close()
        val paint = Paint()
        paint.setAntiAlias(true)
        // The 1-unit stroke is in design units, so it widens with the resize scale: it is 2 pixels
        // wide when AspectFit maps the 50-unit box onto 100 pixels.
        paint.strokeWidth = 1f
        canvas.save()
        paint.style = Paint.Style.STROKE
        paint.color = iconColor
        canvas.drawPath(configureBezierPath2, paint)
        canvas.restore()

        //// Resize to Target Rectangle
        canvas.restore()
    }

    /**
     * A null canvas is ignored. Otherwise the pin is drawn with AspectFit onto a target identical
     * to its 200×300 design box, which resizingBehaviorApply returns unchanged, so the pin appears
     * at design size with its top-left at the canvas origin.
     */
    fun drawOndagoPin(canvas: Canvas?, cardinalPointsVisible: Boolean, compasAngle: Float) {
        if (canvas != null) {
            drawOndagoPin(
                canvas,
                RectF(0f, 0f, 200f, 300f),
                ResizingBehavior.AspectFit,
                cardinalPointsVisible,
                compasAngle
            )
        }
    }

    /**
     * Draws a map pin in a 200×300 design space. It paints a pale disc, a compass needle turned by
     * compasAngle and, optionally, N and S letters. The green pin ring with its point is painted
     * last, so it frames the disc. targetFrame and resizing may be null: a null targetFrame makes
     * resizingBehaviorApply return the design box, so both cases draw at design size.
     */
    fun drawOndagoPin(
        canvas: Canvas, targetFrame: RectF?, resizing: ResizingBehavior?,
        cardinalPointsVisible: Boolean, compasAngle: Float
    ) {
        //// Group Transformations Declaration
        val transformationStack = Stack<Matrix?>()
        val transformationIdentity: Matrix = Matrix()
        transformationStack.push(transformationIdentity)

        //// General Declarations
        val pinColor = Color.argb(0xff, 0xff, 0xff, 0xfe)


        //// Resize to Target Rectangle
        canvas.save()
        // A null resizing skips resizingBehaviorApply entirely and leaves resizedFrame null.
        // Neither translate nor scale then runs, and the pin is drawn in raw 200×300 canvas units
        // from the canvas origin.
        val resizedFrame: RectF? = if (resizing != null) {
            resizingBehaviorApply(
                resizing,
                RectF(0f, 0f, 200f, 300f),
                targetFrame
            )
        } else {
            null
        }
        if (resizedFrame != null) {
            canvas.translate(PointF(resizedFrame.left, resizedFrame.top).x,
                    PointF(resizedFrame.left, resizedFrame.top).y)
        }
        // The x and y scales are independent: Stretch into a 100×100 target gives 0.5 and about
        // 0.333, squashing the pin. AspectFit into the same target gives 0.333 on both axes and a
        // frame from x 16.7 to 83.3.
        resizedFrame?.let { canvas.scale(it.width() / 200f, it.height() / 300f) }


        //// Oval Drawing
        val ovalBezierPath = RectF(16.2f, 33.15f, 181.2f, 197.15f)
        // The disc, 165 wide and 164 tall around (98.7, 115.15), is a little larger than the hole
        // in the pin ring, whose radius is about 75.4 around (99.53, 114.58). The ring drawn last
        // hides the disc's rim, so only the part inside the hole shows.
        val ovalBezierPath2 = Path()
        ovalBezierPath2.addOval(ovalBezierPath, Path.Direction.CW)
        val paint = Paint()
        paint.setAntiAlias(true)
        paint.style = Paint.Style.FILL
        paint.color = pinColor
        canvas.drawPath(ovalBezierPath2, paint)


        //// Compas North 1 Drawing
        canvas.save()
        // Translating to (98.7, 115.15) first makes rotate(−compasAngle) pivot on the disc's
        // center. Canvas.rotate takes degrees and turns clockwise on screen for positive values,
        // so compasAngle 90 turns the needle a quarter turn counterclockwise.
        canvas.translate(98.7f, 115.15f)
        transformationStack.peek()!!.postTranslate(98.7f, 115.15f)
        canvas.rotate(-compasAngle)
        transformationStack.peek()!!.postRotate(-compasAngle)

        // The needle is a rhombus whose long axis runs from (−48.77, 48.91) to (50.43, −50.04),
        // lower left to upper right before rotation, with a round hole near its center. The small
        // circle contour runs clockwise and the rhombus counterclockwise, so the winding fill
        // leaves the circle open and the disc shows through it.
        val compasNorth1MarkerRect = RectF(-48.77f, -50.04f, 50.43f, 48.91f)
        val compasNorth1MarkerPath = Path()
        compasNorth1MarkerPath.moveTo(5.36f, 3.96f)
        compasNorth1MarkerPath.cubicTo(
            2.86f, 6.45f, -1.2f, 6.45f,
            -3.7f, 3.95f
        )
        compasNorth1MarkerPath.cubicTo(
            -6.2f, 1.46f, -6.21f, -2.59f,
            -3.7f, -5.08f
        )
        compasNorth1MarkerPath.cubicTo(
            -1.19f, -7.58f, 2.86f, -7.58f,
            5.36f, -5.08f
        )
        compasNorth1MarkerPath.cubicTo(
            7.86f, -2.59f, 7.86f, 1.46f,
            5.36f, 3.96f
        )
        compasNorth1MarkerPath.close()
        compasNorth1MarkerPath.moveTo(-9.61f, -10.97f)
        compasNorth1MarkerPath.lineTo(-48.77f, 48.91f)
        compasNorth1MarkerPath.lineTo(11.27f, 9.85f)
        compasNorth1MarkerPath.lineTo(50.43f, -50.04f)
        compasNorth1MarkerPath.lineTo(-9.61f, -10.97f)
        compasNorth1MarkerPath.close()
        val paint2 = Paint()
        paint2.setAntiAlias(true)
        paint2.style = Paint.Style.FILL
        paint2.color = ondagoBlue
        // ondagoBlue is read at each call, so a new value assigned to the field shows on the next
        // draw of the needle and the letters.
        canvas.drawPath(compasNorth1MarkerPath, paint2)

        // Restoring here drops the needle's translate and rotate before the letters and the pin
        // ring are drawn, so those stay upright whatever compasAngle is.
        canvas.restore()


        //// Cardinal Points Drawing
        if (cardinalPointsVisible) {
            //// N Text Drawing
            val nTextRect = RectF(85.06f, 49.99f, 113.57f, 78.46f)
            // The N is one filled polygon of twelve straight edges, 28.51 wide and 28.47 tall,
            // above the disc center. Because it is drawn after the needle's restore, it does not
            // turn with compasAngle.
            val nTextPath = Path()
            nTextPath.moveTo(85.06f, 49.99f)
            nTextPath.lineTo(92.48f, 49.99f)
            nTextPath.lineTo(106.07f, 67.4f)
            nTextPath.lineTo(106.15f, 67.4f)
            nTextPath.lineTo(106.15f, 49.99f)
            nTextPath.lineTo(113.57f, 49.99f)
            nTextPath.lineTo(113.57f, 78.46f)
            nTextPath.lineTo(106.15f, 78.46f)
            nTextPath.lineTo(92.56f, 61.02f)
            nTextPath.lineTo(92.48f, 61.02f)
            nTextPath.lineTo(92.48f, 78.46f)
            nTextPath.lineTo(85.06f, 78.46f)
            nTextPath.lineTo(85.06f, 49.99f)
            nTextPath.close()
            val paint3 = Paint()
            paint3.setAntiAlias(true)
            paint3.style = Paint.Style.FILL
            paint3.color = ondagoBlue
            canvas.drawPath(nTextPath, paint3)


            //// S Text Drawing
            val sTextRect = RectF(88.77f, 153.1f, 109.86f, 183.09f)
            // The S is a single filled contour of cubics and two straight joins, spanning 88.77 to
            // 109.86 in x and 153.1 to 183.09 in y, below the disc center. Like the N, it stays
            // upright.
            val sTextPath = Path()
            sTextPath.moveTo(105.73f, 161.18f)
            sTextPath.cubicTo(
                104.37f, 160.04f,
                102.63f, 159.29f, 100.81f, 159.29f
            )
            sTextPath.cubicTo(
                99.45f, 159.29f, 97.63f, 160.09f,
                97.63f, 161.68f
            )
            sTextPath.cubicTo(97.63f, 163.33f, 99.64f, 163.98f, 100.92f, 164.39f)
            sTextPath.lineTo(102.82f, 164.95f)
            sTextPath.cubicTo(
                106.79f, 166.13f,
                109.86f, 168.13f, 109.86f, 172.73f
            )
            sTextPath.cubicTo(
                109.86f, 175.57f,
                109.18f, 178.48f, 106.91f, 180.41f
            )
            sTextPath.cubicTo(
                104.67f, 182.29f,
                101.68f, 183.09f, 98.81f, 183.09f
            )
            sTextPath.cubicTo(
                95.21f, 183.09f, 91.69f, 181.88f,
                88.77f, 179.84f
            )
            sTextPath.lineTo(91.95f, 173.87f)
            sTextPath.cubicTo(
                93.81f, 175.5f,
                96f, 176.82f, 98.54f, 176.82f
            )
            sTextPath.cubicTo(100.28f, 176.82f, 102.13f, 175.94f, 102.13f, 173.95f)
            sTextPath.cubicTo(
                102.13f, 171.87f,
                99.22f, 171.15f, 97.63f, 170.7f
            )
            sTextPath.cubicTo(
                92.97f, 169.38f,
                89.91f, 168.16f, 89.91f, 162.66f
            )
            sTextPath.cubicTo(
                89.91f, 156.87f,
                94.03f, 153.1f, 99.75f, 153.1f
            )
            sTextPath.cubicTo(
                102.63f, 153.1f,
                106.15f, 154.01f, 108.68f, 155.44f
            )
            sTextPath.lineTo(105.73f, 161.18f)
            sTextPath.close()
            val paint4 = Paint()
            paint4.setAntiAlias(true)
            paint4.style = Paint.Style.FILL
            paint4.color = ondagoBlue
            canvas.drawPath(sTextPath, paint4)
        }


        //// Pin Drawing
        val pinBezierPath = RectF(8.98f, 24.26f, 190.09f, 276.02f)
        // The pin has two contours. The inner circle runs clockwise on screen, from the top
        // through the right, bottom and left. The outer teardrop runs counterclockwise, from the
        // right through the top and left down to the point. Under the winding fill the inner
        // circle is left open, so the pin paints as a ring with a point and the disc, needle and
        // letters show through its center.
        val pinBezierPath2 = Path()
        pinBezierPath2.moveTo(99.53f, 39.4f)
        pinBezierPath2.cubicTo(
            141.1f, 39.4f, 174.91f, 73.12f,
            174.91f, 114.58f
        )
        pinBezierPath2.cubicTo(
            174.91f, 156.04f, 141.1f, 189.77f,
            99.53f, 189.77f
        )
        pinBezierPath2.cubicTo(
            57.97f, 189.77f, 24.15f, 156.04f,
            24.15f, 114.58f
        )
        pinBezierPath2.cubicTo(
            24.15f, 73.12f, 57.97f, 39.4f,
            99.53f, 39.4f
        )
        pinBezierPath2.close()
        pinBezierPath2.moveTo(190.09f, 114.58f)
        pinBezierPath2.cubicTo(
            190.09f, 64.78f, 149.46f, 24.26f,
            99.53f, 24.26f
        )
        pinBezierPath2.cubicTo(
            49.6f, 24.26f, 8.98f, 64.78f,
            8.98f, 114.58f
        )
        pinBezierPath2.cubicTo(
            8.98f, 133.12f, 14.61f, 150.37f,
            24.26f, 164.73f
        )
        // From the lower left of the outer curve, the outline runs straight to the tip at (99.63,
        // 276.02) and back up to (173.82, 166.14) on the right, forming the point below the disc.
        pinBezierPath2.lineTo(99.63f, 276.02f)
        pinBezierPath2.lineTo(173.82f, 166.14f)
        pinBezierPath2.cubicTo(
            184.06f, 151.51f, 190.09f,
            133.74f, 190.09f, 114.58f
        )
        pinBezierPath2.close()
        val paint5 = Paint()
        paint5.setAntiAlias(true)
        paint5.style = Paint.Style.FILL
        // ondagoGreen is read at each call, like ondagoBlue.
        paint5.color = ondagoGreen
        canvas.drawPath(pinBezierPath2, paint5)

        //// Resize to Target Rectangle
        canvas.restore()
    }

    /**
     * Draws a horizontal progress bar 15 units tall, starting 5 below frame.top. It paints the
     * track fill, then the progress fill, then a 1-unit outline over both. Only frame.left, top
     * and right are used, so frame.height() has no effect, and every corner radius is a fixed 5.
     */
    fun drawProgressBar(
        canvas: Canvas, frame: RectF, progressBarBackground: Int,
        progressBarFrame: Int, progressBarFill: Int, progress: Float
    ) {

        //// The counter is only drawn once progress is greater than 6
        val progressIsGreaterThan0 = progress > 6.0f


        //// Progress Bar (background)
        //// progressRound frame
        val progressRoundRect = RectF(
            frame.left + 6.0f,
            frame.top + 5.0f,
            frame.right - 4.0f,
            frame.top + 20.0f
        )
        // The track rect runs in x from frame.left + 6 to frame.right − 4 and in y from top + 5 to
        // top + 20. On a frame 0 to 200 wide, that is x 6 to 196.
        val progressBarProgressRoundRectPath = Path()
        progressBarProgressRoundRectPath.addRoundRect(progressRoundRect, 5.0f, 5.0f, Path.Direction.CW)
        val paint = Paint()
        paint.setAntiAlias(true)
        paint.style = Paint.Style.FILL
        paint.color = progressBarBackground
        canvas.drawPath(progressBarProgressRoundRectPath, paint)



        //// Progress Bar (counter)
        //// progressCounter frame
        if (progressIsGreaterThan0) {
            // The fill rectangle is built from frame with the same insets as the track. Progress
            // is a width in canvas units, not a fraction. For example, progress 50 fills x from
            // frame.left + 6 to frame.left + 56, and the right end is clamped to the track's
            // right end at frame.right - 4.
            val progressCounterRect = RectF(
                frame.left + 6.0f,
                frame.top + 5.0f,
                minOf(frame.left + progress + 6.0f, frame.right - 4.0f),
                frame.top + 20.0f
            )
            // The fill uses the same radius 5 as the track, so when progress is clamped at the
            // track's right end the two rounded ends coincide.
            val progressBarProgressCounterPath = Path()
            progressBarProgressCounterPath.addRoundRect(progressCounterRect, 5.0f, 5.0f, Path.Direction.CW)
            val paint2 = Paint()
            paint2.setAntiAlias(true)
            paint2.style = Paint.Style.FILL
            paint2.color = progressBarFill
            canvas.drawPath(progressBarProgressCounterPath, paint2)
        }



        //// Progress Bar (frame)
        //// progressFrameRound frame
        val progressFrameRoundRect = RectF(
            frame.left + 6.0f,
            frame.top + 5.0f,
            frame.right - 4.0f,
            frame.top + 20.0f
        )
        // The outline is drawn last, on exactly the track's rect, so it lies over the fill's edges
        // and the bar's outline stays continuous at every progress value.
        val progressBarProgressFrameRoundPath = Path()
        progressBarProgressFrameRoundPath.addRoundRect(progressFrameRoundRect, 5.0f, 5.0f, Path.Direction.CW)
        val paint3 = Paint()
        paint3.setAntiAlias(true)
        // The 1-unit stroke is centered on the rect's edge, so half of it falls outside the
        // 15-unit height.
        paint3.strokeWidth = 1.0f
        paint3.strokeMiter = 10.0f
        canvas.save()
        paint3.style = Paint.Style.STROKE
        paint3.color = progressBarFrame
        canvas.drawPath(progressBarProgressFrameRoundPath, paint3)
        canvas.restore()
    }

    /**
     * Draws a pale gray open ring that stretches with frame and, inside it, a compass needle
     * turned by compasAngle. The needle is in fixed canvas units, about 34 by 35, and does not
     * scale with frame. A frame much smaller than that leaves the needle larger than the ring.
     */
    fun drawActivityIndicator(canvas: Canvas, frame: RectF, compasAngle: Float) {
        //// Group Transformations Declaration
        val transformationStack = Stack<Matrix?>()
        val transformationIdentity: Matrix = Matrix()
        transformationStack.push(transformationIdentity)

        //// SpinnerContainer drawing
        val spinnerContainerRect = RectF(
            frame.left + Math.floor(((frame.width() - 74.17f) * 0.50511f - 0.02f).toDouble()).toFloat() + 0.52f,
            frame.top + Math.floor(((frame.height() - 84.0f) * 0.47244f + 0.19f).toDouble()).toFloat() + 0.31f,
            frame.left + Math.floor(((frame.width() - 74.17f) * 0.50511f - 0.02f).toDouble()).toFloat() + 0.52f + 74.17f,
            frame.top + Math.floor(((frame.height() - 84.0f) * 0.47244f + 0.19f).toDouble()).toFloat() + 0.31f + 84.0f
        )

        //// SpinnerContainerGroup
        val spinnerContainerGroupPath = Path()
        // The ring is a single contour. An outer arc runs clockwise on screen from the upper left
        // at (0.11073, 0.20121) round to the lower left at (0.11073, 0.79455). After a short step
        // inward, an inner arc runs back counterclockwise to (0.15104, 0.23653), and a step out
        // returns to the start. The left side stays open: on a 100×100 frame the gap lies between
        // y 23.7 and 75.9 at x 15.1.
        spinnerContainerGroupPath.moveTo(
            frame.left + 0.11073f * frame.width(),
            frame.top + 0.20121f * frame.height()
        )
        spinnerContainerGroupPath.cubicTo(
            frame.left + 0.26767f * frame.width(),
            frame.top + 0.00594f * frame.height(),
            frame.left + 0.54653f * frame.width(),
            frame.top + -0.01953f * frame.height(),
            frame.left + 0.73358f * frame.width(),
            frame.top + 0.14432f * frame.height()
        )
        spinnerContainerGroupPath.cubicTo(
            frame.left + 0.92062f * frame.width(),
            frame.top + 0.30817f * frame.height(),
            frame.left + 0.94502f * frame.width(),
            frame.top + 0.59929f * frame.height(),
            frame.left + 0.78807f * frame.width(),
            frame.top + 0.79455f * frame.height()
        )
        spinnerContainerGroupPath.cubicTo(
            frame.left + 0.63112f * frame.width(),
            frame.top + 0.98982f * frame.height(),
            frame.left + 0.35226f * frame.width(),
            frame.top + 1.01529f * frame.height(),
            frame.left + 0.16522f * frame.width(),
            frame.top + 0.85144f * frame.height()
        )
        spinnerContainerGroupPath.cubicTo(
            frame.left + 0.14550f * frame.width(),
            frame.top + 0.83417f * frame.height(),
            frame.left + 0.12727f * frame.width(),
            frame.top + 0.81513f * frame.height(),
            frame.left + 0.11073f * frame.width(),
            frame.top + 0.79455f * frame.height()
        )
        // This straight step of about 0.04 of the width and 0.035 of the height joins the outer
        // arc to the inner one and forms the lower end cap. The final lineTo back to the start
        // forms the upper cap.
        spinnerContainerGroupPath.lineTo(
            frame.left + 0.15104f * frame.width(),
            frame.top + 0.75923f * frame.height()
        )
        spinnerContainerGroupPath.cubicTo(
            frame.left + 0.16562f * frame.width(),
            frame.top + 0.77737f * frame.height(),
            frame.left + 0.18168f * frame.width(),
            frame.top + 0.79413f * frame.height(),
            frame.left + 0.19905f * frame.width(),
            frame.top + 0.80935f * frame.height()
        )
        spinnerContainerGroupPath.cubicTo(
            frame.left + 0.36383f * frame.width(),
            frame.top + 0.95369f * frame.height(),
            frame.left + 0.60949f * frame.width(),
            frame.top + 0.93125f * frame.height(),
            frame.left + 0.74775f * frame.width(),
            frame.top + 0.75923f * frame.height()
        )
        spinnerContainerGroupPath.cubicTo(
            frame.left + 0.88602f * frame.width(),
            frame.top + 0.58721f * frame.height(),
            frame.left + 0.86452f * frame.width(),
            frame.top + 0.33075f * frame.height(),
            frame.left + 0.69975f * frame.width(),
            frame.top + 0.18641f * frame.height()
        )
        spinnerContainerGroupPath.cubicTo(
            frame.left + 0.53497f * frame.width(),
            frame.top + 0.04207f * frame.height(),
            frame.left + 0.28931f * frame.width(),
            frame.top + 0.06451f * frame.height(),
            frame.left + 0.15104f * frame.width(),
            frame.top + 0.23653f * frame.height()
        )
        spinnerContainerGroupPath.lineTo(
            frame.left + 0.11073f * frame.width(),
            frame.top + 0.20121f * frame.height()
        )
        spinnerContainerGroupPath.close()
        val paint = Paint()
        paint.setAntiAlias(true)
        paint.style = Paint.Style.FILL
        paint.color = ondagoPaleGray
        // ondagoPaleGray is read at every call, for both the ring and the needle.
        canvas.drawPath(spinnerContainerGroupPath, paint)


        //// CompasNorth 2 Drawing
        canvas.save()
        // The needle pivots on this point, (48.5, 51.0) on a 100×100 frame, close to the frame
        // center. Translating before rotating makes the needle turn in place.
        canvas.translate(
            frame.left + 0.48547f * frame.width(),
            frame.top + 0.50975f * frame.height()
        )
        canvas.rotate(-compasAngle)
        transformationStack.peek()!!.postRotate(-compasAngle)

        val compasNorth2MarkerRect = RectF(-16.88f, -17.39f, 16.88f, 17.39f)
        // The needle has the same shape as the pin's, at about a third of its size. It is a
        // rhombus from (−16.88, 17.39) to (16.88, −17.39) with a round hole of radius about 2 at
        // the origin. The hole stays open because the circle and the rhombus run in opposite
        // directions.
        val compasNorth2MarkerPath = Path()
        compasNorth2MarkerPath.moveTo(1.54f, 1.59f)
        compasNorth2MarkerPath.cubicTo(
            0.69f, 2.47f, -0.69f, 2.46f,
            -1.54f, 1.59f
        )
        compasNorth2MarkerPath.cubicTo(
            -2.39f, 0.71f, -2.39f, -0.71f,
            -1.54f, -1.59f
        )
        compasNorth2MarkerPath.cubicTo(
            -0.69f, -2.47f, 0.69f, -2.47f,
            1.54f, -1.59f
        )
        compasNorth2MarkerPath.cubicTo(
            2.39f, -0.71f, 2.39f, 0.71f,
            1.54f, 1.59f
        )
        compasNorth2MarkerPath.close()
        compasNorth2MarkerPath.moveTo(-3.55f, -3.66f)
        compasNorth2MarkerPath.lineTo(-16.88f, 17.39f)
        compasNorth2MarkerPath.lineTo(3.55f, 3.66f)
        compasNorth2MarkerPath.lineTo(16.88f, -17.39f)
        compasNorth2MarkerPath.lineTo(-3.55f, -3.66f)
        compasNorth2MarkerPath.close()
        val paint2 = Paint()
        paint2.setAntiAlias(true)
        paint2.style = Paint.Style.FILL
        paint2.color = ondagoPaleGray
        canvas.drawPath(compasNorth2MarkerPath, paint2)

        canvas.restore()
    }

    /**
     * A null canvas does nothing. Otherwise the badge is drawn at its 50×14 design size from the
     * canvas origin.
     */
    fun drawGPSSignalIndicator(
        canvas: Canvas?, gPSBar1Color: Int, gPSBar2Color: Int,
        gPSBar3Color: Int, gPSBar4Color: Int, gpsBar5Color: Int,
        searchGPSIndicatorAngle: Float
    ) {
        if (canvas != null) {
            drawGPSSignalIndicator(
                canvas,
                RectF(0f, 0f, 50f, 14f),
                ResizingBehavior.AspectFit,
                gPSBar1Color,
                gPSBar2Color,
                gPSBar3Color,
                gPSBar4Color,
                gpsBar5Color,
                searchGPSIndicatorAngle
            )
        }
    }

    /**
     * Draws the GPS badge in a 50×14 design box: a translucent gray rounded plate, the word GPS on
     * the left and, on the right, a small open circle turned by searchGPSIndicatorAngle. A null
     * resizing draws at design size from the origin. A null targetFrame does too, because
     * resizingBehaviorApply then returns the design box.
     */
    fun drawGPSSignalIndicator(
        canvas: Canvas, targetFrame: RectF?, resizing: ResizingBehavior?,
        gPSBar1Color: Int, gPSBar2Color: Int, gPSBar3Color: Int, gPSBar4Color: Int,
        gpsBar5Color: Int, searchGPSIndicatorAngle: Float
    ) {
        //// Group Transformations Declaration
        val transformationStack = Stack<Matrix?>()
        val transformationIdentity: Matrix = Matrix()
        transformationStack.push(transformationIdentity)

        //// Color Declarations
        val searchIndicatorColor = Color.argb(0xcc, 255, 255, 255)
        val containerColor = Color.argb(0xcc, 128, 128, 128)

        //// Resize to Target Rectangle
        canvas.save()
        // As in drawOndagoPin, a null resizing leaves resizedFrame null and skips both the
        // translate and the scale.
        val resizedFrame: RectF? = if (resizing != null) {
            resizingBehaviorApply(
                resizing,
                RectF(0f, 0f, 50f, 14f),
                targetFrame
            )
        } else {
            null
        }
        if (resizedFrame != null) {
            canvas.translate(PointF(resizedFrame.left, resizedFrame.top).x,
                    PointF(resizedFrame.left, resizedFrame.top).y)
        }
        // AspectFit into 0,0,100,28 gives a scale of 2 on both axes. Into 0,0,100,100 it also
        // gives 2, because 2 is less than 100/14, and the 100×28 badge is centered at y 36 to 64.
        resizedFrame?.let { canvas.scale(it.width() / 50f, it.height() / 14f) }


        //// SearchGPSContainer
        //// ContainerBar
        //// Container frame
        val containerBarRect = RectF(0.0f, 0.0f, 50.0f, 14.0f)
        // The plate fills the whole 50×14 box with 4-unit corners.
        val containerBarProgressRoundRectPath = Path()
        containerBarProgressRoundRectPath.addRoundRect(containerBarRect, 4.0f, 4.0f, Path.Direction.CW)
        val paint6 = Paint()
        paint6.setAntiAlias(true)
        paint6.style = Paint.Style.FILL
        paint6.color = containerColor
        canvas.drawPath(containerBarProgressRoundRectPath, paint6)



        //// GPSLabel drawing
        val gPSLabelRect = RectF(5.0f, 2.0f, 25.0f, 13.0f)
        // The label is the literal text GPS at a fixed size of 10 design units, in a 20-wide box
        // from x 5 to 25, centered vertically in y 2 to 13. Under a resize the size scales with
        // everything else.
        val gPSLabelTextContent = "GPS"
        val paint4 = TextPaint()
        paint4.color = Color.WHITE
        paint4.typeface = Typeface.createFromAsset(
            ApplicationEx.sharedInstance()!!.assets, "Roboto-Bold.ttf"
        )
        paint4.textSize = 10.0f
        // ALIGN_NORMAL starts the line at the box's left edge, so GPS begins at x 5 instead of
        // being centered in the 20-unit width. The clip cuts anything wider than 20.
        val gPSLabelTextLayout = StaticLayout(
            gPSLabelTextContent,
            paint4,
            gPSLabelRect.width().toInt(),
            Alignment.ALIGN_NORMAL,
            1.0f, 0.0f, false
        )
        canvas.save()
        canvas.clipRect(gPSLabelRect)
        canvas.translate(
            gPSLabelRect.left,
            gPSLabelRect.top + (gPSLabelRect.height() - gPSLabelTextLayout.height) / 2
        )
        gPSLabelTextLayout.draw(canvas)
        canvas.restore()


        //// CompasSearch 2 Drawing
        canvas.save()
        // The circle's center (38, 7) is the pivot. Translating there and then rotating by
        // −searchGPSIndicatorAngle degrees turns the gap around the circle while the circle itself
        // stays in place.
        canvas.translate(38.0f, 7.0f)
        transformationStack.peek()!!.postTranslate(38.0f, 7.0f)
        canvas.rotate(-searchGPSIndicatorAngle)
        transformationStack.peek()!!.postRotate(-searchGPSIndicatorAngle)

        val compasSearch2MarkerRect = RectF(-5.0f, -5.0f, 5.0f, 5.0f)
        val compasSearch2MarkerBezierPath = Path()
        // Path.addArc measures angles in degrees clockwise from the positive x axis. Starting at
        // −140°, at the upper left, and sweeping 307° ends at 167°, just below the left. That
        // leaves a 53° gap from 167° to 220° on the left of the unrotated circle of radius 5.
        compasSearch2MarkerBezierPath.addArc(
            compasSearch2MarkerRect, -140.0f,
            307.0f
        )
        val paint7 = Paint()
        paint7.setAntiAlias(true)
        // The 1-unit stroke is in design units, so it doubles to 2 pixels when the badge is scaled
        // by 2.
        paint7.strokeWidth = 1.0f
        paint7.strokeMiter = 10.0f
        canvas.save()
        paint7.style = Paint.Style.STROKE
        paint7.color = searchIndicatorColor
        canvas.drawPath(compasSearch2MarkerBezierPath, paint7)
        canvas.restore()

        //// Restore CompasSearch 2 transformation
        canvas.restore()

        //// Resize to Target Rectangle
        canvas.restore()
    }

    //
    // Create Images
    //
    fun imageOfShareLocationIcon(iconColor: Int): Bitmap {
        // Creates a 50×50 ARGB_8888 bitmap, which starts fully transparent, wraps it in a Canvas
        // and draws the icon at design size, so everything outside the shapes stays transparent.
        // Each call allocates a new bitmap, which the caller then owns.
        val imageSize: Int = 50
        val image =
            Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        drawShareLocationIcon(canvas, iconColor)
        return image
    }

    /**
     * Same pattern for the crossed circle. Its strokes cover 4.65 to 45 on both axes, so the whole
     * drawing fits inside the 50×50 bitmap without scaling.
     */
    fun imageOfNotAllowedIcon(iconColor: Int): Bitmap {
        val imageSize: Int = 50
        val image =
            Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        drawNotAllowedIcon(canvas, iconColor)
        return image
    }

    /**
     * The gear goes through drawConfigureIcon's resize step with a target equal to its 50×50
     * design box, so it is drawn 1:1 into the bitmap.
     */
    fun imageOfConfigureIcon(iconColor: Int): Bitmap {
        val imageSize: Int = 50
        val image =
            Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        drawConfigureIcon(canvas, iconColor)
        return image
    }

    //
    // Resizing behavior
    //
    fun resizingBehaviorApply(
        behavior: ResizingBehavior, rect: RectF,
        target: RectF?
    ): RectF? {
        // If the target equals the design rect, compared by coordinates through RectF.equals, or
        // if the target is null, the design rect itself is returned. Callers then translate by its
        // left and top and scale by 1.
        if (rect == target || target == null) {
            return rect
        }
        // Stretch returns the target object itself, not a copy. Callers translate to its corner
        // and scale each axis independently by its width and height over the design size.
        if (behavior == ResizingBehavior.Stretch) {
            return target
        }
        val size = PointF()
        // Absolute values keep the factors positive even for a target whose left exceeds its
        // right. For a 50×50 design and a 0,0,100,60 target, size.x is 2 and size.y is 1.2.
        size.x = Math.abs(target.width() / rect.width())
        size.y = Math.abs(target.height() / rect.height())
        var scales = 0f
        when (behavior) {
            // AspectFit takes the smaller factor, 1.2 in that example, giving 60×60. AspectFill
            // takes the larger, 2, giving 100×100, which overflows the target vertically. Center
            // keeps 1, giving 50×50.
            ResizingBehavior.AspectFit -> scales = Math.min(size.x, size.y)
            ResizingBehavior.AspectFill -> scales = Math.max(size.x, size.y)
            ResizingBehavior.Center -> scales = 1.0f
            else ->                 // case ResizingBehavior.Stretch:    // should never reach case
                scales = 0.0f
        }
        val newSize = PointF(
            Math.abs(rect.width() * scales),
            Math.abs(rect.height() * scales)
        )
        // newRect starts as a zero-size rect at the target's center, (50, 30) in the example, so
        // whatever size comes next is centered on the target.
        val newRect = RectF(
            target.centerX(),
            target.centerY(),
            target.centerX(),
            target.centerY()
        )
        // Insetting by negative half sizes grows the rect outward on every side. 60×60 gives
        // 20,0,80,60, 100×100 gives 0,−20,100,80, and 50×50 gives 25,5,75,55.
        newRect.inset(-newSize.x / 2.0f, -newSize.y / 2.0f)
        return newRect
    }

    /**
     * Runs once when the object is initialized, after the property initializers above have set
     * every color to 0, and assigns the palette. ondagoBlue, ondagoGreen and ondagoPaleGray feed
     * drawOndagoPin and drawActivityIndicator.
     */
    init {
        ondagoBlue = Color.argb(0xff, 0, 0x78, 0x86)
        ondagoGreen = Color.argb(0xff, 0x34, 0x8b, 0x36)
        ondagoPaleGray = Color.argb(0xff, 0xba, 0xba, 0xba)
        gpsBarActiveColor = Color.argb(0xff, 255, 255, 255)
        gpsBarInactiveColor = Color.argb(0xff, 0x71, 0x71, 0x71)
        gpsBarBadSignalColor = Color.argb(0xff, 255, 0, 0)
        actionIconColor = Color.argb(0xff, 0, 0, 255)
    }
}
