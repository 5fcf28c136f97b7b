/*
 * Loads an icon-name-to-glyph mapping from a JSON asset and a font asset once at construction,
 * then styles a TextView to show the glyph for a requested icon name. Both loads finish in init
 * before addFontAwesomeIcon can run, and that method reads the shared mapping and typeface.
 */
package com.zaltavik.ondago.engine.fontawesome

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import com.raldelio.ondagocommon.json.JSONMap
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.engine.json.JSONParserImpl

import java.io.InputStream

import kotlin.math.roundToInt
import kotlin.text.Charsets

class FontAwesome(private val jsonParser: JSONParserImpl) {
    private val fontAwesomeJSONFileName = "font-awesome.json"
    private val fontFileName = "fontawesome-webfont.ttf"
    private val context: Context = OndagoApplication.sharedInstance().baseContext
    private val iconsMapping: JSONMap
    private val awesomeFonts : Typeface

    init {
        val inputStream: InputStream = context.assets.open(fontAwesomeJSONFileName)
        val size = inputStream.available()
        val buffer = ByteArray(size)
        inputStream.read(buffer)
        inputStream.close()
        val json = String(buffer, Charsets.UTF_8)

        iconsMapping = jsonParser.parseObject(json)

        awesomeFonts = Typeface.createFromAsset(context.assets, fontFileName)
    }


    fun addFontAwesomeIcon(view : TextView, fontAwesomeIcon: String, size: Float, color: Int) : Boolean {
        // A leading "fa " is stripped, so both "fa fa-home" and "fa-home" look up the key
        // "fa-home"; only a match at the very start is removed.
        val key = fontAwesomeIcon.replace("^fa ".toRegex(), "")
        // If the lookup yields null, the method returns false and leaves the view untouched.
        val value = iconsMapping.getString(key) ?: return false
        
        // The size is read as dp for the box: a size of 24 on a screen with density 2.0 makes the
        // height and width 48 pixels each.
        view.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, context.resources.displayMetrics).roundToInt()
        view.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, context.resources.displayMetrics).roundToInt()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setAutoSizeTextTypeUniformWithConfiguration(1, size.toInt(), 1, TypedValue.COMPLEX_UNIT_SP)
        } else {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(view, 1, size.toInt(), 1, TypedValue.COMPLEX_UNIT_SP)
        }
        view.setTextColor(color)
        view.gravity = Gravity.CENTER
        view.typeface = awesomeFonts
        view.text = value
        return true
    }
}
